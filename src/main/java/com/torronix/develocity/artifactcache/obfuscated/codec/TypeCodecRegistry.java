package com.torronix.develocity.artifactcache.obfuscated.codec;

import com.torronix.develocity.artifactcache.obfuscated.data.EventData;
import com.torronix.develocity.artifactcache.obfuscated.event.EventType;
import com.torronix.develocity.artifactcache.obfuscated.eventstream.ValueWriter;

public final class TypeCodecRegistry {

    public interface TypeCodec<D extends EventData> {
        void encode(D data, ValueWriter output);
    }

    @SuppressWarnings("rawtypes")
    public TypeCodec codecFor(EventType type) {
        throw new UnsupportedOperationException("issue 7");
    }
}
