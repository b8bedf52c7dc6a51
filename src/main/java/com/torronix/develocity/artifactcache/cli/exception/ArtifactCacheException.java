package com.torronix.develocity.artifactcache.cli.exception;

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

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * Runs the action; a checked exception comes out as an ArtifactCacheException with its message.
     */
    public static void run(ThrowingRunnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ArtifactCacheException(e.getMessage(), e);
        }
    }
}
