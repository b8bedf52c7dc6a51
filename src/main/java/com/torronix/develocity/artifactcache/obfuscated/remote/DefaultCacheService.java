/*
 * Implements store and restore on top of an ArtifactCacheService. startStore keys each
 * ContentFiles by digest, checks which keys exist, packs and uploads the missing ones, then stores
 * a combined image under a timestamped key. startOperation looks up the newest image for the given
 * names, filters its entries by refresh rules, flags and files already present, then restores the
 * rest or, in a dry run, only checks sizes. Both run their transfers through the inner Operations
 * class, whose deadline is fixed once at construction, so the timeout covers every operation of
 * this instance. The last image is written to the user home and becomes the base of the next
 * store.
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.google.common.collect.Lists;
import com.torronix.develocity.artifactcache.cli.exception.ArtifactCacheException;
import com.torronix.develocity.artifactcache.obfuscated.cli.CacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.connect.ServerConnection;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentFiles;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoots;
import com.torronix.develocity.artifactcache.obfuscated.errors.ExceptionFormatter;
import com.torronix.develocity.artifactcache.obfuscated.finder.ContentFlags;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest;
import com.torronix.develocity.artifactcache.obfuscated.stats.RestoreOperation;
import com.torronix.develocity.artifactcache.obfuscated.stats.StoreOperation;
import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries;
import com.torronix.develocity.artifactcache.obfuscated.unchecked.Unchecked;
import com.torronix.enterprise.java.storage.StorageSize;

/**
 * Stores and restores images over any artifact cache service.
 */
class DefaultCacheService implements CacheBackend {

