/*
 * Builds ConnectionEdge values through setters that each return the same builder for chaining.
 * Unset id, name and url stay null, while available defaults to true. build checks nothing and may
 * be called again, each call taking the current field values.
 */
package com.torronix.develocity.artifactcache.obfuscated.discovery;

import java.net.URI;

public final class ConnectionEdgeBuilder {

    private String id;
    private String name;
    private URI url;
    private boolean available = true;

    private ConnectionEdgeBuilder() {
    }

    public static ConnectionEdgeBuilder builder() {
        return new ConnectionEdgeBuilder();
    }

    public ConnectionEdgeBuilder id(String id) {
        this.id = id;
        return this;
    }

    public ConnectionEdgeBuilder name(String name) {
        this.name = name;
        return this;
    }

    public ConnectionEdgeBuilder url(URI url) {
        this.url = url;
        return this;
    }

    public ConnectionEdgeBuilder available(boolean available) {
        this.available = available;
        return this;
    }

    public ConnectionEdge build() {
        return new ConnectionEdge(id, name, url, available);
    }
}
