/*
 * Creates Zstandard streams around given streams: compress at a chosen level, and decompress to
 * read the data back. The level only affects writing; decompress reads data written at any level.
 */
package com.torronix.develocity.artifactcache.obfuscated.compression;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.github.luben.zstd.ZstdInputStream;
import com.github.luben.zstd.ZstdOutputStream;

/**
 * Zstandard streams for the cache archives.
 */
public final class Compressors {

    private Compressors() {
    }

    public static OutputStream compress(OutputStream output, int level) throws IOException {
        return new ZstdOutputStream(output, level);
    }

    public static InputStream decompress(InputStream input) throws IOException {
        return new ZstdInputStream(input);
    }
}
