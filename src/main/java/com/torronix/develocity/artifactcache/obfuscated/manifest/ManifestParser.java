package com.torronix.develocity.artifactcache.obfuscated.manifest;

import java.nio.file.Path;

/**
 * Reads an image file of any known version as a CacheManifest.
 */
public final class ManifestParser {

    private static final ManifestParser INSTANCE = new ManifestParser();

    private ManifestParser() {
    }

    public static ManifestParser instance() {
        return INSTANCE;
    }

    public CacheManifest parse(String content) {
        throw new UnsupportedOperationException("issue 4");
    }

    public CacheManifest parse(Path file) {
        throw new UnsupportedOperationException("issue 4");
    }
}
