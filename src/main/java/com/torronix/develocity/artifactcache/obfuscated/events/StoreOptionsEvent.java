/*
 * A Java Flight Recorder event that records the options of a store: dry run, image name, which
 * caches are enabled, and the Gradle, Maven and npm locations.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

@Name("com.torronix.artifactcache.StoreOptionsEvent")
@Label("Store Options")
public class StoreOptionsEvent extends Event {

    public boolean dryRun;

    public String imageName;

    public boolean artifactCacheEnabled;

    public boolean setupCacheEnabled;

    public String gradleHome;

    public String mavenHome;

    public String mavenRepository;

    public String npmHome;
}
