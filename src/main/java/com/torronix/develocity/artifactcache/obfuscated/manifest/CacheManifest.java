/*
 * Defines a versioned cache manifest whose entries are grouped by content root type and then by
 * element type. Each group carries size and generation metadata, and the hash is computed when the
 * manifest is constructed. ManifestBuilder collects entries through add, then build or
 * buildWithPrevious sorts them, totals their sizes and derives the group and manifest metadata.
 * That metadata carries forward from a previous manifest unless the previous one was migrated.
 * withoutElementTypes and both builders go through the two-argument constructor, so the hash
 * always matches the content they pass.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.torronix.develocity.artifactcache.obfuscated.remote.CacheKeys;
import com.torronix.develocity.artifactcache.obfuscated.remote.JsonDocument;
import com.torronix.develocity.artifactcache.obfuscated.remote.PathNormalizer;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot.ContentRootType;
import com.torronix.obfuscation.KeepRecord;

import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Manifest with cache entries grouped by content root type and element type.
 *
 * <p>Includes a builder for constructing manifests from added cache entries, optionally
 * carrying over metadata from a previous manifest.
 *
 * <p>The hash is a SHA-256 digest over the version, metadata and all entries.
 */
@KeepRecord
public record CacheManifest(
  int version,
  ManifestMetadata metadata,
  EnumMap<ContentRootType, Map<ContentElementType, ElementEntries>> cacheEntries,
  String hash
) implements JsonDocument {

  public static final int CURRENT_VERSION = 2;
  /**
   * Sentinel for an unknown size; addSizes lets it absorb every sum it takes part in.
   */
  public static final long UNKNOWN_SIZE = -1;

  public CacheManifest(
    ManifestMetadata metadata,
    EnumMap<ContentRootType, Map<ContentElementType, ElementEntries>> cacheEntries
  ) {
    // This constructor always stamps CURRENT_VERSION and recomputes the hash, while the canonical
    // constructor takes version and hash as given.
    this(CURRENT_VERSION, metadata, cacheEntries, createHash(metadata, cacheEntries));
  }

  private static String createHash(
    ManifestMetadata metadata,
    EnumMap<ContentRootType, Map<ContentElementType, ElementEntries>> contentRootEntries
  ) {
    MessageDigest sha256Digest = DigestUtils.getSha256Digest();
    DigestAccumulator accumulator = new DigestAccumulator(sha256Digest);

    // Fields are digested in a fixed order: version, manifest metadata, then each group. An absent
    // migratedFromVersion is digested as 0, so it hashes the same as a present 0.
    accumulator.putInt(CacheManifest.CURRENT_VERSION);
    accumulator.putLong(metadata.inceptionDate().toEpochMilli());
    accumulator.putLong(metadata.creationDate().toEpochMilli());
    accumulator.putInt(metadata.generation());
    accumulator.putInt(metadata.migratedFromVersion().orElse(0));

    // Root types come in EnumMap declaration order. Element types are sorted by typeName because
    // the inner HashMap has no fixed order. Entries are hashed in list order, which the builder
    // has sorted by key.
    contentRootEntries.forEach((rootType, elements) -> {
      DigestUtils.updateDigest(sha256Digest, rootType.name());
      elements.entrySet().stream()
        .sorted(Comparator.comparing(e -> e.getKey().typeName()))
        .forEach(entry -> {
          DigestUtils.updateDigest(sha256Digest, entry.getKey().typeName());
          ElementEntries elementEntries = entry.getValue();
          EntryMetadata entryMetadata = elementEntries.metadata();
          accumulator.putLong(entryMetadata.inceptionDate().toEpochMilli());
          accumulator.putLong(entryMetadata.inceptionSize());
          accumulator.putLong(entryMetadata.currentSize());
          accumulator.putInt(entryMetadata.generation());
          elementEntries.entries().forEach(el -> {
            DigestUtils.updateDigest(sha256Digest, el.key());
            DigestUtils.updateDigest(sha256Digest, el.path());
          });
        });
    });
    return CacheKeys.encodeKey(sha256Digest.digest());
  }

  /**
   * Reuses one 8-byte buffer: clear, put, then flip, so only the bytes just written are digested,
   * in big-endian order. For example, putInt(2) digests 00 00 00 02 and putLong digests all 8
   * bytes.
   */
  private static final class DigestAccumulator {

    private final ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
    private final MessageDigest digest;

    private DigestAccumulator(MessageDigest digest) {
      this.digest = digest;
    }

    void putLong(long value) {
      buffer.clear().putLong(value).flip();
      DigestUtils.updateDigest(digest, buffer);
    }

    void putInt(int value) {
      buffer.clear().putInt(value).flip();
      DigestUtils.updateDigest(digest, buffer);
    }
  }

  /**
   * Drops the listed element types from every root and drops a root entirely once nothing is left.
   * The metadata and the remaining ElementEntries objects are reused, and a new hash is computed.
   */
  public CacheManifest withoutElementTypes(Set<ContentElementType> typesToRemove) {
    EnumMap<ContentRootType, Map<ContentElementType, ElementEntries>> filteredEntries = new EnumMap<>(ContentRootType.class);

    cacheEntries.forEach((rootType, elementsMap) -> {
      Map<ContentElementType, ElementEntries> filteredElements = new HashMap<>();

      elementsMap.forEach((elementType, entries) -> {
        if (!typesToRemove.contains(elementType)) {
          filteredElements.put(elementType, entries);
        }
      });

      if (!filteredElements.isEmpty()) {
        filteredEntries.put(rootType, filteredElements);
      }
    });

    return new CacheManifest(this.metadata, filteredEntries);
  }

  public static CacheManifest fromJson(String content) {
    try {
      return ManifestParser.instance().parse(content);
    } catch (UncheckedIOException e) {
      // Keeps the underlying cause but replaces the message, so both parse paths report the same
      // text.
      throw new UncheckedIOException("Failed to parse image file", e.getCause());
    }
  }

  public static CacheManifest fromFile(Path file) {
    try {
      return ManifestParser.instance().parse(file);
    } catch (UncheckedIOException e) {
      throw new UncheckedIOException("Failed to parse image file", e.getCause());
    }
  }

  @KeepRecord
  public record ManifestMetadata(
    Instant inceptionDate, Instant creationDate, int generation, Optional<Integer> migratedFromVersion
  ) {

    public ManifestMetadata(Instant inceptionDate, Instant creationDate, int generation) {
      this(inceptionDate, creationDate, generation, Optional.empty());
    }

    /**
     * A first generation starts with its inception equal to its creation and with generation 1.
     */
    static ManifestMetadata firstGeneration(Instant creationDate) {
      return new ManifestMetadata(creationDate, creationDate, 1, Optional.empty());
    }

    /**
     * Keeps the original inception date, bumps the generation and clears any migration marker, so
     * a descendant is never treated as migrated.
     */
    ManifestMetadata descendant(Instant creationDate) {
      return new ManifestMetadata(inceptionDate, creationDate, generation + 1, Optional.empty());
    }
  }

  @KeepRecord
  public record ElementEntries(
    EntryMetadata metadata,
    List<EntryLocation> entries
  ) {}

  @KeepRecord
  public record EntryMetadata(
    Instant inceptionDate,
    long inceptionSize,
    long currentSize,
    int generation
  ) {}

  @KeepRecord
  public record EntryLocation(String key, String path) {}

  public static class ManifestBuilder {

    private final EnumMap<ContentRootType, Map<ContentElementType, List<SizedEntry>>> pendingEntries
      = new EnumMap<>(ContentRootType.class);

    /**
     * Entries accumulate across calls, and the same key may be added more than once.
     */
    public void add(
      ContentRootType contentRootType,
      ContentElementType elementType,
      String key,
      String path,
      long sizeInBytes
    ) {
      // Paths are normalized on entry, so the manifest and its hash only ever see the normalized
      // form.
      String normalizedPath = PathNormalizer.normalize(path);
      pendingEntries
        .computeIfAbsent(contentRootType, type -> new HashMap<>())
        .computeIfAbsent(elementType, elements -> new ArrayList<>())
        .add(new SizedEntry(new EntryLocation(key, normalizedPath), sizeInBytes));
    }

    public CacheManifest build(Instant now) {
      return buildWithPrevious(Optional.empty(), now);
    }

    public CacheManifest buildWithPrevious(Optional<CacheManifest> previousManifest, Instant now) {
      Optional<ManifestMetadata> previousMetadata = previousManifest.map(CacheManifest::metadata);

      EnumMap<ContentRootType, Map<ContentElementType, ElementEntries>> finalEntries = new EnumMap<>(ContentRootType.class);

      pendingEntries.forEach((rootType, elements) -> {
        Map<ContentElementType, ElementEntries> elementsMap = new HashMap<>();
        elements.forEach((elementType, list) -> {
          // This sorts the pending list in place by key, so entry order and the hash do not depend
          // on the order of add calls.
          list.sort(Comparator.comparing(e -> e.entry().key()));
          List<EntryLocation> locations = list.stream().map(SizedEntry::entry).toList();
          // Sizes start from 0 and are summed: 10 and 20 give 30, but 10, -1 and 20 give -1.
          long totalSize = list.stream().mapToLong(SizedEntry::sizeInBytes).reduce(0L, ManifestBuilder::addSizes);
          // Earlier group metadata is reused only when the previous manifest has the same root and
          // element type and was not migrated. In that case the inception date and size are kept,
          // the current size is updated, and the generation rises only when the total changed. For
          // example, if the previous currentSize was 30 at generation 3, a new total of 30 keeps 3
          // and a total of 45 gives 4. Otherwise a fresh group starts at now with generation 1.
          EntryMetadata entryMetadata = previousManifest
            .flatMap(c -> Optional.ofNullable(c.cacheEntries().get(rootType)).map(m -> m.get(elementType)).map(ElementEntries::metadata))
            .filter(e -> previousMetadata.map(f -> f.migratedFromVersion().isEmpty()).orElse(true))
            .map(e -> new EntryMetadata(e.inceptionDate(), e.inceptionSize(), totalSize, totalSize == e.currentSize() ?
              e.generation() :
              e.generation() + 1))
            .orElseGet(() -> new EntryMetadata(now, totalSize, totalSize, 1));
          elementsMap.put(elementType, new ElementEntries(entryMetadata, locations));
        });

        finalEntries.put(rootType, elementsMap);
      });

      // A present, unmigrated previous manifest yields its descendant; an absent or migrated one
      // restarts at generation 1 with now as inception.
      ManifestMetadata metadata = previousMetadata
        .filter(f -> f.migratedFromVersion().isEmpty())
        .map(f -> f.descendant(now))
        .orElseGet(() -> ManifestMetadata.firstGeneration(now));


      return new CacheManifest(metadata, finalEntries);
    }

    private static long addSizes(long left, long right) {
      if (left == UNKNOWN_SIZE || right == UNKNOWN_SIZE) {
        return UNKNOWN_SIZE;
      }
      return left + right;
    }

    /**
     * Size is kept beside the location only while building; only the summed total reaches the
     * manifest.
     */
    private record SizedEntry(EntryLocation entry, long sizeInBytes) {}
  }
}
