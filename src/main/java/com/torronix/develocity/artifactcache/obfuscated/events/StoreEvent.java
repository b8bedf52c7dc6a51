/*
 * A Java Flight Recorder event for one store: its cache key, whether it stored a manifest, the
 * content length and whether it failed.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Label;
import jdk.jfr.Name;

@Name("com.torronix.artifactcache.StoreEvent")
@Label("Edge Store")
public class StoreEvent extends CommittableEvent {

    public String cacheKey;

    public boolean manifest;

    public long contentLength;

    public boolean failed;
}
