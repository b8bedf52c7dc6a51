package com.torronix.develocity.artifactcache.obfuscated.remote;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import com.torronix.develocity.artifactcache.obfuscated.connect.ServerConnection;
import com.torronix.develocity.artifactcache.obfuscated.stats.RestoreOperation.RestoreEntry;
import com.torronix.develocity.artifactcache.obfuscated.stats.StoreOperation.StoreEntry;

/**
 * The cache kept in a local directory, in place of an Edge node.
 */
class LocalCacheBackend implements ArtifactCacheService {

    private final Path cacheDirectory;

    LocalCacheBackend(Path cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    @Override
    public Optional<ServerConnection> edgeLocation() {
        return Optional.empty();
    }

    @Override
    public CompletableFuture<Availability> checkIn() {
        // A local directory has no entitlement server: both caches are available.
        return CompletableFuture.completedFuture(new Availability(true, true));
    }

    @Override
    public CompletableFuture<ExistenceResult> checkExistence(List<String> keys) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public CompletableFuture<Boolean> storeContent(String candidateKey, String cacheObjectId, StoreEntry storeEntry) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public CompletableFuture<Boolean> storeFile(String candidateKey, Path archiveFile, long size, StoreEntry storeEntry) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public CompletableFuture<Optional<ResolvedEntry>> lookupLatest(List<String> keys, RestoreEntry restoreEntry) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public CompletableFuture<Boolean> restore(String manifestKey, Path targetArchive, RestoreEntry restoreEntry, String cachePath, Executor executor) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public Path resolveArchivePath(Path contentStore, String manifestKey) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public Path resolveRestorePath(Path restoreRoot, String contentKey) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public Path resolveImagePath(Path restoreRoot) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public void close() {
    }
}
