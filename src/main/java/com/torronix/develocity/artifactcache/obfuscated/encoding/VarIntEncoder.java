package com.torronix.develocity.artifactcache.obfuscated.encoding;

public final class VarIntEncoder {

    private VarIntEncoder() {
    }

    public static short toShort(int value) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static int toInt(long value) {
        throw new UnsupportedOperationException("issue 7");
    }
}
