/*
 * Runs one discovery of Edge nodes and keeps the outcome to be read later. run looks up the host's
 * access key and builds a client factory from the options' trust mode, HTTP/1 preference and
 * optional proxy. It then fetches and parses the Edge list and lets choose pick one. run catches
 * every runtime failure on this path and stores it, so callers read result afterwards instead of
 * catching.
 */
package com.torronix.develocity.artifactcache.obfuscated.connection;

import java.net.InetSocketAddress;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.stream.IntStream;

import com.linecorp.armeria.client.ClientFactory;
import com.linecorp.armeria.client.ClientFactoryBuilder;
import com.linecorp.armeria.client.WebClient;
import com.linecorp.armeria.client.WebClientBuilder;
import com.linecorp.armeria.client.proxy.ProxyConfig;
import com.linecorp.armeria.common.AggregatedHttpResponse;
import com.torronix.develocity.artifactcache.cli.exception.ArtifactCacheException;
import com.torronix.develocity.artifactcache.cli.exception.ConnectionExceptions;
import com.torronix.develocity.artifactcache.obfuscated.accesskey.AccessKeyRegistry;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.discovery.ConnectionEdge;
import com.torronix.develocity.artifactcache.obfuscated.discovery.ConnectionResult;
import com.torronix.develocity.artifactcache.obfuscated.feedback.FeedbackReporter;
import com.torronix.develocity.artifactcache.obfuscated.remote.JsonMapper;
import com.torronix.develocity.artifactcache.obfuscated.server.ConnectionOptions;
import com.torronix.develocity.artifactcache.obfuscated.server.DevelocityServer;
import com.torronix.develocity.artifactcache.obfuscated.server.TrustMode;
import com.torronix.obfuscation.KeepRecord;

/**
 * Asks a server for its Edge nodes and picks the preferred available one. The server answers a
 * GET of {@value #EDGES_PATH} below its address, sent with the access key for its host as bearer
 * token, with {@link EdgeList} JSON. A failure, such as an unreachable server or a status other
 * than 200, comes back in the result.
 */
public class ConnectionAttempt {

    public static final String EDGES_PATH = "edges";

    private final AccessKeyRegistry accessKeyRegistry;
    private final FeedbackReporter feedbackReporter;
    /**
     * Until run completes, result holds an IllegalStateException as its failure, so reading it
     * early reports that the attempt has not run. Each run replaces it.
     */
    private ConnectionResult result = new ConnectionResult(null, new IllegalStateException("The connection attempt has not run"));

    public ConnectionAttempt(AccessKeyRegistry accessKeyRegistry, @Nullable Object unused, FeedbackReporter feedbackReporter) {
        this.accessKeyRegistry = accessKeyRegistry;
        this.feedbackReporter = feedbackReporter;
    }

    public void run(ConnectionRequest request) {
        ConnectionOptions options = request.options();
        try {
            // A null edge with a null failure means the server answered but listed no available
            // Edge, so callers must check both fields.
            @Nullable ConnectionEdge edge = choose(fetchEdges(options), options.preferredEdges());
            if (edge != null) {
                feedbackReporter.edgeSelected(edge);
            }
            result = new ConnectionResult(edge, null);
        } catch (CompletionException e) {
            // join wraps request failures in CompletionException; the cause is stored in its place
            // so the failure shows the underlying error.
            result = new ConnectionResult(null, e.getCause() == null ? e : e.getCause());
        } catch (RuntimeException e) {
            result = new ConnectionResult(null, e);
        }
    }

    public ConnectionResult result() {
        return result;
    }

    /**
     * The available Edge listed first in preferredEdges (by id or name), else the first available
     * one the server listed; null when none is available.
     */
    static @Nullable ConnectionEdge choose(List<ConnectionEdge> edges, List<String> preferredEdges) {
        // Each available edge is ranked by the index of the first preferred entry equal to its id
        // or name, and unmatched edges by Integer.MAX_VALUE. min keeps the first of equal ranks,
        // so the server's order breaks ties. Example: edges B and C with preferred ['c'] naming C
        // give C; with no preferences B wins.
        return edges.stream()
            .filter(edge -> !edge.isUnavailable())
            .min(Comparator.comparingInt(edge -> IntStream.range(0, preferredEdges.size())
                .filter(i -> preferredEdges.get(i).equals(edge.id()) || preferredEdges.get(i).equals(edge.name()))
                .findFirst()
                .orElse(Integer.MAX_VALUE)))
            .orElse(null);
    }

    private List<ConnectionEdge> fetchEdges(ConnectionOptions options) {
        DevelocityServer server = options.server();
        // Without a key for the host the attempt fails before any connection is made.
        String accessKey = accessKeyRegistry.find(server.host()).orElseThrow(() -> ConnectionExceptions.missingAccessKey(server.host()));
        // With certificate checks off, the ANY trust mode configures the factory; otherwise the
        // options' trust mode does.
        ClientFactoryBuilder factoryBuilder = (options.verifyCertificates() ? options.trustMode() : TrustMode.ANY)
            .configure(ClientFactory.builder())
            .preferHttp1(options.preferHttp1());
        // A proxy is used only when both host and port are set, and its address is created
        // unresolved, so no DNS lookup happens here.
        if (options.proxyHost() != null && options.proxyPort() != null) {
            factoryBuilder.proxyConfig(ProxyConfig.connect(InetSocketAddress.createUnresolved(options.proxyHost(), options.proxyPort())));
        }
        // The factory is closed when this block ends, so the response must be fully aggregated, as
        // join ensures, before returning.
        try (ClientFactory factory = factoryBuilder.build()) {
            WebClientBuilder client = WebClient.builder()
                .factory(factory)
                .addHeader("Authorization", "Bearer " + accessKey)
                .addHeaders(options.extraHeaders());
            if (options.followRedirects()) {
                client.followRedirects();
            }
            AggregatedHttpResponse response = client.build().get(server.endpoint().resolve(EDGES_PATH).toString()).aggregate().join();
            int status = response.status().code();
            // 401 and 403 get their own message so a rejected key is told apart from other
            // unexpected statuses.
            if (status == 401 || status == 403) {
                throw new ArtifactCacheException("The access key was rejected: " + response.status());
            }
            if (status != 200) {
                throw new ArtifactCacheException("Unexpected response when asking for Edge nodes: " + response.status());
            }
            // Only the edges list of the JSON object is kept; its order is the server's order that
            // choose falls back on.
            return JsonMapper.fromJson(response.contentUtf8(), EdgeList.class).edges();
        }
    }

    /**
     * The server's answer: its Edge nodes, most preferred first.
     */
    @KeepRecord
    record EdgeList(List<ConnectionEdge> edges) {
    }
}
