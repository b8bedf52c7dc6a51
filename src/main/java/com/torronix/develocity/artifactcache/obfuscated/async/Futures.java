/*
 * Wraps CompletableFuture.failedFuture, giving a future already completed exceptionally with the
 * given error.
 */
package com.torronix.develocity.artifactcache.obfuscated.async;

import java.util.concurrent.CompletableFuture;

public final class Futures {

    private Futures() {
    }

    public static <T> CompletableFuture<T> failedFuture(Throwable error) {
        return CompletableFuture.failedFuture(error);
    }
}
