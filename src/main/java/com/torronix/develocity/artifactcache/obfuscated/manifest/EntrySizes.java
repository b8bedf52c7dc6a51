/*
 * Holds a JSON document mapping each string key to a Long value.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.torronix.develocity.artifactcache.obfuscated.remote.JsonDocument;
import com.torronix.obfuscation.KeepRecord;

import java.util.Map;

@KeepRecord
public record EntrySizes(Map<String, Long> entrySizes) implements JsonDocument {}
