/*
 * JFR event for a content search, recording the build tool and the element count.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

@Name("com.torronix.artifactcache.SearchEvent")
@Label("Content Search")
public class SearchEvent extends Event {

    public String buildTool;

    public int elementCount;
}
