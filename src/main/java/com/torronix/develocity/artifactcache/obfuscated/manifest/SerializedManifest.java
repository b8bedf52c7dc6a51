/*
 * Holds a manifest with a version, metadata, a flat list of key and path locations per content
 * root type, and a hash. It has no element-type grouping or per-group size metadata.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot.ContentRootType;
import com.torronix.obfuscation.KeepRecord;

import java.time.Instant;
import java.util.EnumMap;
import java.util.List;

/**
 * Manifest layout that keeps a flat list of entry locations per content root type.
 */
@KeepRecord
public record SerializedManifest(int version,
                                 ImageMetadata metadata,
                                 EnumMap<ContentRootType, List<ManifestEntryLocation>> cacheEntries,
                                 String hash) {

  /**
   * Same three fields as ManifestMetadata, without migratedFromVersion.
   */
  @KeepRecord
  public record ImageMetadata(Instant inceptionDate, Instant creationDate, int generation) {}

  @KeepRecord
  public record ManifestEntryLocation(String key, String path) {}
}
