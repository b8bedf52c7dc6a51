package com.torronix.develocity.artifactcache.obfuscated.server;

import java.util.List;
import java.util.Map;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

/**
 * How to reach a server for a connection attempt. Certificates are checked by the trust mode
 * unless verifyCertificates is false, when any is accepted; preferredEdges are Edge ids or names,
 * most preferred first.
 */
public record ConnectionOptions(
    DevelocityServer server,
    List<Map.Entry<String, String>> extraHeaders,
    boolean verifyCertificates,
    boolean preferHttp1,
    TrustMode trustMode,
    @Nullable String proxyHost,
    @Nullable Integer proxyPort,
    boolean followRedirects,
    List<String> preferredEdges
) {
}
