package com.torronix.develocity.artifactcache.cli.util;

import java.nio.file.Path;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

public final class ElementNames {

    private ElementNames() {
    }

    public static @Nullable String extractName(Path relativePath) {
        throw new UnsupportedOperationException("issue 3");
    }
}
