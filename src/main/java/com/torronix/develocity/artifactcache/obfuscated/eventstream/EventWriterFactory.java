/*
 * Creates an event writer for a tool version and output stream, with a default that builds the
 * binary writer with header and compression.
 */
package com.torronix.develocity.artifactcache.obfuscated.eventstream;

import com.torronix.develocity.artifactcache.obfuscated.event.Event;
import com.torronix.develocity.artifactcache.obfuscated.data.EventData;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;

import java.io.OutputStream;

public interface EventWriterFactory {

    EventWriterFactory DEFAULT_FACTORY = BinaryEventWriter::new;

    EventWriter create(BuildAgentToolVersion buildAgentToolVersion, OutputStream outputStream);

    /**
     * Makes a fresh writer on each call and writes all events through it, which closes that writer
     * at the end.
     */
    default void writeEvents(BuildAgentToolVersion buildAgentToolVersion, Iterable<? extends Event<? extends EventData>> events, OutputStream outputStream) {
        create(buildAgentToolVersion, outputStream).writeEvents(events);
    }

}
