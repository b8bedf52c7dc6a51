package com.torronix.develocity.artifactcache.obfuscated.content;

/**
 * Defines what type of cache entry this entry would be
 */
public enum CacheEntryKind {
    /**
     * ContentElementType.kind() picks one of these; ARTIFACT_CACHE_ENTRY is the default.
     */
    IMAGE_ENTRY,
    ARTIFACT_CACHE_ENTRY,
    SETUP_CACHE_ENTRY
}
