package com.torronix.develocity.artifactcache.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torronix.develocity.artifactcache.obfuscated.cli.CacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheEntryKind;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentFiles;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoots;
import com.torronix.develocity.artifactcache.obfuscated.content.GradleContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.NpmContentType;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest;
import com.torronix.develocity.artifactcache.obfuscated.remote.CacheBackend;
import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries.StoreSummary;
import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries.StoreSummary.StoreOutcome;
import com.torronix.enterprise.cli.Console;

import picocli.CommandLine;

/**
 * Stores homes made here through the local cache backend, then restores them with the program's
 * restore command. The engine keeps its image in the JVM's user home, pointed at a temp directory.
 */
class LocalCacheRoundTripTest {

    private static final String WRAPPER_SCRIPT = "wrapper/dists/gradle-8.5-bin/abc/gradle-8.5/bin/gradle";
    private static final String NPM_FILE = "_cacache/content-v2/sha512/aa/bb";

    @TempDir
    Path tmp;

    private String jvmUserHome;
    private Path cache;
    private ContentRoots roots;

    @BeforeEach
    void createHomes() throws IOException {
        jvmUserHome = System.getProperty("user.home");
        System.setProperty("user.home", tmp.resolve("home").toString());
        cache = tmp.resolve("cache");
        Path gradle = tmp.resolve("gradle");
        Path npm = tmp.resolve("npm");
        Files.setPosixFilePermissions(write(gradle.resolve(WRAPPER_SCRIPT), "#!/bin/sh"), PosixFilePermissions.fromString("rwxr-xr-x"));
        write(gradle.resolve("caches/modules-2/files-2.1/org/a/1.0/h1/a-1.0.jar"), "jar");
        write(npm.resolve(NPM_FILE), "tarball");
        roots = new ContentRoots(List.of(
            new ContentFiles(ContentRoot.gradleUserHome(gradle), GradleContentType.GRADLE_WRAPPER, Path.of("wrapper/dists/gradle-8.5-bin/abc")),
            new ContentFiles(ContentRoot.gradleUserHome(gradle), GradleContentType.GRADLE_MODULES_FILES, Path.of("caches/modules-2/files-2.1/org/a/1.0/h1")),
            new ContentFiles(ContentRoot.npmHome(npm), NpmContentType.NPM_CONTENT_V2, Path.of("_cacache/content-v2/sha512/aa"))
        ));
    }

    @AfterEach
    void resetUserHome() {
        System.setProperty("user.home", jvmUserHome);
    }

    @Test
    void storedHomesAreRestoredWithTheirModesAndAStoreAfterARestoreIsTheNextGeneration() throws IOException {
        StoreSummary first = store();
        assertEquals(3, first.countForKind(CacheEntryKind.ARTIFACT_CACHE_ENTRY, StoreOutcome.STORED));
        assertEquals(1, first.countForKind(CacheEntryKind.IMAGE_ENTRY, StoreOutcome.STORED));
        assertEquals(3, cacheFiles(".tar.zst").size());
        assertEquals(1, cacheFiles(".json").size());

        Path gradle2 = tmp.resolve("gradle2");
        Path npm2 = tmp.resolve("npm2");
        CliTestSupport.Result restored = restore("--gradle-home", gradle2.toString(), "--npm-home", npm2.toString());
        assertEquals(0, restored.exitCode(), restored.err());
        assertTrue(restored.out().contains("Restore summary for image 'demo'"), restored.out());
        assertEquals("#!/bin/sh", Files.readString(gradle2.resolve(WRAPPER_SCRIPT)));
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(gradle2.resolve(WRAPPER_SCRIPT))));
        assertEquals("tarball", Files.readString(npm2.resolve(NPM_FILE)));

        StoreSummary second = store();
        assertEquals(3, second.countForKind(CacheEntryKind.ARTIFACT_CACHE_ENTRY, StoreOutcome.EXISTING));
        assertEquals(0, second.countForKind(CacheEntryKind.ARTIFACT_CACHE_ENTRY, StoreOutcome.STORED));
        List<Path> images = cacheFiles(".json");
        assertEquals(2, CacheManifest.fromFile(images.get(images.size() - 1)).metadata().generation());

        CliTestSupport.Result again = restore("--gradle-home", gradle2.toString(), "--npm-home", npm2.toString());
        assertTrue(again.out().contains("Artifact Cache: 3 skipped"), again.out());
    }

    @Test
    void dryRunWritesNothingAndAnUnknownNameFindsNoImage() {
        store();
        Path gradle2 = tmp.resolve("gradle2");

        CliTestSupport.Result dryRun = restore("--gradle-home", gradle2.toString(), "--dry-run");
        assertTrue(dryRun.out().contains("Restore dry run summary for image 'demo'"), dryRun.out());
        assertTrue(dryRun.out().contains("Artifact Cache: 2 restored"), dryRun.out());
        assertFalse(Files.exists(gradle2));

        CliTestSupport.Result nothing = CliTestSupport.run(tmp, Map.of(), "restore", "--dv-edge", "http://localhost:1",
            "--local-cache-directory", cache.toString(), "--image-name", "nothing");
        assertTrue(nothing.out().contains("No image found for [nothing (nothing)]"), nothing.out());
    }

    private StoreSummary store() {
        ConsoleLogger logger = new ConsoleLogger(new Console(new PrintStream(OutputStream.nullOutputStream()), System.err, CommandLine.Help.Ansi.OFF), false);
        CacheOptions options = new CacheOptions();
        new CommandLine(options).parseArgs();
        try (CacheBackend backend = CacheBackend.local(cache, options, logger, Clock.systemUTC())) {
            return backend.startStore("demo", roots);
        }
    }

    private CliTestSupport.Result restore(String... targets) {
        List<String> args = Stream.concat(Stream.of("restore", "--dv-edge", "http://localhost:1", "--local-cache-directory", cache.toString(),
            "--image-name", "missing", "--image-name", "demo", "--no-autodetect", "GRADLE,MAVEN,NPM"), Stream.of(targets)).toList();
        return CliTestSupport.run(tmp, Map.of(), args.toArray(String[]::new));
    }

    private List<Path> cacheFiles(String suffix) throws IOException {
        try (Stream<Path> files = Files.list(cache)) {
            return files.filter(file -> file.toString().endsWith(suffix)).sorted().toList();
        }
    }

    private static Path write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }
}
