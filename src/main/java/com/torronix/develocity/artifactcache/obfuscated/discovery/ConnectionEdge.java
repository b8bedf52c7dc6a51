package com.torronix.develocity.artifactcache.obfuscated.discovery;

import java.net.URI;

/**
 * An Edge node a server offers.
 */
public record ConnectionEdge(String id, String name, URI url, boolean available) {

    public boolean isUnavailable() {
        return !available;
    }
}
