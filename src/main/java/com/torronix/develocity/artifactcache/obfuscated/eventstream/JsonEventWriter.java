/*
 * Writes events as a gzip-compressed stream with no header, ignoring the tool version passed to
 * its factory. Each record holds the event type name, its major and minor version, the timestamps,
 * the sequence and a length-prefixed JSON payload. One JsonGenerator renders each payload into an
 * in-memory buffer that is reset per event, so its size is known before the bytes are copied to
 * the compressed output.
 */
package com.torronix.develocity.artifactcache.obfuscated.eventstream;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter;
import com.torronix.develocity.artifactcache.obfuscated.serialization.PayloadSerializer;
import com.torronix.develocity.artifactcache.obfuscated.event.Event;
import com.torronix.develocity.artifactcache.obfuscated.data.EventData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.GZIPOutputStream;

public final class JsonEventWriter implements EventWriter {

    public static final EventWriterFactory FACTORY = (buildAgentToolVersion, outputStream) -> new JsonEventWriter(outputStream);
    /**
     * A null root separator keeps the generator from writing anything between consecutive
     * payloads, so each buffer holds only one event's JSON.
     */
    private static final MinimalPrettyPrinter PRETTY_PRINTER = new MinimalPrettyPrinter(null);
    private static final JsonFactory JSON_FACTORY = new JsonFactory();
    private static final PayloadSerializer serializer = new PayloadSerializer();

    private final ValueWriter output;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
    private final JsonGenerator generator;

    public JsonEventWriter(OutputStream outputStream) {
        try {
            // Always gzip, unlike the binary writer where compression is optional.
            this.output = new ValueWriter(new GZIPOutputStream(outputStream));
            this.generator = createGenerator(buffer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static JsonGenerator createGenerator(OutputStream outputStream) {
        try {
            return JSON_FACTORY.createGenerator(outputStream).setPrettyPrinter(PRETTY_PRINTER);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void writeEvent(Event<? extends EventData> event) {
        try {
            // serialize the event type
            String typeName = event.type.eventType().name();
            // The name is written as its char count followed by each char as an int, not as a UTF
            // string.
            int len = typeName.length();
            output.writeInt(len, true);
            for (int i = 0; i < len; i++) {
                output.writeInt(typeName.charAt(i), true);
            }

            // serialize the event type version
            output.writeShort(event.type.majorVersion());
            output.writeShort(event.type.minorVersion());

            // serialize the timestamp
            output.writeLong(event.timestamp, true);

            // serialize the end timestamp
            if (event.endTimestamp == null) {
                output.writeBoolean(false);
            } else {
                output.writeBoolean(true);
                output.writeLong(event.endTimestamp, true);
            }

            // serialize the sequence number
            output.writeInt(event.sequence, true);

            // serialize the data
            writePayload(event.data);

            // write the payload byte size
            output.writeInt(buffer.size(), true);
            buffer.writeTo(output);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void writePayload(EventData data) {
        try {
            buffer.reset();
            serializer.serialize(data, generator);
            // The generator buffers characters internally, so without this flush buffer.size()
            // could undercount the payload.
            generator.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void flush() {
        output.flush();
    }

    @Override
    public void close() {
        output.close();
    }
}
