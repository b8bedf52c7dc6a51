package com.torronix.develocity.artifactcache.obfuscated.cli;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

final class MavenSettingsParser {

    private MavenSettingsParser() {
    }

    static Optional<Path> parseLocalRepository(Path settingsXml, Map<String, String> env, Properties properties, ConsoleLogger logger) {
        throw new UnsupportedOperationException("issue 3");
    }
}
