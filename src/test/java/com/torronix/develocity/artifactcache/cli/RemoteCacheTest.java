/*
 * Runs store and restore against a StandInEdgeServer started once per class on a free loopback
 * port; the access key is read from DEVELOCITY_ACCESS_KEY. The first test shows that a matching
 * key gets through the connection and the edge lookup, and is then refused at check-in. The second
 * test covers each way the connection stops earlier. The server and its URL are static and set
 * before any test, while each test gets its own home.
 */
package com.torronix.develocity.artifactcache.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.linecorp.armeria.server.Server;
import com.torronix.edge.standin.StandInEdgeServer;

/**
 * The remote cache through the program, against the stand-in server on a loopback port.
 */
class RemoteCacheTest {

    /**
     * A host=key pair for localhost; the key is the one the server is started with below.
     */
    private static final Map<String, String> KEY = Map.of("DEVELOCITY_ACCESS_KEY", "localhost=secret");

    private static Server server;
    private static String url;

    @TempDir
    Path home;

    @BeforeAll
    static void startStandIn(@TempDir Path blobs) throws Exception {
        // Port 0 lets the system choose a free port, and activeLocalPort reads the port actually
        // bound, which becomes the URL. The blobs directory is a class-level temporary directory.
        server = StandInEdgeServer.start(0, blobs, "secret");
        url = "http://localhost:" + server.activeLocalPort();
    }

    @AfterAll
    static void stopStandIn() {
        server.close();
    }

    @Test
    void checkInRefusesTheStandInsToken() {
        // --dv-edge talks to the server as an edge directly, so the failure comes straight from
        // the token check, with exit code 1.
        CliTestSupport.Result direct = CliTestSupport.run(home, KEY, "store", "--dv-edge", url, "--image-name", "demo");
        assertEquals(1, direct.exitCode());
        assertTrue(direct.err().contains("Invalid token"), direct.err());

        // --dv-server first connects and looks up the edge node, which names itself as checked
        // below, and then fails at the same token check.
        CliTestSupport.Result found = CliTestSupport.run(home, KEY, "restore", "--dv-server", url, "--image-name", "demo");
        assertEquals(1, found.exitCode());
        assertTrue(found.out().contains("Connecting to Develocity at " + url), found.out());
        assertTrue(found.out().contains("Using Edge node 'Stand-in Edge' at " + url), found.out());
        assertTrue(found.err().contains("Invalid token"), found.err());
    }

    @Test
    void aMissingOrRejectedKeyOrNoServerStopsTheConnection() {
        Map<String, String> wrongKey = Map.of("DEVELOCITY_ACCESS_KEY", "localhost=wrong");
        assertOnlyError("Authentication token was rejected", wrongKey, "--dv-edge", url);
        // The same wrong key gives different messages by route: the edge route reports a rejected
        // token, while the server route wraps the 403 response.
        assertOnlyError("Could not connect to Develocity at " + url + ": The access key was rejected: 403 Forbidden", wrongKey, "--dv-server", url);
        // A key for a different host leaves nothing to find for localhost.
        assertOnlyError("No access key found for host 'localhost'", Map.of("DEVELOCITY_ACCESS_KEY", "elsewhere=secret"), "--dv-server", url);
        // Nothing listens on loopback port 1. Only the prefix is checked, because the text after
        // the colon comes from the connection failure itself.
        assertOnlyError("Could not connect to Develocity at http://localhost:1: ", KEY, "--dv-server", "http://localhost:1");
    }

    private void assertOnlyError(String expected, Map<String, String> env, String option, String address) {
        CliTestSupport.Result result = CliTestSupport.run(home, env, "store", option, address, "--image-name", "demo");
        assertEquals(1, result.exitCode());
        // startsWith rather than contains also requires the expected message to be the first thing
        // on err.
        assertTrue(result.err().startsWith(expected), result.err());
    }
}
