/*
 * Base JFR event holding the HTTP method, path, status code and attempt count that request events
 * share.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Event;

/**
 * A JFR event for one request to the Edge; RequestTracing fills the request fields.
 */
public abstract class CommittableEvent extends Event {

    public String method;

    public String path;

    public int statusCode;

    public int attempts;
}
