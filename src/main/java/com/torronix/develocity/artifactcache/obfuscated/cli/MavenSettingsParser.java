/*
 * Finds the first localRepository element anywhere in a settings document, in document order, and
 * expands placeholders in its text. Reading and parsing failures of any kind become a warning and
 * an empty result rather than an exception.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

/**
 * Reads the local repository location from a Maven settings.xml.
 */
final class MavenSettingsParser {

    /**
     * Group 1 marks the env. prefix and group 2 is the name up to the first closing brace, so
     * '${env.HOME}' looks up HOME in the environment.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(env\\.)?([^}]+)}");

    private MavenSettingsParser() {
    }

    /**
     * The trimmed localRepository with "${env.NAME}" taken from the environment and any other
     * "${name}", such as "${user.home}", from the properties; a placeholder without a value stays
     * as written. Empty when the element is missing or blank, or when the file cannot be read, which
     * is warned about.
     */
    static Optional<Path> parseLocalRepository(Path settingsXml, Map<String, String> env, Properties properties, ConsoleLogger logger) {
        String localRepository;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Reports errors through the exception only, not on standard error as well.
            builder.setErrorHandler(new DefaultHandler());
            NodeList elements = builder.parse(settingsXml.toFile())
                .getDocumentElement()
                .getElementsByTagName("localRepository");
            localRepository = elements.getLength() == 0 ? "" : elements.item(0).getTextContent().trim();
        } catch (Exception e) {
            logger.warnFormat("Could not read the Maven settings file %s: %s", settingsXml, e.getMessage());
            return Optional.empty();
        }
        if (localRepository.isEmpty()) {
            return Optional.empty();
        }
        Matcher placeholder = PLACEHOLDER.matcher(localRepository);
        // Expansion is a single pass, so a substituted value that contains '${...}' is not
        // expanded again. Example: '${user.home}/.m2/repo' with user.home=/home/u gives
        // /home/u/.m2/repo.
        return Optional.of(Path.of(placeholder.replaceAll(match -> {
            String value = match.group(1) != null ? env.get(match.group(2)) : properties.getProperty(match.group(2));
            // quoteReplacement keeps backslashes and dollar signs in a value, such as a Windows
            // path, from being read as replacement syntax.
            return Matcher.quoteReplacement(value != null ? value : match.group());
        })));
    }
}
