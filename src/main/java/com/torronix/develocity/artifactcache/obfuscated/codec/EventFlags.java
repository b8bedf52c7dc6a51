/*
 * Packs four presence booleans into the low bits of one byte: code 1, timestamp 2, end timestamp
 * 4, sequence 8.
 */
package com.torronix.develocity.artifactcache.obfuscated.codec;

/**
 * The flags byte in front of each binary event: one bit per optional field that follows.
 */
public final class EventFlags {

    private static final int CODE = 1;
    private static final int TIMESTAMP = 1 << 1;
    private static final int END_TIMESTAMP = 1 << 2;
    private static final int SEQUENCE = 1 << 3;

    private EventFlags() {
    }

    public static byte encode(boolean hasCode, boolean hasTimestamp, boolean hasEndTimestamp, boolean hasSequence) {
        // Example: code, timestamp and sequence present give 1|2|8 = 11; the top four bits are
        // always zero.
        return (byte) ((hasCode ? CODE : 0) | (hasTimestamp ? TIMESTAMP : 0) | (hasEndTimestamp ? END_TIMESTAMP : 0) | (hasSequence ? SEQUENCE : 0));
    }
}
