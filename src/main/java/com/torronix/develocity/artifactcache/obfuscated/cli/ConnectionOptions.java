/*
 * Collects the options for reaching a Develocity server or Edge, along with the client-side
 * settings that go with them. validate demands exactly one of --dv-server and --dv-edge and
 * test-parses whichever is set through the caching getters. After a passing validation the parsed
 * DevelocityServer is therefore already stored, and later getter calls return it without parsing
 * again. report copies the raw option values into a ConnectionEvent.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import java.nio.file.Path;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.events.ConnectionEvent;
import com.torronix.develocity.artifactcache.obfuscated.server.DevelocityServer;
import com.torronix.develocity.artifactcache.obfuscated.validation.Validator;

import picocli.CommandLine;

public class ConnectionOptions {
    /**
     * Filled lazily by getParsedServerUrl; it stays null while serverUrl is null or while its
     * parse throws.
     */
    @Nullable
    private DevelocityServer parsedServerUrl;

    @Nullable
    private DevelocityServer parsedEdgeUrl;

    @CommandLine.Option(
        names = "--local-cache-directory",
        paramLabel = "<path>",
        hidden = true,
        description = "Location of the local directory representing the remote Edge storage. Used for testing."
    )
    public @Nullable Path localCacheDirectory;

    @CommandLine.Option(
        names = "--dv-server",
        paramLabel = "<url>",
        description = "The Develocity server URL"
    )
    public @Nullable String serverUrl;

    @CommandLine.Option(
        names = "--dv-edge",
        paramLabel = "<url>",
        description = "The Develocity Edge URL. When specified, the CLI connects directly to this Edge instead of automatically discovering the user's preferred Edge location."
    )
    public @Nullable String edgeUrl;

    @CommandLine.Option(
        names = "--allow-untrusted-server",
        description = "Set to 'true' to allow an untrusted SSL communication"
    )
    public boolean allowUntrustedServer;

    @CommandLine.Option(
        names = "--cache-metrics-file",
        paramLabel = "< file>",
        description = "If set, stores cache metrics to this file."
    )
    public @Nullable Path cacheMetricsFile;

    /**
     * Together the first two checks require exactly one URL option, so giving neither or both is
     * reported. Each parse check only runs the getter for an option that is set.
     */
    public Validator<ConnectionOptions> validate() {
        return Validator.of(this)
            .check(options -> options.serverUrl != null || options.edgeUrl != null,
                options -> "Missing required option: either --dv-server or --dv-edge must be specified")
            .check(options -> options.serverUrl == null || options.edgeUrl == null,
                options -> "Both --dv-server and --dv-edge cannot be specified at the same time")
            .check(options -> options.serverUrl == null || isParsable(options::getParsedServerUrl),
                options -> "Unable to parse --dv-server address: " + options.serverUrl)
            .check(options -> options.edgeUrl == null || isParsable(options::getParsedEdgeUrl),
                options -> "Unable to parse --dv-edge address: " + options.edgeUrl);
    }

    /**
     * Only IllegalArgumentException counts as unparsable; any other exception from the parse
     * propagates out of validation.
     */
    private static boolean isParsable(Runnable runnable) {
        try {
            runnable.run();
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Parses at most once successfully. A failed parse leaves the field null, so the next call
     * parses, and throws, again. Returns null when --dv-server was not given.
     */
    public @Nullable DevelocityServer getParsedServerUrl() {
        if (serverUrl != null && parsedServerUrl == null) {
            parsedServerUrl = DevelocityServer.parse(serverUrl);
        }
        return parsedServerUrl;
    }

    /**
     * Uses the same caching as getParsedServerUrl, for --dv-edge.
     */
    public @Nullable DevelocityServer getParsedEdgeUrl() {
        if (edgeUrl != null && parsedEdgeUrl == null) {
            parsedEdgeUrl = DevelocityServer.parse(edgeUrl);
        }
        return parsedEdgeUrl;
    }

    public void report() {
        ConnectionEvent event = new ConnectionEvent();
        if (event.shouldCommit()) {
            event.localCacheDirectory = localCacheDirectory == null ? null : localCacheDirectory.toString();
            event.serverUrl = serverUrl;
            event.edgeUrl = edgeUrl;
            event.allowUntrustedServer = allowUntrustedServer;
            event.cacheMetricsFile = cacheMetricsFile == null ? null : cacheMetricsFile.toString();
            event.commit();
        }
    }
}
