/*
 * JFR event for an Edge check-in, adding issue and expiry times and the artifactCache and
 * setupCache flags.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Label;
import jdk.jfr.Name;

@Name("com.torronix.artifactcache.CheckInEvent")
@Label("Edge Check-In")
public class CheckInEvent extends CommittableEvent {

    public long issuedAt;

    public long expiresAt;

    public boolean artifactCache;

    public boolean setupCache;
}
