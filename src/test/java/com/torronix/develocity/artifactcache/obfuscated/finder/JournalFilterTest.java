/*
 * Checks that the Gradle and Maven finders keep only the content a usage journal names, together
 * with content tied to what it names. journal writes the file each finder reads. Each test then
 * runs a finder over the temporary home and compares either the sorted relative paths of the found
 * elements or, for a filtered element, the files its filter lets through.
 */
package com.torronix.develocity.artifactcache.obfuscated.finder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.hash.Hashing;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentFiles;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.enterprise.cli.Console;

import picocli.CommandLine;

class JournalFilterTest {

    /**
     * Both console streams go to buffers that are never read, so log output is dropped.
     */
    private final ConsoleLogger logger = new ConsoleLogger(
        new Console(new PrintStream(new ByteArrayOutputStream()), new PrintStream(new ByteArrayOutputStream()), CommandLine.Help.Ansi.OFF), false);

    @TempDir
    Path home;

    @Test
    void gradleKeepsJournaledContentAndTheContentOfItsVersions() throws IOException {
        Path used = write("caches/8.5/kotlin-dsl/accessors/used/classes.jar");
        write("caches/8.6/kotlin-dsl/accessors/unused/classes.jar");
        write("caches/8.5/fileHashes/fileHashes.bin");
        write("caches/8.6/fileHashes/fileHashes.bin");
        write("wrapper/dists/gradle-8.5-bin/h/gradle-8.5-bin.zip");
        write("wrapper/dists/gradle-8.6-bin/h/gradle-8.6-bin.zip");
        Path usedModule = write("caches/modules-2/files-2.1/org/lib/1.0/h/lib-1.0.jar");
        write("caches/modules-2/files-2.1/org/lib/0.9/h/lib-0.9.jar");
        // Only the 8.5 accessors and the 1.0 library jar are journaled. The 8.5 file hashes and
        // the 8.5 wrapper are expected as well, as content of the Gradle version the journaled
        // accessors belong to. Everything under 8.6, and the 0.9 library, is dropped.
        journal(home, used, usedModule);

        List<ContentFiles> elements = GradleUserHomeFinder.create(home, new ContentFlags(true, true, true), null, logger).find().roots();

        assertEquals(List.of("caches/8.5/fileHashes", "caches/8.5/kotlin-dsl/accessors/used", "caches/modules-2/files-2.1/org/lib/1.0",
            "wrapper/dists/gradle-8.5-bin"), relativePaths(elements));
    }

    @Test
    void mavenKeepsDirectoriesOfJournaledFilesOfAnyKind() throws IOException {
        Path m2 = home.resolve("m2");
        Path usedJar = write("m2/repository/org/a/1.0/a-1.0.jar");
        write("m2/repository/org/a/1.1/a-1.1.pom");
        // The journal sits under the Maven home m2, while the repository is m2/repository. The
        // journaled jar keeps its whole version directory, and the 1.1 directory, which holds only
        // an unjournaled pom, is dropped.
        journal(m2, usedJar);

        List<ContentFiles> elements = new MavenContentFinder(m2, m2.resolve("repository"), logger).find().roots();

        assertEquals(List.of("org/a/1.0"), relativePaths(elements));
    }

    @Test
    void gradleArchiveFilterKeepsOnlyJournaledFilesOfJars() throws IOException {
        Path used = write("caches/jars-9/h/used.jar");
        write("caches/jars-9/h/unused.jar");
        journal(home, used);

        // The mask selects GRADLE_JARS only.
        ContentFiles jars = GradleUserHomeFinder.create(home, new ContentFlags(true, true, true), "0b1_0000_0000", logger).find().roots().get(0);

        // The jars element itself is kept, but its filter passes only the journaled used.jar among
        // the files listed in it.
        assertEquals(List.of(used), jars.listPaths().stream().filter(Files::isRegularFile).filter(jars.filter()).toList());
    }

    private Path write(String file) throws IOException {
        Path path = home.resolve(file);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, file);
    }

    /**
     * Writes each path as one big-endian long into journal-1.bin under
     * .develocity/artifact-cache/file-journal-1 of the given directory. The long is the 64-bit
     * FarmHash fingerprint of the full path string in UTF-8. The paths here are absolute, so the
     * finders must match files by this same hash of their absolute path.
     */
    private static void journal(Path directory, Path... journaled) throws IOException {
        Path journal = Files.createDirectories(directory.resolve(".develocity/artifact-cache/file-journal-1")).resolve("journal-1.bin");
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(journal))) {
            for (Path path : journaled) {
                out.writeLong(Hashing.farmHashFingerprint64().hashString(path.toString(), StandardCharsets.UTF_8).asLong());
            }
        }
    }

    private static List<String> relativePaths(List<ContentFiles> elements) {
        return elements.stream().map(element -> element.relativePath().toString()).sorted().toList();
    }
}
