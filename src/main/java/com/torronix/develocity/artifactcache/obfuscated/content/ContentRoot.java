/*
 * Pairs a directory with its root type. The type fixes which content element types can appear in
 * that directory and whether a manifest can be stored there. Factory methods cover the four root
 * types, and ContentElementMatchers builds its per-root matchers from elementTypes().
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A content root is a directory of a known type holding build content.
 */
public record ContentRoot(
    /**
     * Stores the type of content located in the directory.
     */
    ContentRootType type,

    /**
     * Path to the store root
     */
    Path path
) {

    public static ContentRoot gradleUserHome(Path path) {
        return new ContentRoot(ContentRootType.GRADLE_USER_HOME, path);
    }

    public static ContentRoot mavenM2(Path path) {
        return new ContentRoot(ContentRootType.MAVEN_M2, path);
    }

    public static ContentRoot mavenRepository(Path m2Repository) {
        return new ContentRoot(ContentRootType.MAVEN_REPOSITORY, m2Repository);
    }

    public static ContentRoot npmHome(Path path) {
        return new ContentRoot(ContentRootType.NPM_CACHE, path);
    }

    public ContentRootType type() {
        return type;
    }

    public enum ContentRootType {
        // @formatter:off
        GRADLE_USER_HOME("Gradle", "Gradle home", EnumSet.allOf(GradleContentType.class)),
        /**
         * Holds only the wrapper distributions, so in a Maven home only paths under wrapper/dists/
         * match.
         */
        MAVEN_M2("Maven", "Maven home", Set.of(MavenContentType.MAVEN_WRAPPER_DISTRIBUTION)),
        /**
         * The only root type with canStoreManifest false; its single element type has an empty
         * prefix, so every path below it matches.
         */
        MAVEN_REPOSITORY("Maven", "Maven repository", Set.of(MavenContentType.MAVEN_DEPENDENCY), false),
        NPM_CACHE("npm", "npm home", EnumSet.allOf(NpmContentType.class));
        // @formatter:on

        public final String buildTool;
        public final String displayName;

        public final Set<? extends ContentElementType> contentElementTypes;
        public final boolean canStoreManifest;

        ContentRootType(String buildTool, String displayName, Set<? extends ContentElementType> contentElementTypes) {
            // The three-argument form sets canStoreManifest to true.
            this(buildTool, displayName, contentElementTypes, true);
        }

        ContentRootType(String buildTool, String displayName, Set<? extends ContentElementType> contentElementTypes, boolean canStoreManifest) {
            this.buildTool = buildTool;
            this.displayName = displayName;
            this.canStoreManifest = canStoreManifest;
            // EnumSets are mutable, so they are wrapped read-only; Set.of results are already
            // immutable and are kept as they are.
            this.contentElementTypes = contentElementTypes instanceof EnumSet<?>
                ? Collections.unmodifiableSet(contentElementTypes)
                : contentElementTypes;
        }

        public Set<? extends ContentElementType> elementTypes() {
            return contentElementTypes;
        }

    }

}
