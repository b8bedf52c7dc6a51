/*
 * JFR event for an existence check, adding requested, found and missing counts and a failure flag.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Label;
import jdk.jfr.Name;

@Name("com.torronix.artifactcache.ExistenceCheckEvent")
@Label("Edge Existence Check")
public class ExistenceCheckEvent extends CommittableEvent {

    public int requested;

    public int found;

    public int missing;

    public boolean failed;
}
