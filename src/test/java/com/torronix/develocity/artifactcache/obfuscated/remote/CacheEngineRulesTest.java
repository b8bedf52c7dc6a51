/*
 * Runs DefaultCacheService over a LocalCacheBackend in a temporary directory to check three engine
 * rules. They are: when a refreshable element type is due for refresh, how a version-1 image file
 * is read into the current manifest form, and what happens when content exceeds the size limit the
 * backend reports. Each test writes an image or content to disk and drives a restore, lookup or
 * store through a service whose clock is fixed at NOW. It then reads back the summary and the
 * image left in the cache directory. user.home points at a temporary folder around every test.
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.torronix.develocity.artifactcache.obfuscated.cli.CacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ImageNames;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentFiles;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoots;
import com.torronix.develocity.artifactcache.obfuscated.content.GradleContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.MavenContentType;
import com.torronix.develocity.artifactcache.obfuscated.finder.ContentFlags;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest.ElementEntries;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest.EntryLocation;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest.EntryMetadata;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest.ManifestMetadata;
import com.torronix.develocity.artifactcache.obfuscated.stats.RestoreOperation;
import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries.OperationSummary;
import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries.OperationSummary.OperationOutcome;
import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries.StoreSummary;
import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries.StoreSummary.StoreOutcome;
import com.torronix.enterprise.cli.Console;
import com.torronix.enterprise.java.storage.StorageSize;

import picocli.CommandLine;

/**
 * The engine's rules on images written here: refresh triggers, the version-1 image and the size
 * limit.
 */
class CacheEngineRulesTest {

    /**
     * This fixed instant feeds the service clock, so ages computed against the images are exact.
     * An inception of NOW minus 9 days is exactly 9 days old.
     */
    private static final Instant NOW = Instant.parse("2026-01-10T00:00:00Z");

    @TempDir
    Path tmp;

    private String jvmUserHome;
    private final ConsoleLogger logger = new ConsoleLogger(new Console(new PrintStream(OutputStream.nullOutputStream()), System.err, CommandLine.Help.Ansi.OFF), false);

    /**
     * Saves and replaces user.home so that anything the service resolves from the home directory
     * stays inside the temporary folder. resetUserHome restores it, because the property is global
     * to the JVM.
     */
    @BeforeEach
    void pointUserHomeAtTemp() {
        jvmUserHome = System.getProperty("user.home");
        System.setProperty("user.home", tmp.resolve("home").toString());
    }

    @AfterEach
    void resetUserHome() {
        System.setProperty("user.home", jvmUserHome);
    }

    /**
     * Each row gives the options and the option name expected in the refresh reason, or null for
     * no refresh. Both are judged against groups 9 days old, at generation 3, grown from 100 to
     * 150 bytes. A period of 8 days triggers but 9 does not, and a generation limit of 3 triggers
     * but 4 does not. A delta of 49 bytes triggers but 50 does not, and 49 percent triggers but 50
     * does not. The one-month period in the other rows never triggers.
     */
    static Stream<Arguments> refreshRules() {
        return Stream.of(
            Arguments.of(refresh(true, Period.ofMonths(1), null, null, null), "--refresh-now"),
            Arguments.of(refresh(false, Period.ofDays(8), null, null, null), "--refresh-every-period"),
            Arguments.of(refresh(false, Period.ofDays(9), null, null, null), null),
            Arguments.of(refresh(false, Period.ofMonths(1), 3, null, null), "--refresh-every-generation"),
            Arguments.of(refresh(false, Period.ofMonths(1), 4, null, null), null),
            Arguments.of(refresh(false, Period.ofMonths(1), null, StorageSize.ofBytes(49), null), "--refresh-on-size-limit-delta"),
            Arguments.of(refresh(false, Period.ofMonths(1), null, StorageSize.ofBytes(50), null), null),
            Arguments.of(refresh(false, Period.ofMonths(1), null, null, 49.0), "--refresh-on-size-limit-percent"),
            Arguments.of(refresh(false, Period.ofMonths(1), null, null, 50.0), null)
        );
    }

