/*
 * Holds a JSON document that wraps a list of string keys.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.torronix.develocity.artifactcache.obfuscated.remote.JsonDocument;
import com.torronix.obfuscation.KeepRecord;

import java.util.List;

/**
 * Contains a list of keys.
 */
@KeepRecord
public record KeyList(List<String> keys) implements JsonDocument {

  public static KeyList of(List<String> keys) {
    // The list is stored as passed and is not copied, unlike PrefixList.create.
    return new KeyList(keys);
  }
}
