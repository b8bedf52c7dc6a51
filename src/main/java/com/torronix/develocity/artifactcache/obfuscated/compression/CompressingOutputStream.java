package com.torronix.develocity.artifactcache.obfuscated.compression;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CompressingOutputStream extends FilterOutputStream {

    public CompressingOutputStream(OutputStream output) throws IOException {
        super(output);
        throw new UnsupportedOperationException("issue 7");
    }
}
