package com.torronix.develocity.artifactcache.obfuscated.eventstream;

import java.io.OutputStream;

/**
 * A buffered writer of primitive values, optionally over a stream.
 */
public class ValueWriter extends OutputStream {

    public byte[] buffer;
    public int position;

    public ValueWriter(int bufferSize, int maxBufferSize) {
        throw new UnsupportedOperationException("issue 7");
    }

    public ValueWriter(OutputStream output, int bufferSize) {
        throw new UnsupportedOperationException("issue 7");
    }

    public ValueWriter(OutputStream output) {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    public void write(int b) {
        throw new UnsupportedOperationException("issue 7");
    }

    public int writeVarInt(int value, boolean optimizePositive) {
        throw new UnsupportedOperationException("issue 7");
    }

    public int writeVarLong(long value, boolean optimizePositive) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void writeInt(int value, boolean optimizePositive) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void writeLong(long value, boolean optimizePositive) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void writeShort(int value) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void writeBoolean(boolean value) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void writeBytes(byte[] bytes, int offset, int count) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void reset() {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    public void flush() {
        throw new UnsupportedOperationException("issue 7");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("issue 7");
    }
}
