/*
 * Identifies an event type; Kind selects the codec in TypeCodecRegistry, while code and versions
 * travel alongside.
 */
package com.torronix.develocity.artifactcache.obfuscated.event;

/**
 * The type of an event in the event stream: its kind, wire code and version.
 */
public record EventType(Kind eventType, short code, short majorVersion, short minorVersion) {

    public enum Kind {
        OPERATION_SUMMARY
    }
}
