/*
 * JFR event recording the local cache directory, server and Edge URLs, untrusted-server flag and
 * metrics file of a run.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

@Name("com.torronix.artifactcache.ConnectionEvent")
@Label("Connection Options")
public class ConnectionEvent extends Event {

    public String localCacheDirectory;

    public String serverUrl;

    public String edgeUrl;

    public boolean allowUntrustedServer;

    public String cacheMetricsFile;
}
