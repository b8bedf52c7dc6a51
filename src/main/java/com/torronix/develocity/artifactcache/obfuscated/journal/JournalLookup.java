/*
 * A one-method lookup returned by file journals and queried for each path during walks.
 */
package com.torronix.develocity.artifactcache.obfuscated.journal;

import java.nio.file.Path;

/**
 * Tells whether a file journal recorded an absolute path.
 */
public interface JournalLookup {

    boolean contains(Path absolutePath);
}
