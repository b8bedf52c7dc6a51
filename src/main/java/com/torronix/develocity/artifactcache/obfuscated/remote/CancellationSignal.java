/*
 * Cooperative cancellation: long work calls throwIfCancelled between steps. none() returns one
 * shared instance whose check never throws.
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

/**
 * Can be used for coordinating cancellation.
 */
public interface CancellationSignal {

  void throwIfCancelled();

  static CancellationSignal none() {
    return Noop.INSTANCE;
  }

  record Noop() implements CancellationSignal {

    static final Noop INSTANCE = new Noop();

    @Override
    public void throwIfCancelled() {
    }

  }

}
