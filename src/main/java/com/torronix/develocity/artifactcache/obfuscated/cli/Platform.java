/*
 * Normalises the 'os.name' and 'os.arch' properties into lowercase platform strings, mapping
 * Windows, macOS and Linux variants to 'windows', 'osx' and 'linux'.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import java.util.Locale;
import java.util.Properties;

record Platform(String os, String arch) {

    static Platform fromProperties(Properties props) {
        return new Platform(detectOs(props), detectArch(props));
    }

    /**
     * Any other OS name is returned lowercased as it is, e.g. 'FreeBSD' becomes 'freebsd'.
     */
    private static String detectOs(Properties properties) {
        var os = properties.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (os.contains("windows")) return "windows";
        if (os.contains("mac os x") || os.contains("darwin") || os.contains("osx")) return "osx";
        if (os.contains("linux")) return "linux";
        return os;
    }

    private static String detectArch(Properties properties) {
        return properties.getProperty("os.arch").toLowerCase(Locale.ROOT);
    }
}
