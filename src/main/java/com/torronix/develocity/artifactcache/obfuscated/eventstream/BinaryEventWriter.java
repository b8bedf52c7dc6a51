/*
 * Writes events as a binary stream: an optional uncompressed header, then one record per event on
 * a ValueWriter that may wrap a compressing stream. Each record holds a flags value, only the
 * delta fields those flags announce, and a length-prefixed payload that the type's codec encodes
 * into a reused buffer. The previous code, timestamp and sequence are updated by every writeEvent,
 * so each event's bytes depend on all events written before it and on the order of calls.
 */
package com.torronix.develocity.artifactcache.obfuscated.eventstream;

import com.torronix.develocity.artifactcache.obfuscated.event.Event;
import com.torronix.develocity.artifactcache.obfuscated.event.EventType;
import com.torronix.develocity.artifactcache.obfuscated.codec.EventFlags;
import com.torronix.develocity.artifactcache.obfuscated.codec.TypeCodecRegistry;
import com.torronix.develocity.artifactcache.obfuscated.data.EventData;
import com.torronix.develocity.artifactcache.obfuscated.util.Preconditions;
import com.torronix.develocity.artifactcache.obfuscated.encoding.VarIntEncoder;
import com.torronix.develocity.artifactcache.obfuscated.compression.CompressingOutputStream;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class BinaryEventWriter implements EventWriter {

    public static final short MAGIC = 10437;

    public static final short VERSION = 2;

    /**
     * Uses the two-argument constructor, so writers made through it always write the header and
     * compress the records.
     */
    public static final EventWriterFactory FACTORY = BinaryEventWriter::new;

    public static final int BUFFER_SIZE = 8192;

    /**
     * Reused scratch buffer: a codec encodes into it so the payload length is known before the
     * bytes are copied to the output.
     */
    private final ValueWriter payloadBuffer = new ValueWriter(BUFFER_SIZE, -1);
    private final ValueWriter output;
    private final TypeCodecRegistry typeCodecs = new TypeCodecRegistry();

    /**
     * These start at zero, so the first event's fields are deltas from zero; a first timestamp of
     * 1500 is written as the delta 1500.
     */
    private short previousCode;
    private long previousTimestamp;
    private int previousSequence;

    public BinaryEventWriter(BuildAgentToolVersion buildAgentToolVersion, OutputStream outputStream) {
        this(buildAgentToolVersion, outputStream, true, true);
    }

    public BinaryEventWriter(BuildAgentToolVersion buildAgentToolVersion, OutputStream outputStream, boolean compress, boolean headerIncluded) {
        try {
            // The header goes to the raw stream before the compressing wrapper exists, so it is
            // never compressed.
            if (headerIncluded) {
                writeHeader(buildAgentToolVersion, outputStream);
            }
            this.output = new ValueWriter(
                compress ? new CompressingOutputStream(outputStream) : outputStream,
                BUFFER_SIZE
            );
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void writeHeader(BuildAgentToolVersion buildAgentToolVersion, OutputStream outputStream) throws IOException {
        DataOutput headerOutput = outputStream instanceof DataOutput ? (DataOutput) outputStream : new DataOutputStream(outputStream);
        // just an initial magic number
        headerOutput.writeShort(MAGIC);
        // format version
        headerOutput.writeShort(VERSION);
        // header content
        byte[] header = encodeHeader(buildAgentToolVersion);
        // The length is then written as a short, so it must stay below Short.MAX_VALUE.
        Preconditions.check(header.length < Short.MAX_VALUE, () -> "Unexpectedly large scan header content of length " + header.length);
        headerOutput.writeShort(header.length);
        headerOutput.write(header);
    }

    /**
     * Three writeUTF strings, each with its own two-byte length: the tool type's enum name, the
     * tool version and the agent version.
     */
    private static byte[] encodeHeader(BuildAgentToolVersion buildAgentToolVersion) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream headerOutput = new DataOutputStream(out);
        headerOutput.writeUTF(buildAgentToolVersion.toolType.name());
        headerOutput.writeUTF(buildAgentToolVersion.toolVersion.asString());
        headerOutput.writeUTF(buildAgentToolVersion.agentVersion.asString());
        return out.toByteArray();
    }

    @Override
    public void writeEvent(Event<? extends EventData> event) {
        writeEvent(event, output);
    }

    /**
     * Writing to another output still updates the previous values, so later events on the writer's
     * own output are delta-encoded against this one.
     */
    public void writeEvent(Event<? extends EventData> event, ValueWriter output) {
        // fields are delta-encoded against the previous event and only written when not implied
        short codeDelta = VarIntEncoder.toShort(event.type.code() - previousCode);
        boolean hasCodeDelta = codeDelta != 0;

        long timestampDelta = event.timestamp - previousTimestamp;
        boolean hasTimestampDelta = timestampDelta != 0;

        // Relative to the event's own timestamp, not the previous event's; a null end gives 0 and
        // is left out, e.g. start 2000 and end 2350 give 350.
        long endTimestampDelta = event.endTimestamp == null ? 0 : event.endTimestamp - event.timestamp;
        boolean hasEndTimestampDelta = endTimestampDelta != 0;

        long sequenceDelta = event.sequence - previousSequence;
        int encodedSequenceDelta = VarIntEncoder.toInt(sequenceDelta);
        // Unlike the other fields, the sequence is left out when its encoded delta is 1 rather
        // than 0.
        boolean hasSequenceDelta = encodedSequenceDelta != 1;

        byte flags = EventFlags.encode(hasCodeDelta, hasTimestampDelta, hasEndTimestampDelta, hasSequenceDelta);
        output.writeVarInt(flags, true);

        if (hasCodeDelta) {
            output.writeVarInt(codeDelta, false);
        }
        if (hasTimestampDelta) {
            output.writeVarLong(timestampDelta, false);
        }
        if (hasEndTimestampDelta) {
            output.writeVarLong(endTimestampDelta, false);
        }
        if (hasSequenceDelta) {
            output.writeVarInt(encodedSequenceDelta, false);
        }

        // The previous values are updated only after the payload is written, so an exception from
        // the codec leaves them unchanged.
        encodeData(event.type, event.data, output);

        // remember all the values for the next iteration
        previousCode = event.type.code();
        previousTimestamp = event.timestamp;
        previousSequence = event.sequence;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void encodeData(EventType type, EventData data, ValueWriter output) {
        typeCodecs.codecFor(type).encode(data, payloadBuffer);
        // copy the temporary buffer into the destination
        output.flush();
        // Written as a length prefix, since position counts the bytes the codec wrote into the
        // scratch buffer.
        output.writeVarInt(payloadBuffer.position, true);
        output.writeBytes(payloadBuffer.buffer, 0, payloadBuffer.position);
        payloadBuffer.reset();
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
