/*
 * Produces a ServerConnection for a Develocity server in one of two ways: it runs a connection
 * attempt and takes the edge that attempt reports, or it treats the configured server itself as
 * the edge. Both paths first require the shared AccessKeyRegistry to hold a key for the server's
 * host, so a missing key fails before any connection work. Failures are thrown as exceptions from
 * ConnectionExceptions rather than returned.
 */
package com.torronix.develocity.artifactcache.obfuscated.connect;

import com.torronix.develocity.artifactcache.cli.exception.ConnectionExceptions;
import com.torronix.develocity.artifactcache.obfuscated.server.ConnectionOptions;
import com.torronix.develocity.artifactcache.obfuscated.server.DevelocityServer;
import com.torronix.develocity.artifactcache.obfuscated.server.TrustMode;
import com.torronix.develocity.artifactcache.obfuscated.feedback.FeedbackReporter;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.connection.ConnectionAttempt;
import com.torronix.develocity.artifactcache.obfuscated.connection.ConnectionRequest;
import com.torronix.develocity.artifactcache.obfuscated.discovery.ConnectionEdge;
import com.torronix.develocity.artifactcache.obfuscated.discovery.ConnectionEdgeBuilder;
import com.torronix.develocity.artifactcache.obfuscated.discovery.ConnectionResult;
import com.torronix.develocity.artifactcache.obfuscated.accesskey.AccessKeyRegistry;

import java.util.Collections;
import java.util.List;

public class DevelocityConnector {

    private final AccessKeyRegistry accessKeyRegistry;
    private final FeedbackReporter feedbackReporter;
    /**
     * Passed negated as the third ConnectionOptions argument.
     */
    private final boolean allowUntrustedServer;

    public DevelocityConnector(
        AccessKeyRegistry accessKeyRegistry,
        FeedbackReporter feedbackReporter,
        boolean allowUntrustedServer
    ) {
        this.accessKeyRegistry = accessKeyRegistry;
        this.feedbackReporter = feedbackReporter;
        this.allowUntrustedServer = allowUntrustedServer;
    }

    /**
     * Runs a connection attempt against the given server. Returns {@link ServerConnection}
     * with the resulting edge.
     *
     * @throws RuntimeException when could not connect
     */
    public ServerConnection connect(DevelocityServer dvServer, ConsoleLogger consoleLogger) throws RuntimeException {
        verifyHost(dvServer.host());

        ConnectionResult connectionResult = runConnection(dvServer, consoleLogger);

        // A failure takes precedence: it is thrown even if the result also carries an edge.
        Throwable cause = connectionResult.failure();
        if (cause != null) {
            throw ConnectionExceptions.connectionFailed(dvServer, cause);
        }

        ConnectionEdge connectionEdge = connectionResult.edge();
        // A result without a failure can still lack an edge or hold one marked unavailable, and
        // both count as no usable edge.
        if (connectionEdge == null || connectionEdge.isUnavailable()) {
            throw ConnectionExceptions.noUsableEdge();
        }
        return fromEdge(connectionEdge);
    }

    /**
     * Uses the passed server as edge without running a connection attempt.
     * Returns {@link ServerConnection} with details of choice.
     */
    public ServerConnection connectDirect(DevelocityServer dvEdge) {
        verifyHost(dvEdge.host());

        // No connection attempt runs on this path, so the edge only records the configured URI
        // under a fixed id and name.
        ConnectionEdge hardcoded = ConnectionEdgeBuilder.builder()
            .id("direct")
            .name("Configured")
            .url(dvEdge.uri())
            .build();

        return new ServerConnection(hardcoded, dvEdge.endpoint());
    }

    private void verifyHost(String host) {
        // An empty lookup for the host aborts with missingAccessKey.
        if (accessKeyRegistry.find(host).isEmpty()) {
            throw ConnectionExceptions.missingAccessKey(host);
        }
    }

    private ConnectionResult runConnection(DevelocityServer dvServer, ConsoleLogger consoleLogger) {
        // A new attempt is created per call, so no attempt state carries over between connects.
        ConnectionAttempt connectionAttempt = new ConnectionAttempt(
            accessKeyRegistry,
            null,
            feedbackReporter
        );

        ConnectionOptions connectionOptions = new ConnectionOptions(
            dvServer,
            List.of(),
            !allowUntrustedServer,
            false,
            TrustMode.defaultMode(),
            null,
            null,
            true,
            Collections.emptyList()
        );

        // The progress message is printed before the attempt runs.
        consoleLogger.progressFormat("Connecting to Develocity at %s", dvServer.url());

        connectionAttempt.run(new ConnectionRequest(connectionOptions));
        // The result is read only after run has returned.
        return connectionAttempt.result();
    }

    private static ServerConnection fromEdge(ConnectionEdge connectionEdge) {
        // The endpoint comes from re-parsing the edge's URL, so the returned configuration points
        // at the edge rather than at the server originally passed in.
        return new ServerConnection(connectionEdge, DevelocityServer
            .parse(connectionEdge.url().toString())
            .endpoint()
        );
    }

}
