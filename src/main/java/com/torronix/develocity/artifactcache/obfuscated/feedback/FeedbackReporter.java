/*
 * Prints connection progress through the console logger: edgeSelected writes one progress line
 * naming the chosen Edge node and its URL.
 */
package com.torronix.develocity.artifactcache.obfuscated.feedback;

import com.torronix.develocity.artifactcache.obfuscated.discovery.ConnectionEdge;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

/**
 * Reports the progress of a connection attempt.
 */
public class FeedbackReporter {

    private final ConsoleLogger consoleLogger;

    public FeedbackReporter(ConsoleLogger consoleLogger) {
        this.consoleLogger = consoleLogger;
    }

    public void edgeSelected(ConnectionEdge edge) {
        consoleLogger.progressFormat("Using Edge node '%s' at %s", edge.name(), edge.url());
    }
}
