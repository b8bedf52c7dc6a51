/*
 * Contract for event writers that take one event at a time, flush, and close without throwing
 * checked exceptions.
 */
package com.torronix.develocity.artifactcache.obfuscated.eventstream;

import com.torronix.develocity.artifactcache.obfuscated.event.Event;
import com.torronix.develocity.artifactcache.obfuscated.data.EventData;

import java.io.Closeable;

public interface EventWriter extends Closeable {

    void writeEvent(Event<? extends EventData> event);

    void flush();

    @Override
    void close();

    /**
     * Try-with-resources closes this writer when the loop ends or an event fails, so call it only
     * as the writer's last use.
     */
    default void writeEvents(Iterable<? extends Event<? extends EventData>> events) {
        try (EventWriter writer = this) {
            for (Event<? extends EventData> event : events) {
                writer.writeEvent(event);
            }
        }
    }
}
