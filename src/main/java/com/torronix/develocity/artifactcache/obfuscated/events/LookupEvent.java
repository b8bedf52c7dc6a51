/*
 * JFR event for a lookup, adding the manifest names, the matched key, content length and a failure
 * flag.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Label;
import jdk.jfr.Name;

@Name("com.torronix.artifactcache.LookupEvent")
@Label("Edge Lookup")
public class LookupEvent extends CommittableEvent {

    public String manifestNames;

    public String matchedKey;

    public int contentLength;

    public boolean failed;
}
