package com.torronix.develocity.artifactcache.obfuscated.maven;

import java.nio.file.Path;
import java.util.Optional;

import com.torronix.develocity.artifactcache.obfuscated.journal.JournalLookup;

public final class MavenJournals {

    private MavenJournals() {
    }

    public static Optional<JournalLookup> lookup(Path mavenM2) {
        throw new UnsupportedOperationException("issue 3");
    }
}
