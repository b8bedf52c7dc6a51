package com.torronix.develocity.artifactcache.obfuscated.server;

import java.util.List;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

/**
 * How to reach a server for a connection attempt.
 */
public record ConnectionOptions(
    DevelocityServer server,
    List<String> extraHeaders,
    boolean verifyCertificates,
    boolean preferHttp1,
    TrustMode trustMode,
    @Nullable String proxyHost,
    @Nullable Integer proxyPort,
    boolean followRedirects,
    List<String> preferredEdges
) {
}
