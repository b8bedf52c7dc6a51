/*
 * Tests MavenSettingsParser.parseLocalRepository on settings.xml files written to a temporary
 * directory, with the environment fixed to ROOT=ci and properties chosen per test. Messages go
 * through a ConsoleLogger whose two console streams share one buffer, so a test can search the
 * text whichever stream was used.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.enterprise.cli.Console;

import picocli.CommandLine;

class MavenSettingsParserTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ConsoleLogger logger = new ConsoleLogger(new Console(new PrintStream(out), new PrintStream(out), CommandLine.Help.Ansi.OFF), false);

    @TempDir
    Path dir;

    @Test
    void localRepositoryExpandsPropertiesAndEnvironment() throws IOException {
        Properties properties = new Properties();
        properties.setProperty("user.home", "/home/u");

        // The whitespace and newlines around the value are trimmed. ${user.home} comes from the
        // properties and ${env.ROOT} from the environment, while the unknown ${env.UNSET} stays
        // literal: /home/u, then ci, then repo.
        assertEquals(Optional.of(Path.of("/home/u/ci/repo/${env.UNSET}")), parse(
            "<settings xmlns=\"http://maven.apache.org/SETTINGS/1.0.0\">\n  <localRepository>\n    ${user.home}/${env.ROOT}/repo/${env.UNSET}\n  </localRepository>\n</settings>",
            properties));
    }

    @Test
    void missingBlankOrUnreadableLocalRepositoryGivesEmpty() throws IOException {
        // No localRepository element at all.
        assertEquals(Optional.empty(), parse("<settings><offline>true</offline></settings>", new Properties()));
        // A blank value counts as absent.
        assertEquals(Optional.empty(), parse("<settings><localRepository> </localRepository></settings>", new Properties()));
        // Truncated XML fails to parse; the parser logs a message and returns empty instead of
        // throwing.
        assertEquals(Optional.empty(), parse("<settings><localRepository>", new Properties()));
        assertTrue(out.toString().contains("Could not read the Maven settings file"), out.toString());
    }

    private Optional<Path> parse(String xml, Properties properties) throws IOException {
        // Each call overwrites the same settings.xml, so consecutive calls in one test do not
        // interfere.
        Path settings = Files.writeString(dir.resolve("settings.xml"), xml);
        return MavenSettingsParser.parseLocalRepository(settings, Map.of("ROOT", "ci"), properties, logger);
    }
}
