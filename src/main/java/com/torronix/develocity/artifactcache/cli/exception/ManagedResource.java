/*
 * Lets try-with-resources over it compile without catching checked exceptions.
 */
package com.torronix.develocity.artifactcache.cli.exception;

/**
 * A resource whose close throws no checked exception.
 */
public interface ManagedResource extends AutoCloseable {

    @Override
    void close();
}
