/*
 * Both fields are final, so resolve and withTrustMode return new endpoints and keep the other
 * field; a resolved path keeps its trust mode.
 */
package com.torronix.develocity.artifactcache.obfuscated.server;

import java.net.URI;

/**
 * The base address of a server's HTTP API and the certificates a connection to it trusts;
 * {@link #resolve} gives the address of a path below it.
 */
public final class ArtifactCacheEndpoint {

    public final URI uri;

    public final TrustMode trustMode;

    public ArtifactCacheEndpoint(URI uri) {
        this(uri, TrustMode.defaultMode());
    }

    public ArtifactCacheEndpoint(URI uri, TrustMode trustMode) {
        this.uri = uri;
        this.trustMode = trustMode;
    }

    /**
     * For example "http://edge:5071/" resolved with "artifact-cache" gives
     * "http://edge:5071/artifact-cache".
     */
    public ArtifactCacheEndpoint resolve(String path) {
        String base = uri.toString();
        return new ArtifactCacheEndpoint(URI.create(base.endsWith("/") ? base + path : base + "/" + path), trustMode);
    }

    public ArtifactCacheEndpoint withTrustMode(TrustMode trustMode) {
        return new ArtifactCacheEndpoint(uri, trustMode);
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
