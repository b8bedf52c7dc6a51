/*
 * Drives ArtifactCacheClient end to end against a local HTTP server from StandInEdgeServer, which
 * keeps entries as files and checks a bearer access key. A first session with the right key stores
 * an archive, checks existence, restores a present and a missing key, and stores and looks up
 * small text entries. A second session with a wrong key is refused at check-in and must then fail
 * later calls at once. The helpers build a client, started statistics entries and a one-file
 * compressed tar archive.
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ForkJoinPool;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.linecorp.armeria.server.Server;
import com.torronix.develocity.artifactcache.cli.exception.TerminalArtifactCacheException;
import com.torronix.develocity.artifactcache.obfuscated.compression.Compressors;
import com.torronix.develocity.artifactcache.obfuscated.connect.DevelocityConnector;
import com.torronix.develocity.artifactcache.obfuscated.connect.ServerConnection;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementVerifier;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.server.DevelocityServer;
import com.torronix.develocity.artifactcache.obfuscated.stats.RestoreOperation;
import com.torronix.develocity.artifactcache.obfuscated.stats.StoreOperation;
import com.torronix.edge.standin.StandInEdgeServer;
import com.torronix.enterprise.cli.Console;
import com.torronix.enterprise.java.storage.StorageSize;

import picocli.CommandLine;

/**
 * ArtifactCacheClient against the stand-in Edge on a loopback port.
 */
class ArtifactCacheClientTest {

    private final ConsoleLogger logger = new ConsoleLogger(new Console(new PrintStream(new ByteArrayOutputStream()), new PrintStream(new ByteArrayOutputStream()), CommandLine.Help.Ansi.OFF), false);

    @TempDir
    Path dir;

    @Test
    void storesChecksAndRestoresArchivesAndImagesThenFailsFastOnceTheKeyIsRejected() throws Exception {
        // Port 0 takes any free port. The connector gives the same access key for every host and
        // connects straight to that server's URL.
        try (Server server = StandInEdgeServer.start(0, dir.resolve("blobs"), "secret")) {
            ServerConnection edge = new DevelocityConnector(host -> Optional.of("secret"), null, false)
                .connectDirect(DevelocityServer.parse("http://localhost:" + server.activeLocalPort()));
            Path archive = archiveOf("a.txt", "hello");
            try (ArtifactCacheClient client = client(edge, "secret")) {
                assertTrue(client.storeFile("k1", archive, Files.size(archive), startedStoreEntry("k1")).join());

                ArtifactCacheService.ExistenceResult existence = client.checkExistence(List.of("k1", "k2")).join();
                // Only k1 exists, so k2 is simply absent from the map. The maximum size comes from
                // the server's X-Max-Entry-Size-Bytes header, which reports 1L << 30 bytes.
                assertEquals(Map.of("k1", Files.size(archive)), existence.entries());
                assertEquals(Optional.of(StorageSize.ofBytes(1L << 30)), existence.maxSize());

                Path target = dir.resolve("target");
                assertTrue(client.restore("k1", target, startedRestoreEntry("k1"), "a", ForkJoinPool.commonPool()).join());
                assertEquals("hello", Files.readString(target.resolve("a.txt")));
                // A key with no stored entry yields false rather than an exception.
                assertFalse(client.restore("k2", target, startedRestoreEntry("k2"), "b", ForkJoinPool.commonPool()).join());

                assertTrue(client.storeContent("demo-1", "{\"v\":1}", startedStoreEntry("demo-1")).join());
                assertTrue(client.storeContent("demo-2", "{\"v\":2}", startedStoreEntry("demo-2")).join());
                // The server tries the prefixes in order. "missing" matches nothing, while "demo"
                // matches both entries. The newest by modification time, then by the larger file
                // name, is demo-2, so it is still picked when both timestamps are equal.
                assertEquals(Optional.of(new ArtifactCacheService.ResolvedEntry("demo-2", "{\"v\":2}")),
                    client.lookupLatest(List.of("missing", "demo"), startedRestoreEntry("image")).join());
                // When no prefix matches, the server's 404 becomes an empty result.
                assertEquals(Optional.empty(), client.lookupLatest(List.of("missing"), startedRestoreEntry("image")).join());
            }
            try (ArtifactCacheClient client = client(edge, "wrong")) {
                // The server answers 403 to the wrong key, and the client turns this into a
                // TerminalArtifactCacheException, which join wraps.
                CompletionException rejected = assertThrows(CompletionException.class, () -> client.checkIn().join());
                assertTrue(rejected.getCause() instanceof TerminalArtifactCacheException, rejected.toString());

                CompletableFuture<?> afterwards = client.checkExistence(List.of("k1"));
                // This is checked without join, because the future is already failed when it is
                // returned: the client keeps the refusal from check-in.
                assertTrue(afterwards.isCompletedExceptionally(), "fails at once, sending no request");
            }
        }
    }

    private ArtifactCacheClient client(ServerConnection edge, String key) {
        return new ArtifactCacheClient(edge, key, HttpMode.HTTP2_PRIOR_KNOWLEDGE, Duration.ofSeconds(10), new EntitlementVerifier(), logger);
    }

    private StoreOperation.StoreEntry startedStoreEntry(String key) {
        // Each entry comes from its own StoreOperation and is started before the client uses it.
        StoreOperation.StoreEntry entry = new StoreOperation(logger).startEntry(key);
        entry.start();
        return entry;
    }

    private RestoreOperation.RestoreEntry startedRestoreEntry(String key) {
        RestoreOperation.RestoreEntry entry = new RestoreOperation(logger).startEntry(key);
        entry.start();
        return entry;
    }

    private Path archiveOf(String name, String content) throws Exception {
        Path archive = dir.resolve("archive.tar.zst");
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // try-with-resources closes tar before output, so the tar trailer is written into the
        // compressing stream before that stream is finished.
        try (OutputStream output = Compressors.compress(Files.newOutputStream(archive), 3);
             TarArchiveOutputStream tar = new TarArchiveOutputStream(output)) {
            TarArchiveEntry entry = new TarArchiveEntry(name);
            // The size must be set before putArchiveEntry, because the tar header that records it
            // is written at that point.
            entry.setSize(bytes.length);
            tar.putArchiveEntry(entry);
            tar.write(bytes);
            tar.closeArchiveEntry();
        }
        return archive;
    }
}
