/*
 * JFR event recording the cache options of a run. Durations are stored as strings, and unset
 * fields keep their defaults of null, 0 or 0.0.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

@Name("com.torronix.artifactcache.CacheEvent")
@Label("Cache Options")
public class CacheEvent extends Event {

    public String timeout;

    public String maxWaitTime;

    public String operationTimeout;

    public int operationConcurrency;

    public double operationConcurrencyFactor;

    public int effectiveOperationConcurrency;

    public String httpMode;

    public String edgeResponseTimeout;

    public int maxKeysPerBatchCheck;

    public String debugDumpImageDirectory;
}
