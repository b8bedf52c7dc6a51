/*
 * A file visitor for a walk over one content root. The constructor merges the global and
 * per-definition exclusions and derives prefix matchers from the glob. preVisitDirectory then
 * decides for each directory whether to skip it, accept it as an element or descend into it, and
 * visitFile matches files. Each match passes through accept, which applies the acceptance filter
 * and collapses matches to parent directories before appending a ContentFiles to the shared
 * ContentRoots. visitedCount counts every directory, including the root, and every file the walk
 * reaches.
 */
package com.torronix.develocity.artifactcache.obfuscated.finder;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.torronix.develocity.artifactcache.obfuscated.content.ContentFiles;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoots;
import com.torronix.develocity.artifactcache.obfuscated.content.PathMatchers;

/**
 * Walks one content root for one definition and appends every match to the shared content. Paths
 * are matched relative to the root: a pattern ending in "/" matches directories only, which become
 * one element each and are not walked further; any other pattern matches files only. Directories
 * that cannot lead to a match are skipped, as are subtrees the exclusions name.
 */
class ContentWalker extends SimpleFileVisitor<Path> {

    private final ContentDefinition definition;
    private final ContentRoots content;
    private final ContentRoot contentRoot;
    /**
     * Global exclusions combined with the definition's own; the same value is handed to every
     * ContentFiles this walker adds.
     */
    private final NameMatcher.Exclusions exclusions;
    private final PathMatcher matcher;
    private final boolean matchesDirectories;
    /**
     * prefixMatchers[d - 1] matches the first d pattern segments: a directory at depth d above the
     * pattern's depth is walked only when it matches them, one at or below it never. Past a "**"
     * segment every directory is walked.
     */
    private final List<PathMatcher> prefixMatchers = new ArrayList<>();
    private final boolean unbounded;
    private final Set<Path> addedParents = new HashSet<>();
    private long visitedCount;

    ContentWalker(ContentDefinition definition, ContentRoots content, ContentRoot contentRoot, NameMatcher.Exclusions globalExclusion) {
        this.definition = definition;
        this.content = content;
        this.contentRoot = contentRoot;
        // The definition's subtree matcher comes with no file exclusion. It is combined with the
        // matchers built from the definition's exclusions spec, or with empty ones when there is
        // no spec.
        NameMatcher.Exclusions definitionExclusions = new NameMatcher.Exclusions(definition.excludeSubtreeMatcher(), Optional.empty())
            .combine(definition.exclusionsSpec().map(NameMatcher::build).orElse(NameMatcher.Exclusions.empty()));
        this.exclusions = globalExclusion.combine(definitionExclusions);
        String pattern = definition.globPattern();
        this.matcher = PathMatchers.glob(pattern);
        this.matchesDirectories = pattern.endsWith("/");
        // split drops trailing empty strings, so "a/b/" gives the two segments a and b, just as
        // "a/b" does.
        List<String> segments = List.of(pattern.split("/"));
        int bounded = 0;
        while (bounded < segments.size() && !segments.get(bounded).contains("**")) {
            bounded++;
        }
        for (int depth = 1; depth <= Math.min(bounded, segments.size() - 1); depth++) {
            prefixMatchers.add(PathMatchers.glob(String.join("/", segments.subList(0, depth))));
        }
        // True only when a "**" segment exists, in which case any depth may still match.
        this.unbounded = bounded < segments.size();
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        visitedCount++;
        Path relativePath = contentRoot.path().relativize(dir);
        // The root relativizes to an empty path and is always entered.
        if (relativePath.toString().isEmpty()) {
            return FileVisitResult.CONTINUE;
        }
        // Subtree exclusions are checked before directory matching, so an excluded directory never
        // becomes an element.
        if (exclusions.subtreeMatcher().map(subtree -> subtree.matchesPath(dir)).orElse(false)) {
            return FileVisitResult.SKIP_SUBTREE;
        }
        // A matched directory is added and not entered, so nothing below it is added a second
        // time.
        if (matchesDirectories && matches(dir, relativePath)) {
            accept(dir, relativePath);
            return FileVisitResult.SKIP_SUBTREE;
        }
        int depth = relativePath.getNameCount();
        // The depth is at least 1 here because the root has already returned. A directory within
        // the prefix depth is entered only when it matches the prefix up to its own depth.
        if (depth <= prefixMatchers.size()) {
            return prefixMatchers.get(depth - 1).matches(relativePath) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
        }
        return unbounded ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        visitedCount++;
        Path relativePath = contentRoot.path().relativize(file);
        // For directory patterns, files are never elements on their own.
        if (!matchesDirectories && matches(file, relativePath)) {
            accept(file, relativePath);
        }
        return FileVisitResult.CONTINUE;
    }

    long visitedCount() {
        return visitedCount;
    }

    private boolean matches(Path path, Path relativePath) {
        // The glob sees the path relative to the root, while the exclusion matcher sees the
        // absolute path.
        return matcher.matches(relativePath)
            && !exclusions.exclusionMatcher().map(exclusion -> exclusion.matchesPath(path)).orElse(false);
    }

    /**
     * Adds the element if the acceptance filter takes it; with matchParentDirectory the element is
     * the matched file's directory, added once however many of its files match.
     */
    private void accept(Path path, Path relativePath) {
        // No acceptance filter means every match is accepted.
        if (!definition.acceptanceFilter().map(filter -> filter.accept(definition.elementType(), path, relativePath)).orElse(true)) {
            return;
        }
        Path elementPath = relativePath;
        if (definition.matchParentDirectory()) {
            // A file directly in the root has no parent and adds nothing. addedParents keeps a
            // directory from being added twice when several of its files match.
            elementPath = relativePath.getParent();
            if (elementPath == null || !addedParents.add(elementPath)) {
                return;
            }
        }
        content.roots().add(new ContentFiles(contentRoot, definition.elementType(), elementPath, exclusions, definition.hasMutableContent(), definition.archiveContentFilter()));
    }
}
