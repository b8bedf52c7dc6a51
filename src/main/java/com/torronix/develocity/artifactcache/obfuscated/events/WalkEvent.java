/*
 * A Java Flight Recorder event for one content walk: root, type name, glob, the definition's
 * flags, elements added and paths visited.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

@Name("com.torronix.artifactcache.WalkEvent")
@Label("Content Walk")
public class WalkEvent extends Event {

    public String rootPath;

    public String typeName;

    public String globPattern;

    public boolean hasMutableContent;

    public boolean matchParentDirectory;

    public int addedCount;

    public long visitedCount;
}
