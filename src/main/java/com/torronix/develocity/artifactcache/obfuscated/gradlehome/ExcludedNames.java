package com.torronix.develocity.artifactcache.obfuscated.gradlehome;

import java.nio.file.Path;
import java.util.Set;

public record ExcludedNames(Set<String> names) {

    public boolean matchesPath(Path absolutePath) {
        throw new UnsupportedOperationException("issue 3");
    }
}
