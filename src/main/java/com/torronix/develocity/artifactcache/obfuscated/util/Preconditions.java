/*
 * Throws IllegalStateException or IllegalArgumentException when a condition is false, and builds
 * the message only then.
 */
package com.torronix.develocity.artifactcache.obfuscated.util;

import java.util.function.Supplier;

public final class Preconditions {

    private Preconditions() {
    }

    /**
     * Fails with IllegalStateException and the supplied message when the condition is false.
     */
    public static void check(boolean condition, Supplier<String> message) {
        if (!condition) {
            // The supplier is called only on failure, so a costly message costs nothing when the
            // check passes.
            throw new IllegalStateException(message.get());
        }
    }

    /**
     * Fails with IllegalArgumentException and the supplied message when the condition is false.
     */
    public static void checkArgument(boolean condition, Supplier<String> message) {
        if (!condition) {
            throw new IllegalArgumentException(message.get());
        }
    }
}
