/*
 * Holds a JSON document that wraps a list of string key prefixes.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.torronix.develocity.artifactcache.obfuscated.remote.JsonDocument;
import com.torronix.obfuscation.KeepRecord;

import java.util.List;

/**
 * Contains a list of key prefixes.
 */
@KeepRecord
public record PrefixList(List<String> prefixes) implements JsonDocument {

  public static PrefixList create(List<String> prefixes) {
    // List.copyOf makes an unmodifiable copy and rejects null elements, so later changes to the
    // caller's list are not seen.
    return new PrefixList(List.copyOf(prefixes));
  }
}
