/*
 * Declares what a cache store offers. It can report whether local and remote storage are
 * available, check many keys at once, and store either inline string content or an archive file.
 * It can also find the latest entry among keys, restore an entry into a directory, and resolve
 * paths for archives, restores and the image file. Every network-shaped operation returns a
 * CompletableFuture. The nested records carry results, and two of them share a size-limit rule
 * through ArtifactSizeLimit.
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

import com.torronix.enterprise.java.storage.StorageSize;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import com.torronix.develocity.artifactcache.obfuscated.connect.ServerConnection;
import com.torronix.develocity.artifactcache.obfuscated.stats.StoreOperation.StoreEntry;
import com.torronix.develocity.artifactcache.obfuscated.stats.RestoreOperation.RestoreEntry;

interface ArtifactCacheService extends com.torronix.develocity.artifactcache.cli.exception.ManagedResource {

  Optional<ServerConnection> edgeLocation();

  CompletableFuture<Availability> checkIn();

  CompletableFuture<ExistenceResult> checkExistence(List<String> keys);

  CompletableFuture<Boolean> storeContent(String candidateKey, String content, StoreEntry storeEntry);

  CompletableFuture<Boolean> storeFile(String candidateKey, Path archiveFile, long size, StoreEntry storeEntry);

  /**
   * An empty Optional means none of the keys resolved; otherwise the result names the key that
   * matched and its content.
   */
  CompletableFuture<Optional<ResolvedEntry>> lookupLatest(List<String> keys, RestoreEntry restoreEntry);

  /**
   * The caller supplies the Executor the restore work may run on.
   */
  CompletableFuture<Boolean> restore(String cacheKey, Path contentRoot, RestoreEntry restoreEntry, String cachePath, Executor executor);

  Path resolveArchivePath(Path contentStore, String archiveName);

  Path resolveRestorePath(Path restoreRoot, String contentKey);

  Path resolveImagePath(Path restoreRoot);

  record ResolvedEntry(String matchedKey, String content) {}

  /**
   * Sizes are in bytes. In both implementations below, an empty maxSize means no limit, and
   * accepts then returns true for any size.
   */
  interface ArtifactSizeLimit {

    boolean accepts(long artifactSize);

    Optional<StorageSize> maxSize();

  }

  record Availability(boolean local, boolean remote) {

    /**
     * Disabled only when both sides are off. For example, (false, true) is not disabled, because
     * remote still works.
     */
    boolean isDisabled() {
      return !local && !remote;
    }

    public boolean isLocalEnabled() {
      return local;
    }

    public boolean isRemoteEnabled() {
      return remote;
    }

  }

  /**
   * The size limit comes with the existence answer, so one round trip yields both the entries map
   * and the limit to check later stores against.
   */
  record ExistenceResult(Map<String, Long> entries, Optional<StorageSize> maxArtifactSize) implements ArtifactSizeLimit {

    @Override
    public boolean accepts(long artifactSize) {
      // The limit is inclusive. With a 100-byte limit, a size of 100 passes and 101 fails.
      return maxArtifactSize.isEmpty() || artifactSize <= maxArtifactSize.get().getBytes();
    }

    @Override
    public Optional<StorageSize> maxSize() {
      return maxArtifactSize;
    }

  }


  /**
   * explicit is true only through the two-argument factory, which also fills remoteStorageBytes.
   * The one-argument factory leaves it empty and sets explicit to false.
   */
  record ConfiguredLimit(boolean explicit, Optional<StorageSize> maxPutSizeBytes, Optional<StorageSize> remoteStorageBytes) implements ArtifactSizeLimit {

    static ConfiguredLimit of(Optional<StorageSize> maxArtifactSize, StorageSize storageSize) {
      return new ConfiguredLimit(true, maxArtifactSize, Optional.of(storageSize));
    }

    static ConfiguredLimit of(Optional<StorageSize> maxArtifactSize) {
      return new ConfiguredLimit(false, maxArtifactSize, Optional.empty());
    }

    @Override
    public boolean accepts(long artifactSize) {
      // Only maxPutSizeBytes decides acceptance; remoteStorageBytes plays no part here.
      return maxPutSizeBytes.isEmpty() || artifactSize <= maxPutSizeBytes.get().getBytes();
    }

    @Override
    public Optional<StorageSize> maxSize() {
      return maxPutSizeBytes;
    }

    public boolean isExplicit() {
      return explicit;
    }

  }

}
