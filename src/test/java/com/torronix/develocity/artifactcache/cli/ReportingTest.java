/*
 * Checks what the program records about a run: a JFR recording and a log file under the reporting
 * directory, and a cache metrics file holding an event stream. The last two tests call
 * BinaryEventWriter and JsonEventWriter directly on events built by event. They decode the output
 * with varLong, readFields, string and skipPayload, which read the varint, zig-zag and flag layout
 * the tests expect the writers to produce. TOOL supplies the tool type and versions those writers
 * are given.
 */
package com.torronix.develocity.artifactcache.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torronix.develocity.artifactcache.obfuscated.compression.Compressors;
import com.torronix.develocity.artifactcache.obfuscated.data.OperationSummaryData;
import com.torronix.develocity.artifactcache.obfuscated.event.Event;
import com.torronix.develocity.artifactcache.obfuscated.eventstream.BinaryEventWriter;
import com.torronix.develocity.artifactcache.obfuscated.eventstream.JsonEventWriter;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportingTest {

    /**
     * A single version object, used for both version slots of TOOL.
     */
    private static final BuildAgentToolVersion.Version VERSION = new BuildAgentToolVersion.Version("1.2");
    private static final BuildAgentToolVersion TOOL = new BuildAgentToolVersion(BuildAgentToolVersion.ToolType.ARTIFACT_CACHE_CLI, VERSION, VERSION);

    @TempDir
    Path home;

    @Test
    void commandIsRecordedUnlessProfilingIsDisabledAndItsLinesReachTheLog() throws IOException {
        // Under the temporary home; it receives both the .jfr files and
        // artifact-cache/artifact-cache.log.
        Path reports = home.resolve("reports");
        String[] args = {"restore", "--dv-edge", "http://localhost:1", "--local-cache-directory", "cache", "--image-name", "demo", "--reporting-directory", reports.toString()};
        // Same arguments plus --disable-jfr-profiling, and no .jfr file may appear. jfrFiles lists
        // the directory, so the run must still have created it.
        CliTestSupport.run(home, Map.of(), Stream.concat(Stream.of(args), Stream.of("--disable-jfr-profiling")).toArray(String[]::new));
        assertEquals(List.of(), jfrFiles(reports));

        // Second run without the flag; its console output is kept to compare with the log.
        CliTestSupport.Result result = CliTestSupport.run(home, Map.of(), args);

        List<Path> recordings = jfrFiles(reports);
        assertEquals(1, recordings.size());
        // The recording is named after the command, followed by a number and .jfr.
        assertTrue(recordings.get(0).getFileName().toString().matches("restore-\\d+\\.jfr"), recordings.toString());
        // The options event records the image names as one string, which is just demo for a single
        // name.
        RecordedEvent options = RecordingFile.readAllEvents(recordings.get(0)).stream()
            .filter(event -> event.getEventType().getName().equals("com.torronix.artifactcache.RestoreOptionsEvent"))
            .findFirst().orElseThrow();
        assertEquals("demo", options.getString("imageNames"));
        // Every non-blank console line must appear in the log. The warning emoji prefix is removed
        // first because the check expects the log line without it.
        String log = Files.readString(reports.resolve("artifact-cache/artifact-cache.log"));
        (result.out() + result.err()).lines().filter(line -> !line.isBlank())
            .forEach(line -> assertTrue(log.contains(line.replace("⚠️ ", "")), line + " not in " + log));
    }

    @Test
    void storeWritesItsSummaryToTheMetricsFile() throws IOException {
        // A JDK directory with a release file gives the Gradle home content to store, so the
        // summary has stored entries.
        Files.createDirectories(home.resolve("gradle/jdks/jdk-17"));
        Files.writeString(home.resolve("gradle/jdks/jdk-17/release"), "17");
        // Lower bound for the event timestamp; the check below allows one second of slack.
        long before = System.currentTimeMillis();

        CliTestSupport.Result result = CliTestSupport.run(home, Map.of(), "store", "--dv-edge", "http://localhost:1", "--local-cache-directory", "cache",
            "--image-name", "demo", "--gradle-home", "gradle", "--no-autodetect", "MAVEN,NPM", "--cache-metrics-file", "m.bin");

        assertEquals(0, result.exitCode(), result.err());
        DataInputStream in = new DataInputStream(Files.newInputStream(home.resolve("m.bin")));
        // File layout: a magic short, a version short, a header whose length is a short and that
        // holds the tool type and two version strings as modified UTF-8, then the compressed
        // events.
        assertEquals(BinaryEventWriter.MAGIC, in.readShort());
        assertEquals(BinaryEventWriter.VERSION, in.readShort());
        byte[] header = in.readNBytes(in.readShort());
        DataInputStream headerIn = new DataInputStream(new ByteArrayInputStream(header));
        assertEquals(List.of("ARTIFACT_CACHE_CLI", "development", "development"), List.of(headerIn.readUTF(), headerIn.readUTF(), headerIn.readUTF()));
        // Everything after the header is decompressed by Compressors; it must hold exactly one
        // event.
        InputStream events = Compressors.decompress(in);
        // For the first event the deltas start from zero, so fields[1] is the code itself and
        // fields[2] the absolute timestamp.
        long[] fields = readFields(events);
        assertEquals(1, fields[1]);
        assertTrue(fields[2] >= before - 1000 && fields[2] <= System.currentTimeMillis(), "timestamp " + fields[2]);
        // Flag bit 3 marks a sequence field, which is left out when the sequence is one more than
        // the previous one; the previous value is taken as 0 before the first event.
        assertEquals(0, fields[0] & 8, "sequence 1 follows 0 and is left out");
        // The payload is prefixed by its varint length, and the stream must end right after it.
        InputStream payload = new ByteArrayInputStream(events.readNBytes((int) varLong(events)));
        assertEquals(-1, events.read());
        // The operation name comes first, then three varints (the first expected to be 2 here),
        // then the figure count.
        assertEquals("store", string(payload));
        assertEquals(2, varLong(payload));
        varLong(payload);
        varLong(payload);
        List<String> figures = new ArrayList<>();
        // Each figure is a kind, an outcome, a count, and one more varint that is read but not
        // checked.
        for (long i = varLong(payload); i > 0; i--) {
            figures.add(string(payload) + " " + string(payload) + " " + varLong(payload));
            varLong(payload);
        }
        // The summary carries twelve figures, zero counts included, as SETUP_CACHE_ENTRY STORED 0
        // shows.
        assertEquals(12, figures.size());
        assertTrue(figures.containsAll(List.of("ARTIFACT_CACHE_ENTRY STORED 1", "IMAGE_ENTRY STORED 1", "SETUP_CACHE_ENTRY STORED 0")), figures.toString());
    }

    /**
     * Code, timestamp and sequence are deltas from the event before, zig-zag encoded, the end
     * timestamp a delta from the start; each only when the flags say so.
     */
    @Test
    void binaryWriterDeltaEncodesEventsAndCopesWithLargePayloads() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With these constructor arguments the output starts straight with the first event, as
        // reading fields at offset zero shows, so no header or decompression step is read here.
        BinaryEventWriter writer = new BinaryEventWriter(TOOL, out, false, false);
        // Each figure encodes in 15 bytes: KIND 5, OUTCOME 8, two one-byte varints. 2000 of them
        // make 30000 bytes, so the payload length needs a multi-byte varint.
        List<OperationSummaryData.Figure> many = Collections.nCopies(2000, new OperationSummaryData.Figure("KIND", "OUTCOME", 1, 2));

        writer.writeEvents(List.of(
            event(1000, null, 1, List.of()),
            event(1250, 1300L, 2, List.of()),
            event(1250, null, 5, List.of()),
            event(900, null, 4, many)
        ));

        InputStream in = new ByteArrayInputStream(out.toByteArray());
        // Flags 3 mean code and timestamp are present; code 1 and timestamp 1000 are deltas from
        // zero.
        assertArrayEquals(new long[]{3, 1, 1000, 0, 0}, readFields(in));
        skipPayload(in);
        // Flags 6: the timestamp delta is 1250 - 1000 = 250, and end time 1300 is stored as 50
        // from its own start. The code is unchanged and sequence 2 follows 1, so both are left
        // out.
        assertArrayEquals(new long[]{6, 0, 250, 50, 0}, readFields(in));
        skipPayload(in);
        // Flags 8: the same code and timestamp leave only the sequence, which jumps from 2 to 5, a
        // delta of 3.
        assertArrayEquals(new long[]{8, 0, 0, 0, 3}, readFields(in));
        skipPayload(in);
        // Flags 10: timestamp 900 after 1250 is -350, and sequence 4 after 5 is -1, both recovered
        // by zig-zag decoding.
        assertArrayEquals(new long[]{10, 0, -350, 0, -1}, readFields(in));
        InputStream payload = new ByteArrayInputStream(in.readNBytes((int) varLong(in)));
        assertEquals(-1, in.read());
        assertEquals("store", string(payload));
        // Skips the three one-byte varints 1, 2 and 3.
        payload.readNBytes(3);
        assertEquals(2000, varLong(payload));
        // 15 bytes per figure: KIND and OUTCOME with their one-byte lengths, plus two one-byte
        // varints.
        assertEquals(2000 * 15, payload.available());
    }

    @Test
    void jsonWriterFramesEachEventWithItsOwnPayloadSize() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The first event has an end time and one figure, the second neither, so the loop checks
        // both branches.
        JsonEventWriter.FACTORY.writeEvents(TOOL, List.of(event(1000, 1300L, 7, List.of(new OperationSummaryData.Figure("IMAGE_ENTRY", "STORED", 1, 5))), event(1400, null, 8, List.of())), out);

        // The output is gzip. Each event holds its type name (varint length, then one varint per
        // character), two shorts, the start time, a byte that is 1 when an end time follows, the
        // sequence, and a length-prefixed JSON payload.
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(out.toByteArray()));
        ObjectMapper mapper = new ObjectMapper();
        for (int i = 0; i < 2; i++) {
            StringBuilder type = new StringBuilder();
            for (long length = varLong(in); length > 0; length--) {
                type.append((char) varLong(in));
            }
            assertEquals("OPERATION_SUMMARY", type.toString());
            DataInputStream data = new DataInputStream(in);
            assertEquals(List.of((short) 1, (short) 0), List.of(data.readShort(), data.readShort()));
            assertEquals(i == 0 ? 1000 : 1400, varLong(in));
            // A byte of 1 means an end time follows; the second event must not have that marker.
            assertEquals(i == 0, in.read() == 1);
            if (i == 0) {
                assertEquals(1300, varLong(in));
            }
            assertEquals(7 + i, varLong(in));
            JsonNode payload = mapper.readTree(in.readNBytes((int) varLong(in)));
            assertEquals("store", payload.get("operation").asText());
            assertEquals(1 - i, payload.get("figures").size());
        }
        // The stream must end right after the second event's payload.
        assertEquals(-1, in.read());
    }

    /**
     * Builds an operation summary with the fixed values store, 1, 2 and 3; only the timing,
     * sequence and figures vary between calls.
     */
    private static Event<OperationSummaryData> event(long timestamp, Long endTimestamp, int sequence, List<OperationSummaryData.Figure> figures) {
        return new Event<>(OperationSummaryData.TYPE, timestamp, endTimestamp, sequence, new OperationSummaryData("store", 1, 2, 3, figures));
    }

    /**
     * Flags, then code, timestamp, end timestamp and sequence deltas, 0 where left out.
     */
    private static long[] readFields(InputStream in) throws IOException {
        // Bit i of flags tells whether field i+1 is present; absent fields stay 0.
        long flags = varLong(in);
        long[] fields = {flags, 0, 0, 0, 0};
        for (int i = 0; i < 4; i++) {
            if ((flags & 1 << i) != 0) {
                long value = varLong(in);
                // Zig-zag decoding: 3 gives -2, 4 gives 2, and 699 gives 349 ^ -1 = -350.
                fields[i + 1] = (value >>> 1) ^ -(value & 1);
            }
        }
        return fields;
    }

    private static void skipPayload(InputStream in) throws IOException {
        assertEquals(10, varLong(in), "\"store\", 1, 2, 3 and no figures");
        // Drops the 10 payload bytes: store with its length byte is 6, then three one-byte varints
        // and a zero figure count.
        in.readNBytes(10);
    }

    private static String string(InputStream in) throws IOException {
        // A UTF-8 string prefixed by its byte length as a varint.
        return new String(in.readNBytes((int) varLong(in)), StandardCharsets.UTF_8);
    }

    /**
     * Base-128 with the low seven bits first, and the high bit set on every byte except the last.
     * For example, bytes 0xAC 0x02 give 44 + (2 << 7) = 300.
     */
    private static long varLong(InputStream in) throws IOException {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.read();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    private static List<Path> jfrFiles(Path directory) throws IOException {
        try (Stream<Path> files = Files.list(directory)) {
            // Lists only the top level of the directory, not subdirectories.
            return files.filter(file -> file.toString().endsWith(".jfr")).toList();
        }
    }
}
