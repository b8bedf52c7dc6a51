package com.torronix.develocity.artifactcache.obfuscated.gradlehome;

import java.nio.file.Path;
import java.util.Optional;

public class GradleUserHomeCache {

    public static Optional<GradleUserHomeCache> forGradleUserHome(Path gradleUserHome) {
        throw new UnsupportedOperationException("issue 3");
    }

    public boolean accepts(Path absolutePath) {
        throw new UnsupportedOperationException("issue 3");
    }

    public boolean excludesSubtree(Path absolutePath) {
        throw new UnsupportedOperationException("issue 3");
    }
}
