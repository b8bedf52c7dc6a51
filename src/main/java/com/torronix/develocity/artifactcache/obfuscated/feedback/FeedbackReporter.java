package com.torronix.develocity.artifactcache.obfuscated.feedback;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

/**
 * Reports the progress of a connection attempt.
 */
public class FeedbackReporter {

    private final ConsoleLogger consoleLogger;

    public FeedbackReporter(ConsoleLogger consoleLogger) {
        this.consoleLogger = consoleLogger;
    }
}
