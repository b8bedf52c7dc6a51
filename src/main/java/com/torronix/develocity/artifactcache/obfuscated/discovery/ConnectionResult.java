package com.torronix.develocity.artifactcache.obfuscated.discovery;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

/**
 * What a connection attempt found: the chosen Edge, or the failure.
 */
public record ConnectionResult(@Nullable ConnectionEdge edge, @Nullable Throwable failure) {
}
