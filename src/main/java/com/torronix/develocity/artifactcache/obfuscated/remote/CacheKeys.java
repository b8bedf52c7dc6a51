/*
 * Turns bytes into a key by Base32 encoding them without line breaks, dropping the '=' padding and
 * lowercasing with the root locale.
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

import java.util.Locale;

import org.apache.commons.codec.binary.Base32;

public final class CacheKeys {

    private CacheKeys() {}

    private static final Base32 BASE32_ENCODER = Base32.builder().setLineLength(0).get();

    public static String encodeKey(byte[] data) {
        return BASE32_ENCODER.encodeToString(data).replace("=", "").toLowerCase(Locale.ROOT);
    }

}
