/*
 * Wraps an output stream in a Zstandard stream at level 3, so writes pass through compression to
 * the wrapped stream. close, inherited from FilterOutputStream, flushes and closes the compressor,
 * which ends the compressed data.
 */
package com.torronix.develocity.artifactcache.obfuscated.compression;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses the event stream after its header with Zstandard, as the cache archives are.
 */
public class CompressingOutputStream extends FilterOutputStream {

    private static final int COMPRESSION_LEVEL = 3;

    public CompressingOutputStream(OutputStream output) throws IOException {
        super(Compressors.compress(output, COMPRESSION_LEVEL));
    }

    /**
     * Hands whole arrays on; FilterOutputStream would write them a byte at a time.
     */
    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        out.write(bytes, offset, length);
    }
}
