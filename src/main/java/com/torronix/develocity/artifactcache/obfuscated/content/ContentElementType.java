/*
 * Sealed interface for the kinds of files found under a content root, implemented by two singleton
 * records here and by the Gradle, Maven and npm enums. Each type has a type name and a path
 * prefix. By default a type is an artifact-cache entry, is not refreshable and has no companions,
 * unless it overrides these.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Set;

public sealed interface ContentElementType permits
    ContentElementType.UnknownElementType,
    ContentElementType.ManifestElementType,
    GradleContentType,
    MavenContentType,
    NpmContentType {

    String typeName();

    String pathPrefix();

    default CacheEntryKind kind() {
        return CacheEntryKind.ARTIFACT_CACHE_ENTRY;
    }

    default boolean refreshSupported() {
        return false;
    }

    /**
     * Returns the companion content element types of this content element type.
     *
     * @return a set of companion content element types
     */
    default Set<ContentElementType> companionTypes() {
        return Set.of();
    }

    record UnknownElementType() implements ContentElementType {

        /**
         * A shared instance; because the record has no components, any instance equals it anyway.
         */
        private static final UnknownElementType INSTANCE = new UnknownElementType();

        public static ContentElementType instance() {
            return INSTANCE;
        }

        @Override
        public String typeName() {
            return "UNKNOWN";
        }

        @Override
        public String pathPrefix() {
            // An empty prefix, so a prefix check against it matches any path.
            return "";
        }
    }

    /**
     * A marker element type for image manifests.
     */
    record ManifestElementType() implements ContentElementType {

        private static final ManifestElementType INSTANCE = new ManifestElementType();

        public static ManifestElementType instance() {
            return INSTANCE;
        }

        @Override
        public String typeName() {
            return "manifest-image";
        }

        @Override
        public String pathPrefix() {
            return "";
        }

        @Override
        public CacheEntryKind kind() {
            // The only type in this file whose kind differs from the artifact-cache default.
            return CacheEntryKind.IMAGE_ENTRY;
        }
    }

}
