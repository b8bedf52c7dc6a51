/*
 * Implements the restore subcommand on top of ArtifactCacheCommand. execute resolves the requested
 * image names, autodetects the tool homes and maps each content root type to a lazily resolved
 * target directory. It then opens the backend, runs one operation over all cache names, prints the
 * summary and writes the metrics, all before the backend closes.
 */
package com.torronix.develocity.artifactcache.cli;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import com.torronix.develocity.artifactcache.obfuscated.cli.AutodetectOptions.AutodetectResult;
import com.torronix.develocity.artifactcache.obfuscated.cli.ImageNames;
import com.torronix.develocity.artifactcache.obfuscated.cli.ImageNamesDataProvider;
import com.torronix.develocity.artifactcache.obfuscated.cli.RestoreOptions;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.data.OperationSummaryData;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.remote.CacheBackend;
import com.torronix.develocity.artifactcache.obfuscated.remote.OperationContext;
import com.torronix.develocity.artifactcache.obfuscated.remote.OperationOptions;
import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries;
import com.torronix.develocity.artifactcache.obfuscated.util.Suppliers;
import com.torronix.develocity.artifactcache.obfuscated.validation.Validator;
import com.torronix.enterprise.cli.CommandContext;
import com.torronix.enterprise.cli.Console;

import picocli.CommandLine;

@CommandLine.Command(
    name = "restore",
    mixinStandardHelpOptions = true,
    versionProvider = ArtifactCacheCli.Version.class,
    description = "Restores the newest cache image for the given names into the Gradle, Maven and npm homes."
)
class RestoreCommand extends ArtifactCacheCommand {

    @CommandLine.Mixin
    RestoreOptions restoreOptions;

    RestoreCommand(Console console, CommandContext context, ImageNamesDataProvider imageNamesDataProvider) {
        super(console, context, imageNamesDataProvider);
        // RestoreOptions needs the current directory and the shared name provider, so it is built
        // here rather than by picocli.
        this.restoreOptions = new RestoreOptions(context.currentDirectory, imageNamesDataProvider);
    }

    @Override
    String name() {
        return "restore";
    }

    @Override
    List<Validator<?>> commandValidators() {
        return List.of(restoreOptions.validate());
    }

    @Override
    void reportOptions() {
        // Runs inside the JFR recording, after the cache and connection options have reported
        // themselves.
        restoreOptions.commitOptions();
    }

    @Override
    int execute(ConsoleLogger logger) {
        ImageNames imageNames = ImageNames.of(restoreOptions.imageNames, imageNamesDataProvider);
        AutodetectResult autodetection = autodetectOptions.detect(context, logger);
        // The EnumMap keeps the roots in the enum's declaration order.
        Map<ContentRootType, Supplier<Optional<Path>>> targetRoots = new EnumMap<>(ContentRootType.class);
        // Each target is a Supplier, so nothing is resolved until the operation asks for that root
        // type. An explicit option wins over autodetection through Optional.or, and
        // Suppliers.memoize keeps the first answer.
        targetRoots.put(ContentRootType.GRADLE_USER_HOME, Suppliers.memoize(() -> restoreOptions.resolveGradleHome().or(autodetection::gradleUserHome)));
        targetRoots.put(ContentRootType.MAVEN_M2, Suppliers.memoize(() -> restoreOptions.resolveMavenHome().or(autodetection::mavenHome)));
        targetRoots.put(ContentRootType.MAVEN_REPOSITORY, Suppliers.memoize(() -> restoreOptions.resolveMavenRepository().or(autodetection::mavenRepository)));
        targetRoots.put(ContentRootType.NPM_CACHE, Suppliers.memoize(() -> restoreOptions.resolveNpmHome().or(autodetection::npmHome)));
        // Cache names keep the order of the actual image names, one name per entry.
        List<String> cacheNames = imageNames.getActualImageNames().stream().map(ImageNames.ImageNameEntry::cacheName).toList();
        try (CacheBackend backend = createBackend(logger)) {
            OperationSummaries.OperationSummary summary = backend.startOperation(
                cacheNames,
                new OperationContext(imageNames, targetRoots),
                OperationOptions.of(restoreOptions),
                backend.effectiveFlags(restoreOptions.cacheFeatures())
            );
            // Here dryRun only selects the summary heading in the printer.
            SummaryPrinter.printRestore(logger, imageNames, summary, restoreOptions.dryRun);
            CommandReporting.writeMetrics(context, connectionOptions.cacheMetricsFile, OperationSummaryData.ofRestore(summary));
        }
        // Returns 0 also when no image was found; the printer only logs that case.
        return 0;
    }
}
