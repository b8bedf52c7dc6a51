/*
 * Element types for Maven roots, each with a path prefix and a lowercase, hyphenated type name.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Locale;

public enum MavenContentType implements ContentElementType {
    MAVEN_DEPENDENCY(""),
    MAVEN_WRAPPER_DISTRIBUTION("wrapper/dists/");

    private final String typeName;

    private final String pathPrefix;

    MavenContentType(String prefixMatcher) {
        this.pathPrefix = prefixMatcher;
        // For example, MAVEN_WRAPPER_DISTRIBUTION becomes maven-wrapper-distribution.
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
}
