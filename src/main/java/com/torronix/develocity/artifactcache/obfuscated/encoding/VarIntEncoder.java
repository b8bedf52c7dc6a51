/*
 * Example: toShort(40000) gives -25536, which reads back as 40000 in unsigned 16 bits; toInt keeps
 * the low 32 bits of a long.
 */
package com.torronix.develocity.artifactcache.obfuscated.encoding;

/**
 * Narrows the deltas of the event stream to the width of their field. A delta that does not fit
 * wraps around, as a reader that adds it back in the field's width undoes exactly.
 */
public final class VarIntEncoder {

    private VarIntEncoder() {
    }

    public static short toShort(int value) {
        return (short) value;
    }

    public static int toInt(long value) {
        return (int) value;
    }
}
