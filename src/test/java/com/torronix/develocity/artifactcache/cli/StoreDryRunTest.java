/*
 * Runs store --dry-run over hand-built Gradle, Maven and npm homes, and checks the per-type
 * element counts and byte sizes in the output. The first test names every home explicitly and adds
 * files that must not be counted. The second relies on autodetection through GRADLE_USER_HOME and
 * a settings.xml under the temporary user home, with npm detection switched off.
 */
package com.torronix.develocity.artifactcache.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreDryRunTest {

    @TempDir
    Path home;

    @Test
    void dryRunCountsAndSizesContentPerTypeLeavingOutSnapshotsAndClutter() throws IOException {
        Path gradle = home.resolve("g");
        // Four bytes: the only Gradle module file that counts.
        write(gradle.resolve("caches/modules-2/files-2.1/org/lib/1.0/h1/lib-1.0.jar"), "1234");
        // The .DS_Store next to the jar is not counted, so modules still report 1 element, 4 B.
        write(gradle.resolve("caches/modules-2/files-2.1/org/lib/1.0/h1/.DS_Store"), "clutter");
        // A SNAPSHOT version is left out.
        write(gradle.resolve("caches/modules-2/files-2.1/org/lib/2.0-SNAPSHOT/h2/lib.jar"), "snapshot");
        write(gradle.resolve("wrapper/dists/gradle-8.5-bin/h3/gradle-8.5-bin.zip"), "12345");
        // The .lck file beside the wrapper zip is not counted.
        write(gradle.resolve("wrapper/dists/gradle-8.5-bin/h3/gradle-8.5-bin.zip.lck"), "lock");
        Path m2 = home.resolve("m");
        write(m2.resolve("repository/org/a/1.0/a-1.0.pom"), "12");
        // _remote.repositories is left out, and so is the SNAPSHOT below.
        write(m2.resolve("repository/org/a/1.0/_remote.repositories"), "remote");
        write(m2.resolve("repository/org/a/2.0-SNAPSHOT/a-2.0-SNAPSHOT.pom"), "snapshot");
        Path npm = home.resolve("n");
        write(npm.resolve("_cacache/content-v2/sha512/ab/cd/ef01"), "123");

        CliTestSupport.Result result = CliTestSupport.run(home, Map.of(), "store", "--dry-run", "--image-name", "demo",
            "--dv-edge", "http://localhost:1", "--gradle-home", gradle.toString(), "--maven-home", m2.toString(), "--npm-home", npm.toString());

        assertEquals(0, result.exitCode(), result.err());
        assertTrue(result.out().contains("gradle-modules-files: 1 elements, 4 B"), result.out());
        assertTrue(result.out().contains("gradle-wrapper: 1 elements, 5 B"), result.out());
        assertTrue(result.out().contains("maven-dependency: 1 elements, 2 B"), result.out());
        assertTrue(result.out().contains("npm-content-v2: 1 elements, 3 B"), result.out());
        // Totals over the four types: 4 + 5 + 2 + 3 = 14 B in 4 elements.
        assertTrue(result.out().contains("Dry run: 4 content elements, 14 B would be stored"), result.out());
    }

    @Test
    void dryRunFindsAutodetectedHomesAndTheRepositoryOfSettingsXml() throws IOException {
        // Found through GRADLE_USER_HOME passed below, not through an option; the four-byte java
        // file makes one jdks element.
        write(home.resolve("gradle/jdks/jdk-17/bin/java"), "java");
        // ${user.home} resolves to the temporary home because the run sets user.home to it, so the
        // repository is home/repo.
        write(home.resolve(".m2/settings.xml"), "<settings><localRepository>${user.home}/repo</localRepository></settings>");
        write(home.resolve("repo/org/a/1.0/a-1.0.pom"), "pom");
        // An npm cache in its default location, which --no-autodetect npm (given in lower case)
        // must ignore, so no npm text appears.
        write(home.resolve(".npm/_cacache/index-v5/ab/cd"), "index");

        CliTestSupport.Result result = CliTestSupport.run(home, Map.of("GRADLE_USER_HOME", home.resolve("gradle").toString()),
            "store", "--dry-run", "--image-name", "demo", "--dv-edge", "http://localhost:1", "--no-autodetect", "npm");

        assertEquals(0, result.exitCode(), result.err());
        assertTrue(result.out().contains("gradle-jdks: 1 elements, 4 B"), result.out());
        assertTrue(result.out().contains("Found Maven repository via settings.xml: " + home.resolve("repo")), result.out());
        assertTrue(result.out().contains("maven-dependency: 1 elements, 3 B"), result.out());
        assertFalse(result.out().contains("npm"), result.out());
    }

    private static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
