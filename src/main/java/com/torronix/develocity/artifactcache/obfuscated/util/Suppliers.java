/*
 * Wraps a supplier so its value is computed once, even when several threads ask at the same time.
 */
package com.torronix.develocity.artifactcache.obfuscated.util;

import java.util.function.Supplier;

public final class Suppliers {

    private Suppliers() {
    }

    /**
     * Calls the delegate once, on the first get, and returns that value from then on.
     */
    public static <T> Supplier<T> memoize(Supplier<T> delegate) {
        return new Supplier<>() {
            // It is volatile and set after value, so a thread that sees it true also sees the
            // stored value without taking the lock.
            private volatile boolean computed;
            private T value;

            @Override
            public T get() {
                if (!computed) {
                    synchronized (this) {
                        if (!computed) {
                            // If the delegate throws, computed stays false and the next get tries
                            // again; a null result is cached like any other.
                            value = delegate.get();
                            computed = true;
                        }
                    }
                }
                return value;
            }
        };
    }
}
