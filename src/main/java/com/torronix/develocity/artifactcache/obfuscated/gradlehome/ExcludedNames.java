/*
 * Holds a set of names and tests whether any element of a path is one of them, either directly or
 * through a wrapper distribution directory name.
 */
package com.torronix.develocity.artifactcache.obfuscated.gradlehome;

import java.nio.file.Path;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The names (Gradle versions) of the content found in the first pass over a Gradle user home.
 */
public record ExcludedNames(Set<String> names) {

    /**
     * The group is greedy up to the last "-bin" or "-all", so "gradle-8.5-rc-1-all" yields
     * "8.5-rc-1".
     */
    private static final Pattern DISTRIBUTION = Pattern.compile("gradle-(.+)-(?:bin|all)");

    /**
     * Used as an acceptance filter: true when an element of the path is one of the names, such as
     * "8.5" in "caches/8.5/fileHashes", or the wrapper distribution of one, such as
     * "gradle-8.5-bin".
     */
    public boolean matchesPath(Path absolutePath) {
        for (Path element : absolutePath) {
            Matcher distribution = DISTRIBUTION.matcher(element.toString());
            // Only an element that wholly matches the pattern is reduced to its group; every other
            // element is compared as it stands.
            if (names.contains(distribution.matches() ? distribution.group(1) : element.toString())) {
                return true;
            }
        }
        return false;
    }
}
