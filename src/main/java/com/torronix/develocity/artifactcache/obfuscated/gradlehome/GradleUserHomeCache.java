/*
 * Decides from the journal lookup of a Gradle user home which paths hold content builds have used.
 * accepts and excludesSubtree are exact complements. Both walk the subtree on disk, so a large
 * subtree with no journaled path is read in full.
 */
package com.torronix.develocity.artifactcache.obfuscated.gradlehome;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import com.torronix.develocity.artifactcache.obfuscated.journal.FileJournal;
import com.torronix.develocity.artifactcache.obfuscated.journal.JournalLookup;
import com.torronix.develocity.artifactcache.obfuscated.unchecked.Unchecked;

/**
 * The file journals of a Gradle user home: which of its files builds have used.
 */
public class GradleUserHomeCache {

    private final JournalLookup journal;

    private GradleUserHomeCache(JournalLookup journal) {
        this.journal = journal;
    }

    /**
     * Empty when the home holds no journal entries.
     */
    public static Optional<GradleUserHomeCache> forGradleUserHome(Path gradleUserHome) {
        return FileJournal.open(gradleUserHome).map(GradleUserHomeCache::new);
    }

    /**
     * A file is accepted when it is journaled, a directory when it or any path under it is.
     */
    public boolean accepts(Path absolutePath) {
        return Unchecked.call(() -> {
            // Files.walk includes the start path, so a file tests only itself. The search stops at
            // the first journaled path, and the try closes the stream to release its directory
            // handles.
            try (Stream<Path> paths = Files.walk(absolutePath)) {
                return paths.anyMatch(journal::contains);
            }
        });
    }

    /**
     * True when no journaled path lies in the subtree, so the whole subtree is left out.
     */
    public boolean excludesSubtree(Path absolutePath) {
        return !accepts(absolutePath);
    }
}