    /**
     * Both groups are at generation 3, started 9 days ago and grown from 100 to 150 bytes; only
     * file hashes can be refreshed.
     */
    @ParameterizedTest
    @MethodSource("refreshRules")
    void aRefreshableTypeDueForRefreshIsNeitherRestoredNorKept(OperationOptions options, String reason) throws IOException {
        EntryMetadata metadata = new EntryMetadata(NOW.minus(Period.ofDays(9)), 100, 150, 3);
        Map<ContentElementType, ElementEntries> groups = Map.of(
            GradleContentType.GRADLE_FILE_HASHES, new ElementEntries(metadata, List.of(new EntryLocation("k1", "caches/8.5/fileHashes"))),
            GradleContentType.GRADLE_MODULES_FILES, new ElementEntries(metadata, List.of(new EntryLocation("k2", "caches/modules-2/files-2.1/org")))
        );
        EnumMap<ContentRootType, Map<ContentElementType, ElementEntries>> entries = new EnumMap<>(Map.of(ContentRootType.GRADLE_USER_HOME, groups));
        // Only the per-type metadata is 9 days old; the manifest metadata is at NOW. The 8-day
        // period still triggers, so the rules read the age of each element type.
        writeImage(new CacheManifest(new ManifestMetadata(NOW, NOW, 3), entries).json());

        // Neither k1 nor k2 is in the cache, only the image, so every entry the restore tries ends
        // NOT_FOUND. A refreshed type is not tried at all and so counts zero.
        OperationSummary summary = restore(options);

        boolean refreshed = reason != null;
        assertEquals(refreshed ? 0 : 1, summary.countForElementType(GradleContentType.GRADLE_FILE_HASHES, OperationOutcome.NOT_FOUND));
        assertEquals(1, summary.countForElementType(GradleContentType.GRADLE_MODULES_FILES, OperationOutcome.NOT_FOUND));
        // The reason text starts with the type written as gradle-file-hashes and names the option
        // that triggered it.
        assertEquals(refreshed, summary.findRefreshReason().filter(text -> text.startsWith("gradle-file-hashes") && text.contains(reason)).isPresent(),
            summary.findRefreshReason().toString());
        // A fresh backend reads the image left in the cache after the restore. That image drops a
        // refreshed type and always keeps the modules files, which these rules never refresh.
        Map<ContentElementType, ElementEntries> kept = CacheManifest.fromFile(localCache().resolveImagePath(tmp.resolve("home")))
            .cacheEntries().get(ContentRootType.GRADLE_USER_HOME);
        assertEquals(refreshed, !kept.containsKey(GradleContentType.GRADLE_FILE_HASHES));
        assertTrue(kept.containsKey(GradleContentType.GRADLE_MODULES_FILES));
    }

    @Test
    void aVersionOneImageIsMigratedWithElementTypesAndUnknownSizes() throws IOException {
        writeImage("""
            {"version":1,"metadata":{"inceptionDate":"2025-12-01T00:00:00Z","creationDate":"2026-01-01T00:00:00Z","generation":4},
             "cacheEntries":{"GRADLE_USER_HOME":[{"key":"k1","path":"caches/8.5/fileHashes"},{"key":"k2","path":"wrapper/dists/gradle-8.5-bin/abc"}],
                             "MAVEN_REPOSITORY":[{"key":"k3","path":"org/a/1.0"}]},
             "hash":"h"}
            """);

        // lookup finds the image by the prefix "demo" from the name that writeImage gives the
        // file, and reading it yields the migrated manifest.
        CacheManifest image = service(localCache()).lookup(List.of("demo"), new RestoreOperation(logger)).orElseThrow().manifest();

        assertEquals(CacheManifest.CURRENT_VERSION, image.version());
        // The dates and the generation come from the file. The fourth value, Optional.of(1),
        // matches the version the image was read from.
        assertEquals(new ManifestMetadata(Instant.parse("2025-12-01T00:00:00Z"), Instant.parse("2026-01-01T00:00:00Z"), 4, Optional.of(1)), image.metadata());
        Map<ContentElementType, ElementEntries> gradle = image.cacheEntries().get(ContentRootType.GRADLE_USER_HOME);
        // The version-1 form carries no element types, so each is derived from the entry path.
        // caches/8.5/fileHashes becomes GRADLE_FILE_HASHES, the wrapper/dists path becomes
        // GRADLE_WRAPPER, and the Maven entry org/a/1.0 becomes MAVEN_DEPENDENCY.
        assertEquals(List.of(new EntryLocation("k1", "caches/8.5/fileHashes")), gradle.get(GradleContentType.GRADLE_FILE_HASHES).entries());
        assertEquals(List.of(new EntryLocation("k2", "wrapper/dists/gradle-8.5-bin/abc")), gradle.get(GradleContentType.GRADLE_WRAPPER).entries());
        // Each migrated group takes the image's inception date and generation. Both sizes are
        // UNKNOWN_SIZE, because the old form held none.
        assertEquals(new EntryMetadata(Instant.parse("2025-12-01T00:00:00Z"), CacheManifest.UNKNOWN_SIZE, CacheManifest.UNKNOWN_SIZE, 4),
            gradle.get(GradleContentType.GRADLE_WRAPPER).metadata());
        assertTrue(image.cacheEntries().get(ContentRootType.MAVEN_REPOSITORY).containsKey(MavenContentType.MAVEN_DEPENDENCY));
    }

