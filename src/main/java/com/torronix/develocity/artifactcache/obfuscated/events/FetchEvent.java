/*
 * JFR event for fetching one cache entry, adding its key, content length and a failure flag.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Label;
import jdk.jfr.Name;

@Name("com.torronix.artifactcache.FetchEvent")
@Label("Edge Fetch")
public class FetchEvent extends CommittableEvent {

    public String cacheKey;

    public long contentLength;

    public boolean failed;
}
