/*
 * Static helpers for building java.nio PathMatchers.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;

public class PathMatchers {

    private PathMatchers() {
    }

    public static PathMatcher matchNothing() {
        return path -> false;
    }

    public static PathMatcher glob(String globPattern) {
        // One trailing slash is dropped, so "wrapper/dists/" becomes the glob "wrapper/dists" and
        // matches the directory itself.
        globPattern = globPattern.endsWith("/") ? globPattern.substring(0, globPattern.length() - 1) : globPattern;
        return FileSystems.getDefault().getPathMatcher("glob:" + globPattern);
    }

    public static PathMatcher either(PathMatcher pm1, PathMatcher pm2) {
        // Short-circuits, so pm2 is not consulted when pm1 matches.
        return path -> pm1.matches(path) || pm2.matches(path);
    }
}
