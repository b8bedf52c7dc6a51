package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.obfuscated.unchecked.Unchecked;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.finder.NameMatcher.Exclusions;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Represents a set of files in a content root.
 *
 * The directory at {@link #relativePath} below the content root is walked
 * and the files found there that are not excluded are handed to a consumer.
 */
public record ContentFiles(
    /**
     * Information about the content root
     * For e.g its directory and its type ie. MAVEN_REPOSITORY, GRADLE_USER_HOME
     */
    ContentRoot contentRoot,

    /**
     * Type of content located in the directory.
     */
    ContentElementType elementType,

    /**
     * Path of the files relative to the {@link #contentRoot}
     */
    Path relativePath,

    /**
     * contains exclusions matcher to match files in content directory that
     * are to be skipped.
     */
    Exclusions exclusions,

    /**
     * This fields indicates that these files are intended to be modified.
     */
    boolean mutableContents,

    /**
     * Predicate over the paths of this set.
     */
    Predicate<Path> filter
) {

    /**
     * Keeps every path; the shorter constructors use it as their filter.
     */
    public static final Predicate<Path> ACCEPT_ALL = f -> true;

    /**
     * Defaults: no exclusions, contents not meant to be modified, and every path accepted.
     */
    public ContentFiles(ContentRoot contentRoot, ContentElementType elementType, Path relativePath) {
        this(contentRoot, elementType, relativePath, Exclusions.empty(), false, ACCEPT_ALL);
    }

    public ContentFiles(
        ContentRoot contentRoot,
        ContentElementType elementType,
        Path relativePath,
        Exclusions exclusions,
        boolean mutableFileContents
    ) {
        this(contentRoot, elementType, relativePath, exclusions, mutableFileContents, ACCEPT_ALL);
    }

    /**
     * Walks relativePath resolved against the root directory. The consumer gets directories as
     * well as files, including the start directory unless it is excluded. I/O errors come out as
     * unchecked exceptions.
     */
    public void walk(Consumer<Path> absolutePathConsumer) {
        Unchecked.run(() ->
            Files.walkFileTree(contentRoot.path().resolve(relativePath), new FileTreeVisitor(exclusions, absolutePathConsumer))
        );
    }

    /**
     * Follows walk order, so each directory comes before its contents.
     */
    public List<Path> listPaths() {
        List<Path> result = new ArrayList<>();
        walk(result::add);
        return result;
    }

    /**
     * Equality and hashCode leave out exclusions and filter, so two sets that differ only in those
     * compare equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        ContentFiles that = (ContentFiles) o;
        return mutableContents == that.mutableContents &&
            Objects.equals(relativePath, that.relativePath) &&
            Objects.equals(elementType, that.elementType) &&
            Objects.equals(contentRoot, that.contentRoot);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(contentRoot, elementType, relativePath, mutableContents);
    }

    static class FileTreeVisitor implements FileVisitor<Path> {
        private final Exclusions exclusions;

        private final Consumer<Path> consumer;

        FileTreeVisitor(Exclusions exclusions, Consumer<Path> consumer) {
            this.exclusions = exclusions;
            this.consumer = consumer;
        }

        /**
         * An excluded directory is dropped together with its whole subtree. An included one is
         * passed on before its contents.
         */
        @Override
        public FileVisitResult preVisitDirectory(Path absoluteDir, BasicFileAttributes attrs) {
            if (isDirectoryIncluded(absoluteDir)) {
                consumer.accept(absoluteDir);
                return FileVisitResult.CONTINUE;
            } else {
                return FileVisitResult.SKIP_SUBTREE;
            }
        }

        @Override
        public FileVisitResult visitFile(Path absoluteFile, BasicFileAttributes attrs) {
            // An excluded file is skipped, but the walk goes on with its siblings.
            if (isFileIncluded(absoluteFile)) {
                consumer.accept(absoluteFile);
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path absoluteFile, IOException exc) {
            // Any entry that cannot be read aborts the whole walk.
            throw Unchecked.wrap(exc);
        }

        @Override
        public FileVisitResult postVisitDirectory(Path absoluteDir, @Nullable IOException exc) {
            // Set when listing the directory stopped early; rethrowing aborts the walk.
            if (exc != null) {
                throw Unchecked.wrap(exc);
            }

            return FileVisitResult.CONTINUE;
        }

        private boolean isDirectoryIncluded(Path absoluteDir) {
            // With no subtree matcher, every directory is included. Matchers see absolute paths.
            return exclusions.subtreeMatcher().map(m -> !m.matchesPath(absoluteDir)).orElse(true);
        }

        private boolean isFileIncluded(Path absolutePath) {
            // With no exclusion matcher, every file is included.
            return exclusions.exclusionMatcher().map(m -> !m.matchesPath(absolutePath)).orElse(true);
        }
    }


}