    @Test
    void contentOverTheSizeLimitIsNotStoredNorListedInTheImage() throws IOException {
        Path gradle = tmp.resolve("gradle");
        Files.createDirectories(gradle.resolve("caches/modules-2/files-2.1/org"));
        Files.writeString(gradle.resolve("caches/modules-2/files-2.1/org/a.jar"), "jar");
        // Reports the stored entries unchanged but with a 10-byte maximum entry size, and the
        // store of the element holding the three-byte jar is expected to fail against it.
        LocalCacheBackend limited = new LocalCacheBackend(tmp.resolve("cache")) {
            @Override
            public CompletableFuture<ExistenceResult> checkExistence(List<String> keys) {
                return super.checkExistence(keys).thenApply(result -> new ExistenceResult(result.entries(), Optional.of(StorageSize.ofBytes(10))));
            }
        };

        StoreSummary summary = service(limited).startStore("demo", new ContentRoots(List.of(
            new ContentFiles(ContentRoot.gradleUserHome(gradle), GradleContentType.GRADLE_MODULES_FILES, Path.of("caches/modules-2/files-2.1/org")))));

        assertEquals(1, summary.countForElementType(GradleContentType.GRADLE_MODULES_FILES, StoreOutcome.FAILED));
        List<Path> files;
        try (Stream<Path> listed = Files.list(tmp.resolve("cache"))) {
            files = listed.toList();
        }
        // The image is still written, as the only file in the cache directory. With the failed
        // element left out, it lists no entries at all.
        assertEquals(1, files.size());
        assertTrue(CacheManifest.fromFile(files.get(0)).cacheEntries().isEmpty());
    }

    private static OperationOptions refresh(boolean now, Period period, Integer generation, StorageSize delta, Double percent) {
        return new OperationOptions(false, now, period, generation, delta, percent);
    }

    private OperationSummary restore(OperationOptions operationOptions) {
        Path target = tmp.resolve("target");
        // The Gradle user home root resolves to tmp/target, so restored content would land there;
        // no Maven root is given.
        OperationContext context = new OperationContext(ImageNames.of(List.of("demo"), null), Map.of(ContentRootType.GRADLE_USER_HOME, () -> Optional.of(target)));
        return service(localCache()).startOperation(List.of("demo"), context, operationOptions, new ContentFlags(true, true, false));
    }

    private LocalCacheBackend localCache() {
        return new LocalCacheBackend(tmp.resolve("cache"));
    }

    private DefaultCacheService service(ArtifactCacheService cache) {
        CacheOptions options = new CacheOptions();
        // Parsing no arguments leaves every option at its picocli default.
        new CommandLine(options).parseArgs();
        return new DefaultCacheService(options, cache, logger, Clock.fixed(NOW, ZoneOffset.UTC));
    }

    private void writeImage(String json) throws IOException {
        Files.createDirectories(tmp.resolve("cache"));
        // The file name starts with the image name demo, followed by a digit suffix, so lookups
        // for demo find it.
        Files.writeString(tmp.resolve("cache/demo-20260101000000000.json"), json);
    }
}
