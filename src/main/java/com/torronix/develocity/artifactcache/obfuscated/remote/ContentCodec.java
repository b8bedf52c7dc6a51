package com.torronix.develocity.artifactcache.obfuscated.remote;

final class ContentCodec {

    private ContentCodec() {
    }

    static byte[] encode(String content) {
        throw new UnsupportedOperationException("issue 4");
    }

    static String decode(byte[] data) {
        throw new UnsupportedOperationException("issue 4");
    }
}
