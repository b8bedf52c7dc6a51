/*
 * Exercises how access keys are read from a value string, system properties and configuration
 * directories, and how combine merges the sources into one AccessKeyRegistry looked up by host.
 */
package com.torronix.develocity.artifactcache.obfuscated.accesskey;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccessKeyResolverTest {

    @TempDir
    Path dir;

    @Test
    void parsesHostKeyPairsIgnoringCaseSpacesAndMalformedEntries() {
        // Entries are split on ';' and trimmed, and hosts match regardless of case. A key keeps
        // everything after the first '='. Entries without '=' or with an empty key are dropped.
        AccessKeyRegistry registry = AccessKeyResolver.fromValue(" One.example=k1 ; two=k=2;;junk;three= ").toRegistry();

        assertEquals(Optional.of("k1"), registry.find("one.EXAMPLE"));
        assertEquals(Optional.of("k=2"), registry.find("two"));
        assertEquals(Optional.empty(), registry.find("three"));
        assertEquals(Optional.empty(), registry.find("junk"));
        // A null value gives an empty registry rather than an error.
        assertEquals(Optional.empty(), AccessKeyResolver.fromValue(null).toRegistry().find("one.example"));
    }

    @Test
    void firstSourceThatKnowsTheHostWins() throws Exception {
        Path first = Files.createDirectories(dir.resolve("first"));
        // keys.properties holds host = key lines; its env entry loses to the earlier value source.
        Files.writeString(first.resolve("keys.properties"), "env=file\nfile = fromFile\n");
        // List order is priority. A directory with no keys file contributes nothing and does not
        // fail the combine.
        List<AccessKeyResolver> sources = List.of(
            AccessKeyResolver.fromSystemProperties(),
            AccessKeyResolver.fromValue("sys=env;env=fromEnv"),
            AccessKeyResolver.fromConfigDir(first.toFile()),
            AccessKeyResolver.fromConfigDir(dir.resolve("missing").toFile()));
        // The property is set after the sources were built, so fromSystemProperties reads it when
        // the registry is made. It then beats the value source's sys entry.
        System.setProperty("develocity.accessKey", "sys=fromSystem");
        try {
            AccessKeyRegistry registry = AccessKeyResolver.combine(sources).toRegistry();

            assertEquals(Optional.of("fromSystem"), registry.find("sys"));
            assertEquals(Optional.of("fromEnv"), registry.find("env"));
            assertEquals(Optional.of("fromFile"), registry.find("file"));
            assertEquals(Optional.empty(), registry.find("other"));
        } finally {
            // Cleared so later tests in the same JVM do not see the key.
            System.clearProperty("develocity.accessKey");
        }
    }
}
