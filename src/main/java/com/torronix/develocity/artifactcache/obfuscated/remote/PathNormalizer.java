/*
 * Turns backslash separators into '/' so stored relative paths compare equal across platforms.
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

import java.nio.file.Path;

/**
 * Gives relative paths one form on every platform: '/' separates the elements.
 */
public final class PathNormalizer {

    private PathNormalizer() {
    }

    public static String normalize(String path) {
        // Only backslashes change, so a path written as a\b/c becomes a/b/c.
        return path.replace('\\', '/');
    }

    public static String normalize(Path path) {
        return normalize(path.toString());
    }
}