    /**
     * The time of a store, fixed in width so that the newest image key of a name sorts last.
     */
    private static final DateTimeFormatter IMAGE_KEY_SUFFIX = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneOffset.UTC);

    private final CacheOptions options;
    private final ArtifactCacheService service;
    private final ConsoleLogger logger;
    private final Clock clock;
    /**
     * A System.nanoTime value, only ever compared by subtraction; it bounds every slot wait and
     * awaitAll.
     */
    private final long deadline;

    DefaultCacheService(CacheOptions options, ArtifactCacheService service, ConsoleLogger logger, Clock clock) {
        this.options = options;
        this.service = service;
        this.logger = logger;
        this.clock = clock;
        this.deadline = System.nanoTime() + options.timeout.toNanos();
    }

    @Override
    public Optional<ServerConnection> edgeLocation() {
        return service.edgeLocation();
    }

    /**
     * The requested flags as far as the cache's check-in allows them: the Artifact Cache needs the
     * local entitlement, the Setup Cache the remote one.
     */
    @Override
    public ContentFlags effectiveFlags(ContentFlags flags) {
        // Blocks until the check-in completes.
        ArtifactCacheService.Availability availability = service.checkIn().join();
        return new ContentFlags(
            flags.localEnabled() && availability.isLocalEnabled(),
            flags.remoteEnabled() && availability.isRemoteEnabled(),
            flags.contentEnabled()
        );
    }

    /**
     * Keys each element by its digest and asks for the keys in batches of
     * --max-keys-per-batch-check: an existing key is marked existing, a missing one packed and
     * stored unless the size limit refuses it. Then the image of all elements the cache holds,
     * built on the image kept in the user home, is stored under {@code <keyPrefix>-<time>} and
     * kept in its place.
     */
    @Override
    public OperationSummaries.StoreSummary startStore(String keyPrefix, ContentRoots contentRoots) {
        StoreOperation operation = new StoreOperation(logger);
        CacheManifest.ManifestBuilder builder = new CacheManifest.ManifestBuilder();
        try (Operations operations = new Operations()) {
            // Lists.partition gives consecutive batches: 250 elements with 100 keys per batch
            // gives 100, 100 and 50. Guava rejects a batch size below 1.
            for (List<ContentFiles> batch : Lists.partition(contentRoots.roots(), options.maxKeysPerBatchCheck)) {
                Map<String, ContentFiles> elements = new LinkedHashMap<>();
                // Within a batch, elements with the same digest keep only the first, so identical
                // content is stored once. Duplicates in different batches are not merged.
                batch.forEach(element -> elements.putIfAbsent(ContentDigest.compute(element), element));
                ArtifactCacheService.ExistenceResult existence = await(service.checkExistence(List.copyOf(elements.keySet())));
                elements.forEach((key, element) -> {
                    StoreOperation.StoreEntry entry = operation.startEntry(element.elementType(), key, element.relativePath(), element.contentRoot().type());
                    entry.start();
                    // Only existing keys appear, each mapped to its stored size.
                    Long size = existence.entries().get(key);
                    if (size != null) {
                        entry.markExisting(size);
                        add(builder, element, key, size);
                    } else {
                        // The existence result also serves as the size limit of the store.
                        operations.submit(() -> store(element, key, entry, existence, builder), entry::markFailed);
                    }
                });
            }
            // Every store must finish before the builder is read. Closing Operations then
            // interrupts anything still running.
            operations.awaitAll();
        }
        Instant now = clock.instant();
        CacheManifest image = builder.buildWithPrevious(keptImage(), now);
        // The 17-digit suffix is fixed in width, so keys sharing a prefix compare by time as plain
        // strings.
        String imageKey = keyPrefix + "-" + IMAGE_KEY_SUFFIX.format(now);
        StoreOperation.StoreEntry imageEntry = operation.startEntry(imageKey);
        imageEntry.start();
        String json = image.json();
        // Dumped before storing, so the debug copy exists even when the store fails.
        dumpImage(imageKey, json);
        // Only a stored image replaces the kept one.
        if (await(service.storeContent(imageKey, json, imageEntry))) {
            keep(image);
        }
        return operation.summarize();
    }

    private void store(ContentFiles element, String key, StoreOperation.StoreEntry entry, ArtifactCacheService.ArtifactSizeLimit limit, CacheManifest.ManifestBuilder builder) throws Exception {
        Path archive = service.resolveArchivePath(userHome(), CacheFileNames.archiveName(key));
        try {
            // Passing throwIfInterrupted lets a timed-out or closed operation stop packing.
            Extractor.pack(element.contentRoot().path(), element, archive, DefaultCacheService::throwIfInterrupted);
            long size = Files.size(archive);
            if (!limit.accepts(size)) {
                // A refused archive fails the entry and never enters the image.
                entry.markFailed("Content is too large: %s (limit: %s)".formatted(StorageSize.ofBytes(size), limit.maxSize().orElseThrow()));
            } else if (await(service.storeFile(key, archive, size, entry))) {
                add(builder, element, key, size);
            }
        } finally {
            // The archive is deleted on every path, including failure and cancellation.
            Files.deleteIfExists(archive);
        }
    }

    private static void add(CacheManifest.ManifestBuilder builder, ContentFiles element, String key, long size) {
        // Store tasks on pool threads and the submitting thread, which adds existing keys, can
        // reach the builder at the same time.
        synchronized (builder) {
            builder.add(element.contentRoot().type(), element.elementType(), key, element.relativePath().toString(), size);
        }
    }

    /**
     * Looks up the image, leaves out the element types due for a refresh and those the flags
     * disable, skips root types without a target and content already in its target, restores the
     * rest (or, in a dry run, only finds their sizes) and keeps the image, less the refreshed
     * types, for the next store.
     */
    @Override
    public OperationSummaries.OperationSummary startOperation(List<String> keys, OperationContext operationContext, OperationOptions operationOptions, ContentFlags effectiveFlags) {
        RestoreOperation operation = new RestoreOperation(logger);
        Optional<CacheHit> hit = lookup(keys, operation);
        if (hit.isEmpty()) {
            return operation.summarize();
        }
        CacheManifest image = hit.get().manifest();
        // Computed over the whole image before any target is resolved.
        Map<ContentElementType, String> refreshReasons = refreshReasons(image, operationOptions);
        List<PendingRestore> pending = new ArrayList<>();
        image.cacheEntries().forEach((rootType, groups) -> {
            Optional<Path> target = operationContext.targetRoot(rootType);
            // A root type without a target is skipped whole, with no entries recorded for it.
            if (target.isEmpty()) {
                logger.progressFormat("No %s to restore into: its content is skipped", rootType.displayName);
                return;
            }
            groups.forEach((type, group) -> {
                // Refreshed and disabled types record no entry, so they do not appear in the
                // summary. Image entries are always disabled.
                if (refreshReasons.containsKey(type) || !isEnabled(type, effectiveFlags)) {
                    return;
                }
                for (CacheManifest.EntryLocation location : group.entries()) {
                    RestoreOperation.RestoreEntry entry = operation.startEntry(type, location.key(), Path.of(location.path()), rootType);
                    entry.start();
                    // Any existing file or directory at the path counts as restored content; its
                    // content is not compared.
                    if (Files.exists(target.get().resolve(location.path()))) {
                        entry.markSkipped();
                    } else {
                        pending.add(new PendingRestore(entry, location, target.get()));
                    }
                }
            });
        });
        if (operationOptions.dryRun()) {
            for (List<PendingRestore> batch : Lists.partition(pending, options.maxKeysPerBatchCheck)) {
                // Nothing is written in a dry run; a found key is marked restored with its size,
                // and the image is not kept.
                Map<String, Long> sizes = await(service.checkExistence(batch.stream().map(restore -> restore.location().key()).toList())).entries();
                batch.forEach(restore -> Optional.ofNullable(sizes.get(restore.location().key())).ifPresentOrElse(restore.entry()::markRestored, restore.entry()::markNotFound));
            }
        } else {
            try (Operations operations = new Operations()) {
                pending.forEach(restore -> operations.submit(
                    () -> await(service.restore(restore.location().key(), restore.target(), restore.entry(), restore.location().path(), operations.executor)),
                    restore.entry()::markFailed
                ));
                operations.awaitAll();
            }
            // The kept image leaves out the refreshed types, so the next store's previous image no
            // longer holds them.
            keep(image.withoutElementTypes(refreshReasons.keySet()));
        }
        // Sorted so the reason text is the same from run to run; it stays null when nothing is
        // refreshed.
        String refreshReason = refreshReasons.entrySet().stream()
            .map(reason -> "%s (%s)".formatted(reason.getKey().typeName(), reason.getValue()))
            .sorted()
            .collect(Collectors.joining(", "));
        return operation.buildSummary(hit.get().key(), refreshReason.isEmpty() ? null : refreshReason);
    }

    private record PendingRestore(RestoreOperation.RestoreEntry entry, CacheManifest.EntryLocation location, Path target) {}

    /**
     * The Artifact Cache's content needs the local flag, the Setup Cache's the remote one.
     */
    private static boolean isEnabled(ContentElementType type, ContentFlags flags) {
        return switch (type.kind()) {
            case ARTIFACT_CACHE_ENTRY -> flags.localEnabled();
            case SETUP_CACHE_ENTRY -> flags.remoteEnabled();
            case IMAGE_ENTRY -> false;
        };
    }

    /**
     * The element types of the image that support a refresh and are due one, each with the
     * reason.
     */
    private Map<ContentElementType, String> refreshReasons(CacheManifest image, OperationOptions refresh) {
        Map<ContentElementType, String> reasons = new HashMap<>();
        image.cacheEntries().values().forEach(groups -> groups.forEach((type, group) -> {
            // Types without refresh support are never refreshed.
            if (type.refreshSupported()) {
                refreshReason(group.metadata(), refresh).ifPresent(reason -> reasons.put(type, reason));
            }
        }));
        return reasons;
    }

    /**
     * The first rule that triggers: --refresh-now, an inception date more than
     * --refresh-every-period ago, a generation that reached --refresh-every-generation, or a
     * current size that exceeds the inception size by more than the size delta or percentage
     * (only when both sizes are known).
     */
    private Optional<String> refreshReason(CacheManifest.EntryMetadata metadata, OperationOptions refresh) {
        // Growth can be negative, and it is computed even when a size is unknown, but it is used
        // only when both sizes are known.
        long growth = metadata.currentSize() - metadata.inceptionSize();
        boolean sizesKnown = metadata.currentSize() != CacheManifest.UNKNOWN_SIZE && metadata.inceptionSize() != CacheManifest.UNKNOWN_SIZE;
        if (refresh.refreshNow()) {
            return Optional.of("--refresh-now");
        } else if (metadata.inceptionDate().atOffset(ZoneOffset.UTC).plus(refresh.refreshEveryPeriod()).toInstant().isBefore(clock.instant())) {
            return Optional.of("started %s, longer ago than --refresh-every-period %s".formatted(metadata.inceptionDate(), refresh.refreshEveryPeriod()));
        } else if (refresh.refreshEveryGeneration() != null && metadata.generation() >= refresh.refreshEveryGeneration()) {
            return Optional.of("generation %d reached --refresh-every-generation %d".formatted(metadata.generation(), refresh.refreshEveryGeneration()));
        } else if (sizesKnown && refresh.refreshOnSizeLimitDelta() != null && growth > refresh.refreshOnSizeLimitDelta().getBytes()) {
            return Optional.of("grew by %s, more than --refresh-on-size-limit-delta %s".formatted(StorageSize.ofBytes(growth), refresh.refreshOnSizeLimitDelta()));
        } else if (sizesKnown && refresh.refreshOnSizeLimitPercent() != null && growth * 100.0 > metadata.inceptionSize() * refresh.refreshOnSizeLimitPercent()) {
            return Optional.of("grew from %s to %s, more than --refresh-on-size-limit-percent %s".formatted(
                StorageSize.ofBytes(metadata.inceptionSize()), StorageSize.ofBytes(metadata.currentSize()), refresh.refreshOnSizeLimitPercent()));
        }
        return Optional.empty();
    }

    /**
     * The first name with an image wins, with the newest image for that name.
     */
    @Override
    public Optional<CacheHit> lookup(List<String> keysInOrder, RestoreOperation operation) {
        // The whole lookup is one entry, named by the keys joined with commas.
        RestoreOperation.RestoreEntry entry = operation.startEntry(String.join(",", keysInOrder));
        entry.start();
        return await(service.lookupLatest(keysInOrder, entry)).map(resolved -> {
            dumpImage(resolved.matchedKey(), resolved.content());
            return new CacheHit(resolved.matchedKey(), CacheManifest.fromJson(resolved.content()));
        });
    }

    /**
     * The image the last restore or store kept in the user home, if there is one.
     */
    private Optional<CacheManifest> keptImage() {
        Path image = service.resolveImagePath(userHome());
        // Without a kept image, a store builds its image from this run alone.
        return Files.isRegularFile(image) ? Optional.of(CacheManifest.fromFile(image)) : Optional.empty();
    }

    /**
     * Keeps the image in the user home as the previous image of the next store.
     */
    private void keep(CacheManifest image) {
        Unchecked.run(() -> Files.writeString(service.resolveImagePath(userHome()), image.json()));
    }

    /**
     * Writes the image's JSON to --debug-dump-image-directory, when given.
     */
    private void dumpImage(String imageKey, String json) {
        if (options.debugDumpImageDirectory != null) {
            Path directory = options.debugDumpImageDirectory;
            // createDirectories returns the directory, which then receives the file named by
            // manifestName.
            Unchecked.run(() -> Files.writeString(Files.createDirectories(directory).resolve(CacheFileNames.manifestName(imageKey)), json));
        }
    }

    private static Path userHome() {
        return Path.of(System.getProperty("user.home"));
    }

    /**
     * Cancels a pack whose operation was interrupted, by its timeout or the end of the command.
     */
    private static void throwIfInterrupted() {
        // isInterrupted leaves the flag set, so later checks and waits still see it.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Interrupted");
        }
    }

    /**
     * The result of the future; an interrupted wait ends in a CancellationException, a failure in a
     * CompletionException with its cause.
     */
    private static <T> T await(Future<T> future) {
        try {
            return future.get();
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so callers see the real cause.
            throw new CompletionException(e.getCause());
        } catch (InterruptedException e) {
            // Sets the flag again so that callers and later interrupt checks see the interruption.
            Thread.currentThread().interrupt();
            throw new CancellationException("Interrupted");
        }
    }

    /**
     * The operations of one store or restore: at most resolveConcurrency() at once, each waiting at
     * most --max-wait-time for a free slot and interrupted after --operation-timeout, all of them
     * done within --timeout of the backend's creation or the command fails.
     */
    private final class Operations implements AutoCloseable {

        /**
         * Tasks acquire a slot before they are submitted, so the cached pool never runs more
         * submitted operations than there are slots. Restores also hand this executor to the
         * service.
         */
        private final Semaphore slots = new Semaphore(options.resolveConcurrency());
        private final ExecutorService executor = Executors.newCachedThreadPool();
        private final List<CompletableFuture<Void>> finished = new ArrayList<>();

        /**
         * A failure, or no free slot in time, reaches onFailure as a message.
         */
        void submit(Unchecked.ThrowingRunnable operation, Consumer<String> onFailure) {
            // The wait is shortened to the time left before the deadline; once the deadline has
            // passed it is negative, and tryAcquire then returns at once.
            long wait = Math.min(options.effectiveMaxWaitTime().toNanos(), deadline - System.nanoTime());
            if (!Unchecked.call(() -> slots.tryAcquire(wait, TimeUnit.NANOSECONDS))) {
                onFailure.accept("No free operation slot within " + options.effectiveMaxWaitTime());
                return;
            }
            CompletableFuture<Void> done = new CompletableFuture<>();
            AtomicBoolean timedOut = new AtomicBoolean();
            Future<?> task = executor.submit(() -> {
                try {
                    operation.run();
                } catch (Throwable e) {
                    // timedOut tells a cancellation by the timer apart from any other failure, and
                    // the message given to onFailure changes accordingly.
                    onFailure.accept(timedOut.get() ? "Timed out after " + options.operationTimeout : ExceptionFormatter.format(e));
                } finally {
                    // Runs in finally, so a failed task also frees its slot and counts as done for
                    // awaitAll.
                    slots.release();
                    done.complete(null);
                }
            });
            // The timer always fires, one operation timeout after submission; cancelling a task
            // that already finished has no effect. cancel(true) interrupts the task's thread.
            CompletableFuture.delayedExecutor(options.operationTimeout.toNanos(), TimeUnit.NANOSECONDS).execute(() -> {
                timedOut.set(true);
                task.cancel(true);
            });
            finished.add(done);
        }

        void awaitAll() {
            try {
                // The wait is bounded by the time left before the deadline, so every Operations of
                // this instance shares the same --timeout.
                CompletableFuture.allOf(finished.toArray(CompletableFuture[]::new)).get(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
            } catch (TimeoutException e) {
                throw new ArtifactCacheException("The operations did not complete within --timeout " + options.timeout);
            } catch (InterruptedException | ExecutionException e) {
                throw Unchecked.wrap(e);
            }
        }

        @Override
        public void close() {
            // Interrupts tasks still running, for example when the body of the try ended with an
            // exception.
            executor.shutdownNow();
        }
    }

    @Override
    public void close() {
        service.close();
    }
}
