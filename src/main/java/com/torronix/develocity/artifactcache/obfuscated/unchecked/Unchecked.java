/*
 * Lets code that throws checked exceptions run where only unchecked ones are allowed, such as
 * lambdas given to CompletableFuture, by wrapping what it throws.
 */
package com.torronix.develocity.artifactcache.obfuscated.unchecked;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Callable;

/**
 * Runs code that throws checked exceptions, rethrowing them unchecked.
 */
public final class Unchecked {

    private Unchecked() {
    }

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    public static void run(ThrowingRunnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            // Only Exception is caught, so an Error passes through unchanged.
            throw wrap(e);
        }
    }

    public static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * An IOException becomes an UncheckedIOException, another checked exception a
     * RuntimeException with it as cause; unchecked ones are returned as they are.
     */
    public static RuntimeException wrap(Exception exception) {
        // Returned as it is, so wrapping an already unchecked exception adds no extra layer.
        if (exception instanceof RuntimeException runtimeException) {
            return runtimeException;
        }
        // For example, a NoSuchFileException comes back as an UncheckedIOException whose cause it
        // is.
        if (exception instanceof IOException ioException) {
            return new UncheckedIOException(ioException);
        }
        return new RuntimeException(exception);
    }
}
