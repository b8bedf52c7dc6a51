/*
 * Validates and holds a server address. parse is the checked way in, since the record constructor
 * accepts any URI.
 */
package com.torronix.develocity.artifactcache.obfuscated.server;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * The address of a Develocity server or Edge, as given on the command line.
 */
public record DevelocityServer(URI uri) {

    /**
     * Accepts an absolute http or https URL with a host, such as "https://develocity.example.com".
     *
     * @throws IllegalArgumentException for any other address
     */
    public static DevelocityServer parse(String address) {
        URI uri;
        try {
            uri = new URI(address);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid URL: " + address, e);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!(scheme.equals("http") || scheme.equals("https")) || uri.getHost() == null) {
            throw new IllegalArgumentException("Not an http(s) URL: " + address);
        }
        return new DevelocityServer(uri);
    }

    public String host() {
        return uri.getHost();
    }

    public String url() {
        return uri.toString();
    }

    /**
     * The endpoint gets the default trust mode; withTrustMode on it changes that.
     */
    public ArtifactCacheEndpoint endpoint() {
        return new ArtifactCacheEndpoint(uri);
    }
}
