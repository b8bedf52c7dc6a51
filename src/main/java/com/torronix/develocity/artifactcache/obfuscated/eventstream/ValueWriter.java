/*
 * Turns primitive values into bytes, either collected in memory or passed on to an OutputStream.
 * Every write first calls require, then copies into buffer at position. Over a stream, require
 * flushes the buffer when it is full. In memory, require grows the buffer up to its limit. flush
 * and close only do anything when a stream is present; in memory the bytes stay in buffer until
 * reset rewinds position for reuse.
 */
package com.torronix.develocity.artifactcache.obfuscated.eventstream;

import java.io.OutputStream;
import java.util.Arrays;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.unchecked.Unchecked;

/**
 * A buffered writer of primitive values, optionally over a stream. Without a stream the buffer
 * grows up to its maximum size and {@link #buffer} up to {@link #position} holds what was written;
 * over a stream a full buffer is written out. Integers are written as variable-length values, 7
 * bits a byte, low bits first, the high bit telling that more follow.
 */
public class ValueWriter extends OutputStream {

    /**
     * Also the fixed buffer size over a stream, because the stream constructor uses the buffer
     * size as its maximum.
     */
    private static final int DEFAULT_BUFFER_SIZE = 4096;

    public byte[] buffer;
    /**
     * Index of the next byte to write, which is also the count of bytes not yet flushed.
     */
    public int position;

    private final @Nullable OutputStream output;
    private final int maxBufferSize;

    /**
     * An in-memory writer; a {@code maxBufferSize} of -1 lets the buffer grow without bound.
     */
    public ValueWriter(int bufferSize, int maxBufferSize) {
        this.buffer = new byte[bufferSize];
        // Integer.MAX_VALUE - 8 is the usual cap on array length, since some VMs reserve header
        // words in an array.
        this.maxBufferSize = maxBufferSize == -1 ? Integer.MAX_VALUE - 8 : maxBufferSize;
        this.output = null;
    }

    public ValueWriter(OutputStream output, int bufferSize) {
        this.buffer = new byte[bufferSize];
        // Over a stream the buffer never grows: require flushes it instead of copying it.
        this.maxBufferSize = bufferSize;
        this.output = output;
    }

    public ValueWriter(OutputStream output) {
        this(output, DEFAULT_BUFFER_SIZE);
    }

    @Override
    public void write(int b) {
        require(1);
        buffer[position++] = (byte) b;
    }

    @Override
    public void write(byte[] bytes, int offset, int count) {
        writeBytes(bytes, offset, count);
    }

    /**
     * With {@code optimizePositive} false the value is zig-zag encoded first, so that small
     * negative values stay short too. Returns the number of bytes written.
     */
    public int writeVarInt(int value, boolean optimizePositive) {
        // Zig-zag maps 0, -1, 1, -2 to 0, 1, 2, 3. The mask then widens the result as an unsigned
        // 32-bit value, so a negative int takes at most 5 bytes rather than the 10 bytes a
        // sign-extended long would take.
        int encoded = optimizePositive ? value : (value << 1) ^ (value >> 31);
        return writeVarLong(encoded & 0xFFFFFFFFL, true);
    }

    public int writeVarLong(long value, boolean optimizePositive) {
        long remaining = optimizePositive ? value : (value << 1) ^ (value >> 63);
        // A 64-bit value has at most 10 groups of 7 bits, so room for the longest encoding is
        // reserved before the loop. This is why the loop never checks bounds. For example, 300
        // (binary 100101100) is written as 0xAC then 0x02, and the method returns 2.
        require(10);
        int start = position;
        // The unsigned shift lets negative values end the loop: -1 becomes 10 bytes.
        while ((remaining & ~0x7FL) != 0) {
            buffer[position++] = (byte) (remaining & 0x7F | 0x80);
            remaining >>>= 7;
        }
        buffer[position++] = (byte) remaining;
        return position - start;
    }

    public void writeInt(int value, boolean optimizePositive) {
        // Same encoding as writeVarInt; the byte count is dropped.
        writeVarInt(value, optimizePositive);
    }

    public void writeLong(long value, boolean optimizePositive) {
        writeVarLong(value, optimizePositive);
    }

    /**
     * Two bytes, high byte first.
     */
    public void writeShort(int value) {
        require(2);
        // Bits above the low 16 are lost; 0x1234 is written as 0x12, 0x34.
        buffer[position++] = (byte) (value >>> 8);
        buffer[position++] = (byte) value;
    }

    public void writeBoolean(boolean value) {
        write(value ? 1 : 0);
    }

    public void writeBytes(byte[] bytes, int offset, int count) {
        // A block larger than the whole buffer goes straight to the stream. The bytes already
        // buffered are flushed first, so the byte order is kept.
        if (output != null && count > buffer.length) {
            flushBuffer();
            Unchecked.run(() -> output.write(bytes, offset, count));
            return;
        }
        // A block that fits is copied. If it does not fit in the space left, require first empties
        // the buffer over a stream or grows it in memory.
        require(count);
        System.arraycopy(bytes, offset, buffer, position, count);
        position += count;
    }

    /**
     * Drops what was written, keeping the buffer.
     */
    public void reset() {
        // Over a stream this discards bytes not yet flushed; the buffer is neither shrunk nor
        // cleared.
        position = 0;
    }

    @Override
    public void flush() {
        // In memory this does nothing; the written bytes stay in buffer.
        if (output != null) {
            flushBuffer();
            Unchecked.run(output::flush);
        }
    }

    @Override
    public void close() {
        if (output != null) {
            flushBuffer();
            Unchecked.run(output::close);
        }
    }

    /**
     * Makes room for {@code count} more bytes: writes the buffer out over a stream, grows it in
     * memory.
     */
    private void require(int count) {
        if (buffer.length - position >= count) {
            return;
        }
        if (output != null) {
            // After the flush, position is 0. Callers ask for at most 10 bytes here or for a block
            // no larger than the buffer, so the request then fits.
            flushBuffer();
            return;
        }
        // Computed as a long so that position plus count cannot wrap past Integer.MAX_VALUE.
        long needed = (long) position + count;
        if (needed > maxBufferSize) {
            throw new IllegalStateException("Buffer overflow: %d bytes needed, at most %d allowed".formatted(needed, maxBufferSize));
        }
        // The buffer at least doubles, but never beyond the maximum. For example, a 4096-byte
        // buffer holding 4000 bytes that needs 200 more grows to 8192.
        buffer = Arrays.copyOf(buffer, (int) Math.min(maxBufferSize, Math.max(needed, buffer.length * 2L)));
    }

    private void flushBuffer() {
        // Skips an empty write to the stream.
        if (position > 0) {
            Unchecked.run(() -> output.write(buffer, 0, position));
            position = 0;
        }
    }
}
