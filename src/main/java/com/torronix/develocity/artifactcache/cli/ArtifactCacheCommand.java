/*
 * Runs the lifecycle that every subcommand shares. call() configures logging and gathers every
 * validator failure from the connection, cache and subcommand options, stopping with code 2 before
 * any cache work if there are any. Otherwise it opens the optional JFR recording, has each option
 * group report itself, and hands the logger to the subclass's execute. Any runtime failure becomes
 * code 1 with one error line. Subclasses supply name, validators, option reporting and execute,
 * and call createBackend from execute to get the local or remote cache.
 */
package com.torronix.develocity.artifactcache.cli;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import com.torronix.develocity.artifactcache.cli.exception.ArtifactCacheException;
import com.torronix.develocity.artifactcache.cli.exception.ConnectionExceptions;
import com.torronix.develocity.artifactcache.obfuscated.accesskey.AccessKeyRegistry;
import com.torronix.develocity.artifactcache.obfuscated.cli.AutodetectOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.CacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ConnectionOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ImageNamesDataProvider;
import com.torronix.develocity.artifactcache.obfuscated.cli.ReportingOptions;
import com.torronix.develocity.artifactcache.obfuscated.connect.ArtifactCacheSupplier;
import com.torronix.develocity.artifactcache.obfuscated.connect.DevelocityConnector;
import com.torronix.develocity.artifactcache.obfuscated.connect.ServerConnection;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementVerifier;
import com.torronix.develocity.artifactcache.obfuscated.errors.ExceptionFormatter;
import com.torronix.develocity.artifactcache.obfuscated.feedback.FeedbackReporter;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.logging.LoggingConfigurer;
import com.torronix.develocity.artifactcache.obfuscated.remote.CacheBackend;
import com.torronix.develocity.artifactcache.obfuscated.server.TrustMode;
import com.torronix.develocity.artifactcache.obfuscated.validation.Validator;
import com.torronix.enterprise.cli.CommandContext;
import com.torronix.enterprise.cli.Console;

import picocli.CommandLine;

/**
 * What store and restore share: the connection, cache, reporting and autodetection options, their
 * validation, logging, and the cache backend.
 */
abstract class ArtifactCacheCommand implements Callable<Integer> {

    static final int FAILURE = 1;
    static final int INVALID_OPTIONS = 2;

    final Console console;
    final CommandContext context;
    final ImageNamesDataProvider imageNamesDataProvider;

    @CommandLine.Mixin
    CacheOptions cacheOptions = new CacheOptions();

    @CommandLine.Mixin
    ConnectionOptions connectionOptions = new ConnectionOptions();

    /**
     * Built in the constructor, not at the field, because it needs the command context.
     */
    @CommandLine.Mixin
    ReportingOptions reportingOptions;

    @CommandLine.Mixin
    AutodetectOptions autodetectOptions = new AutodetectOptions();

    ArtifactCacheCommand(Console console, CommandContext context, ImageNamesDataProvider imageNamesDataProvider) {
        this.console = console;
        this.context = context;
        this.imageNamesDataProvider = imageNamesDataProvider;
        this.reportingOptions = new ReportingOptions(context);
    }

    abstract String name();

    abstract List<Validator<?>> commandValidators();

    abstract void reportOptions();

    abstract int execute(ConsoleLogger logger);

    @Override
    public Integer call() {
        // Logging is set up first, so validation and everything after it log with the chosen
        // settings.
        LoggingConfigurer.configure(reportingOptions);
        ConsoleLogger logger = new ConsoleLogger(console, reportingOptions.verbose);
        // Copied into an ArrayList because List.of is immutable and the subcommand's validators
        // are added next.
        List<Validator<?>> validators = new ArrayList<>(List.of(connectionOptions.validate(), cacheOptions.validate()));
        validators.addAll(commandValidators());
        // All failures from all validators are collected and printed, not just the first.
        List<String> failures = validators.stream().flatMap(validator -> validator.failures().stream()).toList();
        if (!failures.isEmpty()) {
            failures.forEach(logger::error);
            return INVALID_OPTIONS;
        }
        // Validation runs before recording starts, so an invalid command line leaves no JFR file.
        // The recording is closed and dumped before the catch below runs, also when execute
        // throws.
        try (CommandReporting recording = CommandReporting.startRecording(reportingOptions, name(), logger)) {
            cacheOptions.report();
            connectionOptions.report();
            reportOptions();
            return execute(logger);
        } catch (RuntimeException e) {
            Throwable cause = unwrap(e);
            // An ArtifactCacheException is shown by its message alone. Anything else, such as an
            // IllegalStateException during restore, reads "The restore command failed: " followed
            // by its formatted form.
            logger.error(cause instanceof ArtifactCacheException
                ? cause.getMessage()
                : "The %s command failed: %s".formatted(name(), ExceptionFormatter.format(cause)));
            return FAILURE;
        }
    }

    /**
     * The local cache directory when given; otherwise the Edge given with --dv-edge, or the one the
     * server given with --dv-server offers, with the access key for the Edge's host;
     * --allow-untrusted-server lets the Edge's certificate go unchecked.
     */
    CacheBackend createBackend(ConsoleLogger logger) {
        Clock clock = Clock.systemUTC();
        // A local cache directory takes precedence over any server or Edge URL. A relative one is
        // resolved against the context's current directory; an absolute one is used as given.
        if (connectionOptions.localCacheDirectory != null) {
            return CacheBackend.local(context.currentDirectory.resolve(connectionOptions.localCacheDirectory), cacheOptions, logger, clock);
        }
        AccessKeyRegistry accessKeys = ArtifactCacheSupplier.create(context).get();
        DevelocityConnector connector = new DevelocityConnector(accessKeys, new FeedbackReporter(logger), connectionOptions.allowUntrustedServer);
        // When --dv-edge is given, the server is not asked for an Edge.
        ServerConnection found = connectionOptions.edgeUrl != null
            ? connector.connectDirect(connectionOptions.getParsedEdgeUrl())
            : connector.connect(connectionOptions.getParsedServerUrl(), logger);
        // The trust mode is always set from --allow-untrusted-server, through withTrustMode on the
        // found configuration.
        ServerConnection connection = new ServerConnection(found.node(), found.configuration().withTrustMode(TrustMode.of(connectionOptions.allowUntrustedServer)));
        String edgeHost = connection.node().url().getHost();
        // The key is looked up by the Edge's host, which may differ from the server's host. When
        // none is found, the command ends with the missingAccessKey message.
        String accessKey = accessKeys.find(edgeHost).orElseThrow(() -> ConnectionExceptions.missingAccessKey(edgeHost));
        return CacheBackend.remote(connection, accessKey, cacheOptions, new EntitlementVerifier(), logger, clock);
    }

    /**
     * Peels off CompletionException and ExecutionException layers:
     * CompletionException(ExecutionException(X)) yields X, while a wrapper with no cause is
     * returned as itself.
     */
    private static Throwable unwrap(Throwable error) {
        Throwable current = error;
        while ((current instanceof CompletionException || current instanceof ExecutionException) && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }
}
