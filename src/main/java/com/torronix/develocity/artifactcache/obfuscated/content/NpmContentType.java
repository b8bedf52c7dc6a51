/*
 * Element types of the npm cache's _cacache directory; every one of them is refreshable, and
 * content entries name the index as their companion.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Locale;
import java.util.Set;

/**
 * Represents the types of content elements that can be found in the NPM cache.
 */
public enum NpmContentType implements ContentElementType {

    // @formatter:off
    NPM_CONTENT_V2("_cacache/content-v2/") {
        @Override
        public Set<ContentElementType> companionTypes() {
            // Refers to a constant declared later, which works because it runs only when called,
            // after the enum has been initialized.
            return Set.of(NPM_INDEX_V5);
        }
    },

    NPM_INDEX_V5("_cacache/index-v5");
    // @formatter:on

    private final String typeName;

    private final String pathPrefix;

    NpmContentType(String prefixMatcher) {
        this.pathPrefix = prefixMatcher;
        // For example, NPM_INDEX_V5 becomes npm-index-v5.
        this.typeName = name().toLowerCase(Locale.ROOT).replace("_", "-");
    }

    @Override
    public String typeName() {
        return typeName;
    }

    @Override
    public String pathPrefix() {
        return pathPrefix;
    }

    @Override
    public boolean refreshSupported() {
        return true;
    }
}
