/*
 * Gives every implementing value a default json() that renders it through the shared JsonMapper.
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

/**
 * A value that is sent or stored as JSON.
 */
public interface JsonDocument {

    default String json() {
        return JsonMapper.toJson(this);
    }
}
