/*
 * Per-element callback deciding whether a found element is kept, given its type and both its
 * absolute and root-relative paths.
 */
package com.torronix.develocity.artifactcache.obfuscated.finder;

import com.torronix.develocity.artifactcache.obfuscated.content.ContentElementType;

import java.nio.file.Path;

public interface ContentFilter {
    boolean accept(ContentElementType elementType, Path absolutePath, Path relativePath);
}
