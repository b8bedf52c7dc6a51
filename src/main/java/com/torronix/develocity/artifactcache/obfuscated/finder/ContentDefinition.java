/*
 * Immutable description of one kind of content to search for under a root: its element type, glob,
 * optional extra exclusions, subtree exclusion and acceptance filter, two flags, and a predicate
 * on archive paths. The of() factories start with every optional empty, both flags false and an
 * accept-all archive predicate unless one is given. Each with method returns a copy with one
 * component replaced, so the calls chain.
 */
package com.torronix.develocity.artifactcache.obfuscated.finder;

import com.torronix.develocity.artifactcache.obfuscated.content.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentFiles;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

record ContentDefinition(
    ContentElementType elementType,
    String globPattern,
    Optional<Consumer<ExclusionsBuilder>> exclusionsSpec,
    Optional<NameMatcher.SubtreeMatcher> excludeSubtreeMatcher,
    Optional<ContentFilter> acceptanceFilter,
    boolean hasMutableContent,
    boolean matchParentDirectory,
    Predicate<Path> archiveContentFilter) {

    /**
     * Seven-argument form that defaults the archive predicate to ContentFiles.ACCEPT_ALL.
     */
    ContentDefinition(
        ContentElementType elementType,
        String globPattern,
        Optional<Consumer<ExclusionsBuilder>> exclusionsSpec,
        Optional<NameMatcher.SubtreeMatcher> excludeSubtreeMatcher,
        Optional<ContentFilter> acceptanceFilter,
        boolean hasMutableContent,
        boolean matchParentDirectory
    ) {
        this(elementType, globPattern, exclusionsSpec, excludeSubtreeMatcher, acceptanceFilter, hasMutableContent, matchParentDirectory, ContentFiles.ACCEPT_ALL);
    }

    static ContentDefinition of(ContentElementType elementType, String globPattern) {
        return new ContentDefinition(elementType, globPattern, Optional.empty(), Optional.empty(), Optional.empty(), false, false, ContentFiles.ACCEPT_ALL);
    }

    static ContentDefinition of(ContentElementType elementType, String globPattern, Predicate<Path> archiveContentFilter) {
        return new ContentDefinition(elementType, globPattern, Optional.empty(), Optional.empty(), Optional.empty(), false, false, archiveContentFilter);
    }

    /**
     * Replaces, rather than merges, any earlier exclusions spec; chaining two calls keeps only the
     * second.
     */
    ContentDefinition withExclusions(Consumer<ExclusionsBuilder> exclusionsSpec) {
        return new ContentDefinition(elementType, globPattern, Optional.of(exclusionsSpec), excludeSubtreeMatcher, acceptanceFilter, hasMutableContent, matchParentDirectory, archiveContentFilter);
    }

    /**
     * Likewise replaces any earlier acceptance filter.
     */
    ContentDefinition withAcceptanceFilter(ContentFilter acceptanceFilter) {
        return new ContentDefinition(elementType, globPattern, exclusionsSpec, excludeSubtreeMatcher, Optional.of(acceptanceFilter), hasMutableContent, matchParentDirectory, archiveContentFilter);
    }

    ContentDefinition withMutableContent() {
        return new ContentDefinition(elementType, globPattern, exclusionsSpec, excludeSubtreeMatcher, acceptanceFilter, true, matchParentDirectory, archiveContentFilter);
    }

    ContentDefinition withMatchParentDirectory() {
        return new ContentDefinition(elementType, globPattern, exclusionsSpec, excludeSubtreeMatcher, acceptanceFilter, hasMutableContent, true, archiveContentFilter);
    }

    /**
     * Sets, replacing any earlier one, a subtree matcher on names ending in -SNAPSHOT: a directory
     * named 1.0-SNAPSHOT matches, while 1.0-SNAPSHOT.jar does not, because the test is on the
     * suffix.
     */
    ContentDefinition withSnapshotsExcluded() {
        return new ContentDefinition(
            elementType,
            globPattern,
            exclusionsSpec,
            Optional.of(s -> s.endsWith("-SNAPSHOT")),
            acceptanceFilter,
            hasMutableContent,
            matchParentDirectory,
            archiveContentFilter);
    }

}
