/*
 * Wraps the connection options that ConnectionAttempt.run takes as its only input.
 */
package com.torronix.develocity.artifactcache.obfuscated.connection;

import com.torronix.develocity.artifactcache.obfuscated.server.ConnectionOptions;

public record ConnectionRequest(ConnectionOptions options) {
}
