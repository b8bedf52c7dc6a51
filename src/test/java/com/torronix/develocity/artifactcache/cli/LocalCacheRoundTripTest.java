/*
 * Drives the store and restore commands end to end against a local cache directory under a JUnit
 * temporary directory. Before each test, createHomes builds a fresh Gradle home and npm home. The
 * run helper appends the edge address, the cache directory, the image name demo and the autodetect
 * switch, so a call only has to name the command and the homes. restore puts a non-matching image
 * name ahead of the caller's targets, and cacheFiles lists the cache directory so a test can count
 * archives and manifests.
 */
package com.torronix.develocity.artifactcache.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest;

/**
 * Stores homes made here into a local cache directory with the program's store command, then
 * restores them with its restore command.
 */
class LocalCacheRoundTripTest {

    /**
     * Relative to a Gradle home. The file is created with mode rwxr-xr-x, so the restore can be
     * checked for keeping the executable bit.
     */
    private static final String WRAPPER_SCRIPT = "wrapper/dists/gradle-8.5-bin/abc/gradle-8.5/bin/gradle";
    /**
     * Relative to an npm home; one of the three elements the first store reports.
     */
    private static final String NPM_FILE = "_cacache/content-v2/sha512/aa/bb/cc";

    @TempDir
    Path tmp;

    /**
     * The commands get the relative path cache, and the tests expect it under tmp, which is the
     * user home of every run. It exists only after a store.
     */
    private Path cache;

    @BeforeEach
    void createHomes() throws IOException {
        cache = tmp.resolve("cache");
        // write returns the created file, so the mode can be set in the same statement. Setting
        // POSIX permissions throws on file systems that lack them.
        Files.setPosixFilePermissions(write(tmp.resolve("gradle").resolve(WRAPPER_SCRIPT), "#!/bin/sh"), PosixFilePermissions.fromString("rwxr-xr-x"));
        write(tmp.resolve("gradle/caches/modules-2/files-2.1/org/a/1.0/h1/a-1.0.jar"), "jar");
        write(tmp.resolve("npm").resolve(NPM_FILE), "tarball");
    }

    @Test
    void storedHomesAreRestoredWithTheirModesAndTheNextStoreIsTheNextGeneration() throws IOException {
        // Three files across two homes (wrapper script, jar, npm content) give 3 stored.
        CliTestSupport.Result first = run("store", "--gradle-home", "gradle", "--npm-home", "npm");
        assertEquals(0, first.exitCode(), first.err());
        assertTrue(first.out().contains("Artifact Cache: 3 stored"), first.out());
        // One .tar.zst archive per stored element and a single .json manifest for the image.
        assertEquals(3, cacheFiles(".tar.zst").size());
        assertEquals(1, cacheFiles(".json").size());

        // Restores into the fresh homes gradle2 and npm2, so the checks below prove the content
        // and mode came from the cache and not from the originals.
        CliTestSupport.Result restored = restore("--gradle-home", "gradle2", "--npm-home", "npm2");
        assertEquals(0, restored.exitCode(), restored.err());
        assertTrue(restored.out().contains("Restore summary for image 'demo'"), restored.out());
        assertEquals("#!/bin/sh", Files.readString(tmp.resolve("gradle2").resolve(WRAPPER_SCRIPT)));
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(tmp.resolve("gradle2").resolve(WRAPPER_SCRIPT))));
        assertEquals("tarball", Files.readString(tmp.resolve("npm2").resolve(NPM_FILE)));

        // Storing the unchanged homes again finds all three elements already cached and writes a
        // second manifest.
        CliTestSupport.Result second = run("store", "--gradle-home", "gradle", "--npm-home", "npm");
        assertTrue(second.out().contains("Artifact Cache: 3 existing"), second.out());
        // cacheFiles sorts by path, and the test takes the last .json in that order as the second
        // store's manifest, whose generation must be 2.
        List<Path> images = cacheFiles(".json");
        assertEquals(2, CacheManifest.fromFile(images.get(images.size() - 1)).metadata().generation());

        // A second restore into the same targets finds every element already present and skips all
        // three.
        CliTestSupport.Result again = restore("--gradle-home", "gradle2", "--npm-home", "npm2");
        assertTrue(again.out().contains("Artifact Cache: 3 skipped"), again.out());
    }

    @Test
    void dryRunWritesNothingAndAnUnknownNameFindsNoImage() {
        // Gradle home only: the wrapper script and the jar are the two elements the dry run
        // counts.
        run("store", "--gradle-home", "gradle");

        CliTestSupport.Result dryRun = restore("--gradle-home", "gradle2", "--dry-run");
        assertTrue(dryRun.out().contains("Restore dry run summary for image 'demo'"), dryRun.out());
        assertTrue(dryRun.out().contains("Artifact Cache: 2 restored"), dryRun.out());
        // A dry run reports what it would restore but must not create the target home.
        assertFalse(Files.exists(tmp.resolve("gradle2")));

        // Calls CliTestSupport directly to avoid run's fixed image name demo, so the only name
        // given is nothing and no manifest matches it.
        CliTestSupport.Result nothing = CliTestSupport.run(tmp, Map.of(), "restore", "--dv-edge", "http://localhost:1",
            "--local-cache-directory", "cache", "--image-name", "nothing");
        assertTrue(nothing.out().contains("No image found for [nothing (nothing)]"), nothing.out());
    }

    private CliTestSupport.Result run(String... args) {
        // The shared options go after the caller's arguments. Autodetection is off for all three
        // tools, so only homes named on the command line are used.
        List<String> all = Stream.concat(Stream.of(args), Stream.of("--dv-edge", "http://localhost:1", "--local-cache-directory", "cache",
            "--image-name", "demo", "--no-autodetect", "GRADLE,MAVEN,NPM")).toList();
        return CliTestSupport.run(tmp, Map.of(), all.toArray(String[]::new));
    }

    private CliTestSupport.Result restore(String... targets) {
        // Puts image name missing before the caller's targets, and run then appends demo. Restore
        // therefore gets two names, and the tests expect the summary to report demo.
        return run(Stream.concat(Stream.of("restore", "--image-name", "missing"), Stream.of(targets)).toArray(String[]::new));
    }

    private List<Path> cacheFiles(String suffix) throws IOException {
        try (Stream<Path> files = Files.list(cache)) {
            // Sorted, so positional indexing does not depend on the file system's listing order.
            return files.filter(file -> file.toString().endsWith(suffix)).sorted().toList();
        }
    }

    private static Path write(Path file, String content) throws IOException {
        // Creates any missing parent directories first, and returns the path so callers can chain.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }
}
