/*
 * As a subclass, it is still reported by its message alone in ArtifactCacheCommand.call.
 */
package com.torronix.develocity.artifactcache.cli.exception;

/**
 * A failure after which no further request to the cache is worth making.
 */
public class TerminalArtifactCacheException extends ArtifactCacheException {

    public TerminalArtifactCacheException(String message) {
        super(message);
    }
}
