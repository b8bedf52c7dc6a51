/*
 * A small helper that runs an action on a directory and returns the same path, so the call can be
 * used inline.
 */
package com.torronix.develocity.artifactcache.obfuscated.paths;

import java.nio.file.Path;
import java.util.function.Consumer;

public final class PathUtils {

    private PathUtils() {
    }

    /**
     * Hands the directory to the action, for example to create it, and returns it.
     */
    public static Path withDirectory(Path directory, Consumer<Path> action) {
        action.accept(directory);
        return directory;
    }
}
