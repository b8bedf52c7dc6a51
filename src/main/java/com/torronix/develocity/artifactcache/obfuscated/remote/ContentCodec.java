/*
 * Converts image text to and from UTF-8 bytes; decoding what was encoded gives back any
 * well-formed string.
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

import java.nio.charset.StandardCharsets;

/**
 * The stored form of an image: its JSON text as UTF-8 bytes.
 */
final class ContentCodec {

    private ContentCodec() {
    }

    static byte[] encode(String content) {
        return content.getBytes(StandardCharsets.UTF_8);
    }

    static String decode(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
