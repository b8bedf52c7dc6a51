package com.torronix.develocity.artifactcache.obfuscated.serialization;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.torronix.develocity.artifactcache.obfuscated.data.EventData;

public final class PayloadSerializer {

    public void serialize(EventData data, JsonGenerator generator) throws IOException {
        throw new UnsupportedOperationException("issue 7");
    }
}
