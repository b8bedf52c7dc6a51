/*
 * Applies a file-name predicate to one name; the class has only this static helper and cannot be
 * instantiated.
 */
package com.torronix.develocity.artifactcache.obfuscated.util;

import java.util.function.Predicate;

public final class DirectoryUtils {

    private DirectoryUtils() {
    }

    /**
     * Tests a file name against a name filter.
     */
    public static boolean matches(String fileName, Predicate<String> nameFilter) {
        return nameFilter.test(fileName);
    }
}
