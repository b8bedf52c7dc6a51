package com.torronix.develocity.artifactcache.obfuscated.connection;

import com.torronix.develocity.artifactcache.obfuscated.accesskey.AccessKeyRegistry;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.discovery.ConnectionResult;
import com.torronix.develocity.artifactcache.obfuscated.feedback.FeedbackReporter;

/**
 * Asks a server for its Edge nodes and picks the preferred available one.
 */
public class ConnectionAttempt {

    private final AccessKeyRegistry accessKeyRegistry;
    private final FeedbackReporter feedbackReporter;

    public ConnectionAttempt(AccessKeyRegistry accessKeyRegistry, @Nullable Object unused, FeedbackReporter feedbackReporter) {
        this.accessKeyRegistry = accessKeyRegistry;
        this.feedbackReporter = feedbackReporter;
    }

    public void run(ConnectionRequest request) {
        throw new UnsupportedOperationException("issue 5");
    }

    public ConnectionResult result() {
        throw new UnsupportedOperationException("issue 5");
    }
}
