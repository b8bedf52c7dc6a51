/*
 * Pairs the chosen edge with the artifact cache endpoint taken from the edge's URL or from the
 * configured server.
 */
package com.torronix.develocity.artifactcache.obfuscated.connect;

import com.torronix.develocity.artifactcache.obfuscated.server.ArtifactCacheEndpoint;
import com.torronix.develocity.artifactcache.obfuscated.discovery.ConnectionEdge;

public record ServerConnection(ConnectionEdge node, ArtifactCacheEndpoint configuration) {
}
