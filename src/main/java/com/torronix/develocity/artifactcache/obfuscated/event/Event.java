/*
 * Holds one event of the stream: its type, start time, optional end time, sequence number and
 * payload. Fields are public and final and set only by the constructor; endTimestamp is boxed so
 * null can mean no end time.
 */
package com.torronix.develocity.artifactcache.obfuscated.event;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.data.EventData;

/**
 * One event of the event stream.
 */
public final class Event<D extends EventData> {

    public final EventType type;
    public final long timestamp;
    public final @Nullable Long endTimestamp;
    public final int sequence;
    public final D data;

    public Event(EventType type, long timestamp, @Nullable Long endTimestamp, int sequence, D data) {
        this.type = type;
        this.timestamp = timestamp;
        this.endTimestamp = endTimestamp;
        this.sequence = sequence;
        this.data = data;
    }
}
