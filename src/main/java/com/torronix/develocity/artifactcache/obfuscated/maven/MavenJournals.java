/*
 * Opens the file journals kept under a Maven home and returns only the lookup, so callers can test
 * paths without depending on the journal type.
 */
package com.torronix.develocity.artifactcache.obfuscated.maven;

import java.nio.file.Path;
import java.util.Optional;

import com.torronix.develocity.artifactcache.obfuscated.journal.FileJournal;
import com.torronix.develocity.artifactcache.obfuscated.journal.JournalLookup;

public final class MavenJournals {

    private MavenJournals() {
    }

    /**
     * The file journals kept under the Maven home; empty when it holds none.
     */
    public static Optional<JournalLookup> lookup(Path mavenM2) {
        return FileJournal.open(mavenM2);
    }
}
