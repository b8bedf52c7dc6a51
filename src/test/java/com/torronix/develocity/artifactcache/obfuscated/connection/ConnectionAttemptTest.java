/*
 * Checks how ConnectionAttempt.choose picks an Edge from a listed set. The earliest preference
 * that names an available edge, by id or by display name, wins. Otherwise the first available edge
 * in list order is chosen, or null when no edge is available.
 */
package com.torronix.develocity.artifactcache.obfuscated.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.torronix.develocity.artifactcache.obfuscated.discovery.ConnectionEdge;

class ConnectionAttemptTest {

    private static final ConnectionEdge DOWN = new ConnectionEdge("down", "down", URI.create("http://down"), false);
    private static final ConnectionEdge FIRST = new ConnectionEdge("first", "first", URI.create("http://first"), true);
    private static final ConnectionEdge SECOND = new ConnectionEdge("second-id", "Second name", URI.create("http://second"), true);

    @Test
    void choosesThePreferredAvailableEdgeElseTheFirstAvailable() {
        List<ConnectionEdge> edges = List.of(DOWN, FIRST, SECOND);

        assertEquals(FIRST, ConnectionAttempt.choose(edges, List.of()));
        // SECOND wins although FIRST comes first in the edge list, because preferences are tried
        // in their own order and "second-id" precedes "first".
        assertEquals(SECOND, ConnectionAttempt.choose(edges, List.of("unknown", "second-id", "first")));
        assertEquals(SECOND, ConnectionAttempt.choose(edges, List.of("Second name")));
        // A preference that names only an unavailable edge counts as no match, so the fallback
        // applies.
        assertEquals(FIRST, ConnectionAttempt.choose(edges, List.of("down")));
        assertNull(ConnectionAttempt.choose(List.of(DOWN), List.of()));
    }
}
