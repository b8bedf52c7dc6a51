package com.torronix.develocity.artifactcache.obfuscated.server;

/**
 * Which certificates a connection to the server trusts.
 */
public enum TrustMode {
    SYSTEM_DEFAULT;

    public static TrustMode defaultMode() {
        return SYSTEM_DEFAULT;
    }
}
