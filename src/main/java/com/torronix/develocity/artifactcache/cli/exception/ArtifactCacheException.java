/*
 * Is the exception type that ArtifactCacheCommand.call recognises and reports by its message
 * alone. Its run method lets lambdas that throw checked exceptions run from code that declares
 * none.
 */
package com.torronix.develocity.artifactcache.cli.exception;

import com.torronix.develocity.artifactcache.obfuscated.unchecked.Unchecked;

/**
 * A failure of the artifact cache that the command reports by its message.
 */
public class ArtifactCacheException extends RuntimeException {

    public ArtifactCacheException(String message) {
        super(message);
    }

    public ArtifactCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Runs the action; a checked exception comes out as an ArtifactCacheException with its message.
     */
    public static void run(Unchecked.ThrowingRunnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ArtifactCacheException(e.getMessage(), e);
        }
    }
}
