/*
 * A Java Flight Recorder event for one unpack: whether it is pending, compressed and uncompressed
 * sizes, entry count and path.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

@Name("com.torronix.artifactcache.UnpackEvent")
@Label("Unpack")
public class UnpackEvent extends Event {

    public boolean pending;

    public long compressedBytes;

    public long uncompressedBytes;

    public int entryCount;

    public String path;
}
