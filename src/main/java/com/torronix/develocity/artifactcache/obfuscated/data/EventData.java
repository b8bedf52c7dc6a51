package com.torronix.develocity.artifactcache.obfuscated.data;

/**
 * The payload of an event in the event stream.
 */
public interface EventData {
}
