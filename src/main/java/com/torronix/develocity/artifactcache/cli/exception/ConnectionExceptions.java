/*
 * Static factories that return, rather than throw, ArtifactCacheExceptions, so callers can throw
 * them or pass them to orElseThrow, as createBackend does. The command then shows only the
 * message.
 */
package com.torronix.develocity.artifactcache.cli.exception;

import com.torronix.develocity.artifactcache.obfuscated.errors.ExceptionFormatter;
import com.torronix.develocity.artifactcache.obfuscated.server.DevelocityServer;

/**
 * The failures of finding and reaching the Edge, with messages that say what to do.
 */
public final class ConnectionExceptions {

    private ConnectionExceptions() {
    }

    public static ArtifactCacheException connectionFailed(DevelocityServer server, Throwable cause) {
        // Keeps the cause and also puts its formatted text into the message, since only the
        // message is shown.
        return new ArtifactCacheException("Could not connect to Develocity at %s: %s".formatted(server.url(), ExceptionFormatter.format(cause)), cause);
    }

    public static ArtifactCacheException noUsableEdge() {
        return new ArtifactCacheException("Develocity did not offer an available Edge node for the artifact cache");
    }

    public static ArtifactCacheException missingAccessKey(String host) {
        // The host appears twice: once quoted, and once as the left side of the suggested host=key
        // value.
        return new ArtifactCacheException("No access key found for host '%s'. Provide one with the DEVELOCITY_ACCESS_KEY environment variable (%s=<access key>)".formatted(host, host));
    }
}
