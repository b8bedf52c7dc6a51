/*
 * Maps an event type's kind to the codec that writes its payload. The operation summary codec
 * writes operation, total count, total bytes and duration, then the figure count and each figure's
 * kind, outcome, count and bytes. A reader must follow that fixed order.
 */
package com.torronix.develocity.artifactcache.obfuscated.codec;

import java.nio.charset.StandardCharsets;

import com.torronix.develocity.artifactcache.obfuscated.data.EventData;
import com.torronix.develocity.artifactcache.obfuscated.data.OperationSummaryData;
import com.torronix.develocity.artifactcache.obfuscated.event.EventType;
import com.torronix.develocity.artifactcache.obfuscated.eventstream.ValueWriter;

/**
 * The binary encoding of each event type's data. Strings are written as their UTF-8 byte count
 * followed by the bytes, numbers as variable-length values.
 */
public final class TypeCodecRegistry {

    public interface TypeCodec<D extends EventData> {
        void encode(D data, ValueWriter output);
    }

    private static final TypeCodec<OperationSummaryData> OPERATION_SUMMARY = (data, output) -> {
        writeString(data.operation(), output);
        output.writeVarLong(data.totalCount(), true);
        output.writeVarLong(data.totalBytes(), true);
        output.writeVarLong(data.durationMillis(), true);
        output.writeVarInt(data.figures().size(), true);
        for (OperationSummaryData.Figure figure : data.figures()) {
            writeString(figure.kind(), output);
            writeString(figure.outcome(), output);
            output.writeVarLong(figure.count(), true);
            output.writeVarLong(figure.bytes(), true);
        }
    };

    /**
     * The raw return type lets callers pass any EventData payload without a cast. The switch
     * covers every Kind, so a new kind needs a case here.
     */
    @SuppressWarnings("rawtypes")
    public TypeCodec codecFor(EventType type) {
        return switch (type.eventType()) {
            case OPERATION_SUMMARY -> OPERATION_SUMMARY;
        };
    }

    private static void writeString(String value, ValueWriter output) {
        // The length written is the UTF-8 byte count, not the char count, so 'é' writes 2 and then
        // two bytes.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeVarInt(bytes.length, true);
        output.writeBytes(bytes, 0, bytes.length);
    }
}
