/*
 * JFR event recording the options of a restore. It holds dry run, the two cache flags, the Gradle,
 * Maven and npm locations, the refresh settings and the image names. Values other than flags are
 * stored as strings.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

@Name("com.torronix.artifactcache.RestoreOptionsEvent")
@Label("Restore Options")
public class RestoreOptionsEvent extends Event {

    public boolean dryRun;

    public boolean artifactCacheEnabled;

    public boolean setupCacheEnabled;

    public String gradleHome;

    public String mavenHome;

    public String mavenRepository;

    public String npmHome;

    public boolean refreshNow;

    public String refreshEveryPeriod;

    public String refreshEveryGeneration;

    public String refreshOnSizeLimitDelta;

    public String refreshOnSizeLimitPercent;

    public String imageNames;
}
