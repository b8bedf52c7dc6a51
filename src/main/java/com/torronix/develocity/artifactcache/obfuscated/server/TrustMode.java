/*
 * Chooses how the Armeria client factory checks server certificates, with the JVM trust store as
 * the default.
 */
package com.torronix.develocity.artifactcache.obfuscated.server;

import com.linecorp.armeria.client.ClientFactoryBuilder;

/**
 * Which certificates a connection to the server trusts.
 */
public enum TrustMode {
    /**
     * Those the JVM's trust store accepts.
     */
    SYSTEM_DEFAULT,
    /**
     * Any certificate, as {@code --allow-untrusted-server} asks.
     */
    ANY;

    public static TrustMode defaultMode() {
        return SYSTEM_DEFAULT;
    }

    public static TrustMode of(boolean allowUntrusted) {
        return allowUntrusted ? ANY : SYSTEM_DEFAULT;
    }

    public ClientFactoryBuilder configure(ClientFactoryBuilder builder) {
        // ANY turns verification off with tlsNoVerify; SYSTEM_DEFAULT returns the builder
        // unchanged.
        return this == ANY ? builder.tlsNoVerify() : builder;
    }
}
