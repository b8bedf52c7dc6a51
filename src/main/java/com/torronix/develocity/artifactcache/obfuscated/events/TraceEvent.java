/*
 * A Java Flight Recorder event for one file journal read: the file, its entry count and any error
 * message.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

@Name("com.torronix.artifactcache.TraceEvent")
@Label("File Journal Read")
public class TraceEvent extends Event {

    public String fileName;

    public int entryCount;

    public String errorMessage;
}
