/*
 * Reads a Gradle version directory name out of a path relative to a Gradle home.
 */
package com.torronix.develocity.artifactcache.cli.util;

import java.nio.file.Path;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

public final class ElementNames {

    private ElementNames() {
    }

    /**
     * The Gradle version directory of an element under "caches/&lt;version&gt;/", such as "8.5" for
     * "caches/8.5/kotlin-dsl/accessors/abc"; null for any other path.
     */
    public static @Nullable String extractName(Path relativePath) {
        // At least three elements are needed, so "caches/8.5" on its own gives null.
        if (relativePath.getNameCount() < 3 || !relativePath.getName(0).toString().equals("caches")) {
            return null;
        }
        String name = relativePath.getName(1).toString();
        // The whole element must start with a digit from 1 to 9: "modules-2" and "0.1" give null.
        return name.matches("[1-9].*") ? name : null;
    }
}
