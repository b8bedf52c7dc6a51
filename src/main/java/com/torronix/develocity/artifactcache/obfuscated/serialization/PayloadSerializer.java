/*
 * Writes event data as JSON into a generator the caller owns, using the shared mapper's settings.
 */
package com.torronix.develocity.artifactcache.obfuscated.serialization;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.torronix.develocity.artifactcache.obfuscated.data.EventData;
import com.torronix.develocity.artifactcache.obfuscated.remote.JsonMapper;

/**
 * Writes an event's data as one JSON object, with the program's shared mapper.
 */
public final class PayloadSerializer {

    public void serialize(EventData data, JsonGenerator generator) throws IOException {
        // Uses the caller's generator, so the object can sit inside output the caller is already
        // writing.
        JsonMapper.getMapper().writeValue(generator, data);
    }
}
