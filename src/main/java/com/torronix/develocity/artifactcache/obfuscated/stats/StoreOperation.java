/*
 * Records the store steps of one operation and summarizes them. Callers take a StoreEntry from
 * startEntry, call start(), then mark it stored, existing, failed or in error. Each mark updates
 * that entry's outcome, bytes or duration and logs the change. summarize groups all recorded
 * entries by cache entry kind and by element type, collects count and byte statistics per store
 * outcome, sums durations, and returns them with the total elapsed time in a DefaultStoreSummary.
 */
package com.torronix.develocity.artifactcache.obfuscated.stats;

import com.torronix.develocity.artifactcache.obfuscated.format.DurationFormat;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheEntryKind;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot;
import com.torronix.enterprise.java.storage.StorageSize;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class StoreOperation extends OperationStatistics {

    private final List<StoreEntry> entries = new ArrayList<>();
    /**
     * Set at construction; summarize measures the elapsed time from here.
     */
    private final Instant startedAt = Instant.now();
    private final ConsoleLogger consoleLogger;

    public StoreOperation(ConsoleLogger consoleLogger) {
        this.consoleLogger = consoleLogger;
        consoleLogger.debug("Starting operation: store");
    }

    /**
     * Each call recomputes the elapsed time and rebuilds the maps from the entries' current state,
     * so the result is a snapshot.
     */
    public OperationSummaries.StoreSummary summarize() {
        var duration = Duration.between(startedAt, Instant.now());
        consoleLogger.debugFormat("Completed %s store operations in %s ms", entries.size(), duration.toMillis());

        // group by type of cache entry and outcome of the store operation
        Map<CacheEntryKind, Map<OperationSummaries.StoreSummary.StoreOutcome, LongSummaryStatistics>> statsByKindAndOutcome =
            entries.stream()
                .collect(Collectors.groupingBy(
                    StoreEntry::getKind,
                    Collectors.groupingBy(
                        StoreEntry::getOutcome,
                        Collectors.summarizingLong(StoreEntry::getBytes)
                    )
                ));

        // Written out here because summarizeByKeyAndState only accepts RestoreEntry lists. It
        // produces the same nesting, keyed by element type.
        Map<ContentElementType, Map<OperationSummaries.StoreSummary.StoreOutcome, LongSummaryStatistics>> statsByEntryTypeAndOutcome = entries.stream()
            .collect(Collectors.groupingBy(
                StoreEntry::getEntryType,
                Collectors.groupingBy(
                    StoreEntry::getOutcome,
                    Collectors.summarizingLong(StoreEntry::getBytes)
                )
            ));

        // Duration maps go through sumDurationsByKey. An EXISTING entry adds its bytes to the
        // stats but zero duration, because markExisting never sets duration.
        return new DefaultStoreSummary(
            statsByKindAndOutcome,
            sumDurationsByKey(entries, StoreEntry::getKind, StoreEntry::getDuration),
            statsByEntryTypeAndOutcome,
            sumDurationsByKey(entries, StoreEntry::getEntryType, StoreEntry::getDuration),
            duration
        );
    }

    /**
     * Creates a manifest entry with no path or content type, so its logs show only the key.
     */
    public StoreEntry startEntry(String cacheKey) {
        return addEntry(
            ContentElementType.ManifestElementType.instance(),
            cacheKey,
            Optional.empty(),
            Optional.empty()
        );
    }

    public StoreEntry startEntry(
        ContentElementType contentElementType,
        String cacheKey,
        Path cachePath,
        ContentRoot.ContentRootType contentType
    ) {
        return addEntry(
            contentElementType,
            cacheKey,
            Optional.of(cachePath),
            Optional.of(contentType)
        );
    }

    /**
     * Registration happens here, before start(), so every entry handed out is counted, and it
     * stays STARTED if never marked.
     */
    private StoreEntry addEntry(
        ContentElementType contentElementType,
        String cacheKey,
        Optional<Path> cachePath,
        Optional<ContentRoot.ContentRootType> contentType
    ) {
        var storeEntry = new StoreEntry(contentElementType, cacheKey, cachePath, contentType, consoleLogger);
        entries.add(storeEntry);
        return storeEntry;
    }

    public static class StoreEntry {

        private final ConsoleLogger consoleLogger;
        private final ContentElementType entryType;
        private final String cacheKey;
        private final Optional<Path> cachePath;
        private final Optional<ContentRoot.ContentRootType> contentType;

        /**
         * Null until start(); markStored throws NullPointerException if start() was never called.
         */
        @Nullable
        private volatile Instant startedAt;
        OperationSummaries.StoreSummary.StoreOutcome outcome = OperationSummaries.StoreSummary.StoreOutcome.STARTED;

        /**
         * These stay zero unless a mark method sets them: markStored sets both, markExisting sets
         * only bytes.
         */
        Duration duration = Duration.ZERO;
        long bytes = 0L;

        StoreEntry(
            ContentElementType contentElementType,
            String cacheKey,
            Optional<Path> cachePath,
            Optional<ContentRoot.ContentRootType> contentType,
            ConsoleLogger consoleLogger
        ) {
            this.entryType = contentElementType;
            this.cacheKey = cacheKey;
            this.cachePath = cachePath;
            this.contentType = contentType;
            this.consoleLogger = consoleLogger;
        }

        public void start() {
            outcome = OperationSummaries.StoreSummary.StoreOutcome.STARTED;
            startedAt = Instant.now();
        }

        /**
         * Example: start() at time t, then markStored(2048) 300 ms later, records 2048 bytes and a
         * 300 ms duration, and logs both through StorageSize and DurationFormat.
         */
        public void markStored(long storedBytes) {
            outcome = OperationSummaries.StoreSummary.StoreOutcome.STORED;
            bytes = storedBytes;
            duration = Duration.between(Objects.requireNonNull(startedAt), Instant.now());

            var bytesDescription = StorageSize.ofBytes(storedBytes);

            consoleLogger.debugFormat(
                "Stored %s (key: %s%s%s, %s in %s)",
                describeKind(),
                cacheKey,
                contentTypeLog(contentType),
                cachePathLog(cachePath),
                bytesDescription,
                DurationFormat.format(duration)
            );
        }

        /**
         * Records the expected size as bytes, so existing content still adds to totalBytes and
         * bytesForKind under EXISTING. Its duration stays zero.
         */
        public void markExisting(long expectedBytes) {
            outcome = OperationSummaries.StoreSummary.StoreOutcome.EXISTING;
            bytes = expectedBytes;
            consoleLogger.debugFormat("Content already exists in cache (key: %s%s%s)",
                cacheKey,
                contentTypeLog(contentType),
                cachePathLog(cachePath)
            );
        }

        /**
         * Warn-level log with key, type and path; bytes and duration keep their values.
         */
        public void markFailed(String errorMessage) {
            outcome = OperationSummaries.StoreSummary.StoreOutcome.FAILED;
            consoleLogger.warnFormat("Could not store %s (key: %s%s%s, reason: %s)",
                describeKind(),
                cacheKey,
                contentTypeLog(contentType),
                cachePathLog(cachePath),
                errorMessage
            );
        }

        /**
         * Same FAILED outcome as markFailed, but the log holds only the message and throwable.
         */
        public void markError(String failureMessage, Throwable error) {
            outcome = OperationSummaries.StoreSummary.StoreOutcome.FAILED;
            consoleLogger.errorWithCause(failureMessage, error);
        }

        private OperationSummaries.StoreSummary.StoreOutcome getOutcome() {
            return outcome;
        }

        private long getBytes() {
            return bytes;
        }

        private ContentElementType getEntryType() {
            return entryType;
        }

        /**
         * Derived from the element type, so several element types can fold into one kind.
         */
        private CacheEntryKind getKind() {
            return entryType.kind();
        }

        private Duration getDuration() {
            return duration;
        }

        /**
         * Only IMAGE_ENTRY is called image; all other kinds read as content.
         */
        private String describeKind() {
            return getKind() == CacheEntryKind.IMAGE_ENTRY ? "image" : "content";
        }

        /**
         * An empty path gives an empty suffix; otherwise the suffix is ", path: " followed by the
         * path.
         */
        private static String cachePathLog(Optional<Path> cachePath) {
            return cachePath.map(path -> ", path: %s".formatted(path)).orElse("");
        }

        private static String contentTypeLog(Optional<ContentRoot.ContentRootType> contentType) {
            return contentType.map(type -> ", type: %s".formatted(type.displayName)).orElse("");
        }
    }

    /**
     * Private implementation of StoreSummary. Lookups that miss fall back to a zero count, zero
     * bytes or Duration.ZERO.
     */
    private record DefaultStoreSummary(
        Map<CacheEntryKind, Map<OperationSummaries.StoreSummary.StoreOutcome, LongSummaryStatistics>> statsByKindAndOutcome,
        Map<CacheEntryKind, Duration> durationByKind,
        Map<ContentElementType, Map<OperationSummaries.StoreSummary.StoreOutcome, LongSummaryStatistics>> statsByEntryTypeAndOutcome,
        Map<ContentElementType, Duration> durationByEntryType,
        Duration duration
    ) implements OperationSummaries.StoreSummary {

        /**
         * Counts every entry whatever its outcome, including ones still STARTED.
         */
        @Override
        public long totalCount() {
            return statsByKindAndOutcome.values().stream()
                .flatMap(counters -> counters.values().stream())
                .mapToLong(LongSummaryStatistics::getCount)
                .sum();
        }

        /**
         * Includes STORED and EXISTING bytes alike; FAILED entries add whatever their bytes field
         * holds.
         */
        @Override
        public long totalBytes() {
            return statsByKindAndOutcome.values().stream()
                .flatMap(counters -> counters.values().stream())
                .mapToLong(LongSummaryStatistics::getSum)
                .sum();
        }

        /**
         * Example: three image entries, two STORED and one EXISTING, give
         * countForKind(IMAGE_ENTRY, STORED) = 2. A kind or outcome never seen returns 0 through
         * EMPTY_STATISTICS.
         */
        @Override
        public long countForKind(
            CacheEntryKind entryType,
            OperationSummaries.StoreSummary.StoreOutcome outcome
        ) {
            return statsByKindAndOutcome.getOrDefault(entryType, Collections.emptyMap())
                .getOrDefault(outcome, EMPTY_STATISTICS)
                .getCount();
        }

        @Override
        public long countForElementType(
            ContentElementType entryType,
            OperationSummaries.StoreSummary.StoreOutcome outcome
        ) {
            return statsByEntryTypeAndOutcome.getOrDefault(entryType, Collections.emptyMap())
                .getOrDefault(outcome, EMPTY_STATISTICS)
                .getCount();
        }

        @Override
        public long bytesForKind(
            CacheEntryKind entryType,
            OperationSummaries.StoreSummary.StoreOutcome outcome
        ) {
            return statsByKindAndOutcome.getOrDefault(entryType, Collections.emptyMap())
                .getOrDefault(outcome, EMPTY_STATISTICS)
                .getSum();
        }

        @Override
        public long bytesForElementType(
            ContentElementType entryType,
            OperationSummaries.StoreSummary.StoreOutcome outcome
        ) {
            return statsByEntryTypeAndOutcome.getOrDefault(entryType, Collections.emptyMap())
                .getOrDefault(outcome, EMPTY_STATISTICS)
                .getSum();
        }

        @Override
        public Duration durationForKind(CacheEntryKind entryType) {
            // A kind with no entries gives Duration.ZERO.
            return durationByKind.getOrDefault(entryType, Duration.ZERO);
        }

        @Override
        public Duration durationForElementType(ContentElementType entryType) {
            return durationByEntryType.getOrDefault(entryType, Duration.ZERO);
        }

        /**
         * Has the same keys as statsByEntryTypeAndOutcome, because both maps are grouped from the
         * same entries by the same element type.
         */
        @Override
        public Set<ContentElementType> elementTypes() {
            return durationByEntryType.keySet();
        }

        public Map<CacheEntryKind, Map<OperationSummaries.StoreSummary.StoreOutcome, LongSummaryStatistics>> statsByKindAndOutcome() {
            return statsByKindAndOutcome;
        }

        public Map<CacheEntryKind, Duration> durationByKind() {
            return durationByKind;
        }

        public Map<ContentElementType, Map<OperationSummaries.StoreSummary.StoreOutcome, LongSummaryStatistics>> statsByEntryTypeAndOutcome() {
            return statsByEntryTypeAndOutcome;
        }

        public Map<ContentElementType, Duration> durationByEntryType() {
            return durationByEntryType;
        }

        @Override
        public Duration duration() {
            return duration;
        }
    }
}
