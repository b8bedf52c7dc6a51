/*
 * Describes one Edge node as listed in JSON; choose skips edges whose available flag is false,
 * through isUnavailable.
 */
package com.torronix.develocity.artifactcache.obfuscated.discovery;

import java.net.URI;

import com.torronix.obfuscation.KeepRecord;

/**
 * An Edge node a server offers, as the server's Edge list names it in JSON.
 */
@KeepRecord
public record ConnectionEdge(String id, String name, URI url, boolean available) {

    public boolean isUnavailable() {
        return !available;
    }
}
