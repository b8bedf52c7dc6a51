/*
 * Serves the cache from one local directory instead of over the network. Existence checks, stores
 * and manifest lookups run at once on the caller's thread and return futures that are already
 * complete. Restore unpacks its archive on the executor it is given. The directory is created by
 * the first store, so every read path copes with it being absent.
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import com.torronix.develocity.artifactcache.obfuscated.async.Futures;
import com.torronix.develocity.artifactcache.obfuscated.connect.ServerConnection;
import com.torronix.develocity.artifactcache.obfuscated.stats.RestoreOperation.RestoreEntry;
import com.torronix.develocity.artifactcache.obfuscated.stats.StoreOperation.StoreEntry;
import com.torronix.develocity.artifactcache.obfuscated.unchecked.Unchecked;

/**
 * The cache kept in a local directory, in place of an Edge node: content as {@code <key>.tar.zst},
 * images as {@code <key>.json}. It sets no size limit.
 */
class LocalCacheBackend implements ArtifactCacheService {

    /**
     * Every operation shares this directory, and nothing here limits or prunes what builds up in
     * it.
     */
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
        // Only archives count. A key with a manifest but no archive is left out of the map, and a
        // repeated key just puts the same size again.
        return complete(() -> {
            Map<String, Long> sizes = new HashMap<>();
            for (String key : keys) {
                Path archive = cacheDirectory.resolve(CacheFileNames.archiveName(key));
                if (Files.isRegularFile(archive)) {
                    sizes.put(key, Files.size(archive));
                }
            }
            return new ExistenceResult(sizes, Optional.empty());
        });
    }

    @Override
    public CompletableFuture<Boolean> storeContent(String candidateKey, String content, StoreEntry storeEntry) {
        return complete(() -> {
            byte[] data = ContentCodec.encode(content);
            // No earlier step creates the directory, so this is needed before the first write;
            // once the directory exists it does nothing.
            Files.createDirectories(cacheDirectory);
            // Replaces any manifest already stored under the same key.
            Files.write(cacheDirectory.resolve(CacheFileNames.manifestName(candidateKey)), data);
            // Counts the encoded bytes, not the length of the content string.
            storeEntry.markStored(data.length);
            return true;
        });
    }

    /**
     * Moves the archive into the directory.
     */
    @Override
    public CompletableFuture<Boolean> storeFile(String candidateKey, Path archiveFile, long size, StoreEntry storeEntry) {
        return complete(() -> {
            Files.createDirectories(cacheDirectory);
            // The move consumes the caller's archive file. REPLACE_EXISTING lets a second store of
            // the same key overwrite the first instead of failing.
            Files.move(archiveFile, cacheDirectory.resolve(CacheFileNames.archiveName(candidateKey)), StandardCopyOption.REPLACE_EXISTING);
            // The size comes from the caller and is not measured here.
            storeEntry.markStored(size);
            return true;
        });
    }

    /**
     * The first name with an image wins; of its images, the one whose key sorts last, which the
     * time suffix of the key makes the newest.
     */
    @Override
    public CompletableFuture<Optional<ResolvedEntry>> lookupLatest(List<String> keys, RestoreEntry restoreEntry) {
        return complete(() -> {
            for (String name : keys) {
                // The trailing dash means a name of "app" matches "app-002.json" but not
                // "application-002.json".
                Optional<Path> image = newestImage(name + "-");
                if (image.isPresent()) {
                    byte[] data = Files.readAllBytes(image.get());
                    restoreEntry.markRestored(data.length);
                    String fileName = image.get().getFileName().toString();
                    // Strips the manifest suffix to get the key back, so "app-002.json" yields
                    // "app-002".
                    String key = fileName.substring(0, fileName.length() - CacheFileNames.MANIFEST_SUFFIX.length());
                    return Optional.of(new ResolvedEntry(key, ContentCodec.decode(data)));
                }
            }
            // Reached only when none of the names had a manifest; it is marked once for the whole
            // list.
            restoreEntry.markNotFound();
            return Optional.empty();
        });
    }

    private Optional<Path> newestImage(String prefix) throws IOException {
        // Before the first store the directory may not exist, and Files.list would then throw
        // NoSuchFileException.
        if (!Files.isDirectory(cacheDirectory)) {
            return Optional.empty();
        }
        // The stream holds an open directory handle, so it must be closed. "Newest" is decided by
        // plain string order of whole file names.
        try (Stream<Path> files = Files.list(cacheDirectory)) {
            return files
                .filter(file -> file.getFileName().toString().startsWith(prefix) && file.getFileName().toString().endsWith(CacheFileNames.MANIFEST_SUFFIX))
                .max(Comparator.comparing(file -> file.getFileName().toString()));
        }
    }

    @Override
    public CompletableFuture<Boolean> restore(String cacheKey, Path contentRoot, RestoreEntry restoreEntry, String cachePath, Executor executor) {
        // This check runs on the caller's thread, so a missing archive is reported without using
        // the executor.
        Path archive = cacheDirectory.resolve(CacheFileNames.archiveName(cacheKey));
        if (!Files.isRegularFile(archive)) {
            restoreEntry.markNotFound();
            return CompletableFuture.completedFuture(false);
        }
        // Unchecked.call turns an IOException from opening or unpacking into an unchecked one,
        // which completes the future exceptionally.
        return CompletableFuture.supplyAsync(() -> Unchecked.call(() -> {
            try (InputStream input = Files.newInputStream(archive)) {
                Extractor.unpack(input, contentRoot, cachePath);
            }
            // Reached only after unpack returns, so a failed extraction is never counted; the size
            // recorded is that of the compressed archive.
            restoreEntry.markRestored(Files.size(archive));
            return true;
        }), executor);
    }

    @Override
    public Path resolveArchivePath(Path contentStore, String archiveName) {
        // Archives go under the store directory of the content store; the two restore paths below
        // use the restore directory instead.
        return ArtifactCacheClient.cacheDirectory(contentStore, CacheFileNames.STORE_DIR).resolve(archiveName);
    }

    @Override
    public Path resolveRestorePath(Path restoreRoot, String contentKey) {
        return ArtifactCacheClient.cacheDirectory(restoreRoot, CacheFileNames.RESTORE_DIR).resolve(contentKey);
    }

    @Override
    public Path resolveImagePath(Path restoreRoot) {
        return ArtifactCacheClient.cacheDirectory(restoreRoot, CacheFileNames.RESTORE_DIR).resolve(CacheFileNames.IMAGE_FILE_NAME);
    }

    /**
     * Runs the action right away on the calling thread. Any exception, checked or not, becomes a
     * failed future instead of being thrown to the caller.
     */
    private static <T> CompletableFuture<T> complete(Callable<T> action) {
        try {
            return CompletableFuture.completedFuture(action.call());
        } catch (Exception e) {
            return Futures.failedFuture(e);
        }
    }

    /**
     * Nothing to release, since the backend holds only a path.
     */
    @Override
    public void close() {
    }
}
