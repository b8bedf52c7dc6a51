package com.torronix.develocity.artifactcache.obfuscated.codec;

public final class EventFlags {

    private EventFlags() {
    }

    public static byte encode(boolean hasCode, boolean hasTimestamp, boolean hasEndTimestamp, boolean hasSequence) {
        throw new UnsupportedOperationException("issue 7");
    }
}
