/*
 * Records the restore steps of one operation and turns them into a summary. Callers get a
 * RestoreEntry from startEntry, call start() on it, then one mark method, which updates the entry
 * and logs the result. buildSummary later groups every entry in the list, whatever its state, by
 * cache entry kind and by element type. It counts entries and bytes per outcome, sums durations,
 * and wraps these maps with the elapsed time in a RestoreSummary.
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

import org.apache.commons.lang3.StringUtils;

public class RestoreOperation extends OperationStatistics {

    /**
     * Every entry handed out by startEntry is kept here in creation order and read by
     * buildSummary.
     */
    private final List<RestoreEntry> entries = new ArrayList<>();
    /**
     * Taken when the operation is constructed; buildSummary measures the total duration from this
     * instant.
     */
    private final Instant startedAt = Instant.now();
    private final ConsoleLogger consoleLogger;

    public RestoreOperation(ConsoleLogger consoleLogger) {
        this.consoleLogger = consoleLogger;

        consoleLogger.debug("Starting operation: restore");
    }

    public OperationSummaries.OperationSummary buildSummary(
        @Nullable String usedManifestName,
        @Nullable String refreshReason
    ) {
        // Recomputed on each call, so two calls give different durations.
        var duration = Duration.between(startedAt, Instant.now());
        consoleLogger.debugFormat("Completed %s restore operations in %s ms", entries.size(), duration.toMillis());

        // The maps are built here from the entries' current fields, so an entry marked after this
        // call does not change a summary already returned. Example: two image entries restored
        // with 100 and 50 bytes and one entry of another kind not found give image to RESTORED
        // with count 2 and sum 150, and a totalCount of 3.
        return new RestoreSummary(
            usedManifestName,
            refreshReason,
            summarizeByKeyAndState(entries, RestoreEntry::getKind, RestoreEntry::getOutcome, RestoreEntry::getBytes),
            sumDurationsByKey(entries, RestoreEntry::getKind, RestoreEntry::getDuration),
            summarizeByKeyAndState(entries, RestoreEntry::getEntryType, RestoreEntry::getOutcome, RestoreEntry::getBytes),
            sumDurationsByKey(entries, RestoreEntry::getEntryType, RestoreEntry::getDuration),
            duration
        );
    }

    /**
     * Passes no manifest name and no refresh reason, so both find methods of the result return
     * empty.
     */
    public OperationSummaries.OperationSummary summarize() {
        return buildSummary(null, null);
    }

    /**
     * Uses the manifest element type with no path or content type, so this entry's log lines show
     * only the key.
     */
    public RestoreEntry startEntry(String cacheKey) {
        return addEntry(
            ContentElementType.ManifestElementType.instance(),
            cacheKey,
            Optional.empty(),
            Optional.empty()
        );
    }

    public RestoreEntry startEntry(
        ContentElementType entryType,
        String cacheKey,
        Path cachePath,
        ContentRoot.ContentRootType contentType
    ) {
        return addEntry(entryType, cacheKey, Optional.of(cachePath), Optional.of(contentType));
    }

    /**
     * The entry is appended before it is returned, so it is counted in the summary even if start()
     * or a mark method is never called. Such an entry stays STARTED with zero bytes and zero
     * duration.
     */
    private RestoreEntry addEntry(
        ContentElementType entryType,
        String cacheKey,
        Optional<Path> cachePath,
        Optional<ContentRoot.ContentRootType> contentType
    ) {
        var restoreEntry = new RestoreEntry(entryType, cacheKey, cachePath, contentType, consoleLogger);
        entries.add(restoreEntry);
        return restoreEntry;
    }

    public static class RestoreEntry {
        private final ConsoleLogger consoleLogger;
        private final String cacheKey;
        private final Optional<Path> cachePath;
        private final Optional<ContentRoot.ContentRootType> contentType;
        private final ContentElementType entryType;

        /**
         * Null until start() is called; markRestored requires it to be set.
         */
        @Nullable
        private volatile Instant startedAt;
        /**
         * Starts as STARTED, so entries that are never marked are still grouped under that
         * outcome.
         */
        OperationSummaries.OperationSummary.OperationOutcome outcome = OperationSummaries.OperationSummary.OperationOutcome.STARTED;

        /**
         * These stay zero unless markRestored sets them; the other mark methods leave them
         * unchanged.
         */
        Duration duration = Duration.ZERO;
        long bytes = 0L;

        RestoreEntry(
            ContentElementType entryType,
            String cacheKey,
            Optional<Path> cachePath,
            Optional<ContentRoot.ContentRootType> contentType,
            ConsoleLogger consoleLogger
        ) {
            this.entryType = entryType;
            this.cacheKey = cacheKey;
            this.cachePath = cachePath;
            this.contentType = contentType;
            this.consoleLogger = consoleLogger;
        }

        /**
         * Must come before markRestored. Calling it again resets the outcome and restarts the
         * clock.
         */
        public void start() {
            this.outcome = OperationSummaries.OperationSummary.OperationOutcome.STARTED;
            this.startedAt = Instant.now();
        }

        /**
         * Duration runs from start() to now. Without a prior start(), requireNonNull throws
         * NullPointerException after the outcome and bytes have already been changed.
         */
        public void markRestored(long restoredBytes) {
            this.outcome = OperationSummaries.OperationSummary.OperationOutcome.RESTORED;
            this.bytes = restoredBytes;
            this.duration = Duration.between(Objects.requireNonNull(startedAt), Instant.now());

            var bytesDescription = StorageSize.ofBytes(restoredBytes);

            consoleLogger.debugFormat(
                "Restored %s (key: %s%s%s, %s in %s)",
                describeKind(),
                cacheKey,
                contentTypeLog(contentType),
                cachePathLog(cachePath),
                bytesDescription,
                DurationFormat.format(duration)
            );
        }

        /**
         * Only the outcome changes; bytes and duration keep their values. The kind word starts the
         * message, so it is capitalized to Image or Content.
         */
        public void markNotFound() {
            outcome = OperationSummaries.OperationSummary.OperationOutcome.NOT_FOUND;
            consoleLogger.debugFormat("%s not found in cache (key: %s%s%s)",
                StringUtils.capitalize(describeKind()),
                cacheKey,
                contentTypeLog(contentType),
                cachePathLog(cachePath)
            );
        }

        /**
         * Records SKIPPED and logs that the content already exists in the target. Bytes and
         * duration are left as they were.
         */
        public void markSkipped() {
            outcome = OperationSummaries.OperationSummary.OperationOutcome.SKIPPED;
            consoleLogger.debugFormat("Content already exists in target (key: %s%s%s)",
                cacheKey,
                contentTypeLog(contentType),
                cachePathLog(cachePath)
            );
        }

        /**
         * Logged at warn level with key, type and path, and shares the FAILED outcome with
         * markError.
         */
        public void markFailed(String failureMessage) {
            outcome = OperationSummaries.OperationSummary.OperationOutcome.FAILED;
            consoleLogger.warnFormat("Could not restore %s (key: %s%s%s, reason: %s)",
                describeKind(),
                cacheKey,
                contentTypeLog(contentType),
                cachePathLog(cachePath),
                failureMessage
            );
        }

        /**
         * Records FAILED like markFailed, but logs only the given message and throwable, without
         * the key, type or path.
         */
        public void markError(String failureMessage, Throwable error) {
            outcome = OperationSummaries.OperationSummary.OperationOutcome.FAILED;
            this.consoleLogger.errorWithCause(failureMessage, error);
        }

        private OperationSummaries.OperationSummary.OperationOutcome getOutcome() {
            return outcome;
        }

        private long getBytes() {
            return bytes;
        }

        private Duration getDuration() {
            return duration;
        }

        /**
         * The kind comes from the element type, so different element types can share one kind and
         * merge in the by-kind maps.
         */
        private CacheEntryKind getKind() {
            return entryType.kind();
        }

        private ContentElementType getEntryType() {
            return entryType;
        }

        /**
         * IMAGE_ENTRY reads as image; every other kind reads as content.
         */
        private String describeKind() {
            return getKind() == CacheEntryKind.IMAGE_ENTRY
                ? "image"
                : "content";
        }

        /**
         * Example: a path /a/b yields ", path: /a/b". An empty Optional yields an empty string, so
         * manifest entries log no path.
         */
        private static String cachePathLog(Optional<Path> cachePath) {
            return cachePath.map(path -> ", path: %s".formatted(path)).orElse("");
        }

        /**
         * Uses the type's displayName in the same leading-comma form as cachePathLog.
         */
        private static String contentTypeLog(Optional<ContentRoot.ContentRootType> contentType) {
            return contentType.map(type -> ", type: %s".formatted(type.displayName)).orElse("");
        }
    }

    /**
     * Read-only view over the maps built by buildSummary. Lookups that miss fall back to a zero
     * count, zero bytes or Duration.ZERO.
     */
    public record RestoreSummary(
        @Nullable String usedManifestName,
        @Nullable String refreshReason,
        Map<CacheEntryKind, Map<OperationSummaries.OperationSummary.OperationOutcome, LongSummaryStatistics>> statsByKindAndOutcome,
        Map<CacheEntryKind, Duration> durationByKind,
        Map<ContentElementType, Map<OperationSummaries.OperationSummary.OperationOutcome, LongSummaryStatistics>> statsByEntryTypeAndOutcome,
        Map<ContentElementType, Duration> durationByEntryType,
        Duration duration
    ) implements OperationSummaries.OperationSummary {

        /**
         * Adds the counts of every outcome of every kind, so the total equals the number of
         * entries, including ones still STARTED or FAILED.
         */
        @Override
        public long totalCount() {
            return statsByKindAndOutcome.values().stream()
                .flatMap(counters -> counters.values().stream())
                .mapToLong(LongSummaryStatistics::getCount)
                .sum();
        }

        /**
         * Sums bytes across all kinds and outcomes. Entries not marked restored add only what
         * their bytes field holds, which is zero for a fresh entry.
         */
        @Override
        public long totalBytes() {
            return statsByKindAndOutcome.values().stream()
                .flatMap(counters -> counters.values().stream())
                .mapToLong(LongSummaryStatistics::getSum)
                .sum();
        }

        /**
         * A missing kind yields an empty map and a missing outcome yields EMPTY_STATISTICS, so
         * absent pairs count 0.
         */
        @Override
        public long countForKind(
            CacheEntryKind entryType,
            OperationSummaries.OperationSummary.OperationOutcome outcome
        ) {
            return statsByKindAndOutcome.getOrDefault(entryType, Collections.emptyMap())
                .getOrDefault(outcome, EMPTY_STATISTICS)
                .getCount();
        }

        /**
         * Uses the same fallback as countForKind, but keyed by element type.
         */
        @Override
        public long countForElementType(
            ContentElementType entryType,
            OperationSummaries.OperationSummary.OperationOutcome outcome
        ) {
            return statsByEntryTypeAndOutcome.getOrDefault(entryType, Collections.emptyMap())
                .getOrDefault(outcome, EMPTY_STATISTICS)
                .getCount();
        }

        @Override
        public long bytesForKind(
            CacheEntryKind entryType,
            OperationSummaries.OperationSummary.OperationOutcome outcome
        ) {
            return statsByKindAndOutcome.getOrDefault(entryType, Collections.emptyMap())
                .getOrDefault(outcome, EMPTY_STATISTICS)
                .getSum();
        }

        @Override
        public long bytesForElementType(
            ContentElementType entryType,
            OperationSummaries.OperationSummary.OperationOutcome outcome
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
         * Holds every element type with at least one entry, since every entry adds to
         * durationByEntryType, even with zero duration.
         */
        @Override
        public Set<ContentElementType> elementTypes() {
            return durationByEntryType.keySet();
        }

        @Override
        public Optional<String> findUsedManifestName() {
            // Empty when summarize() built this summary or when the name passed in was null.
            return Optional.ofNullable(usedManifestName);
        }

        @Override
        public Optional<String> findRefreshReason() {
            return Optional.ofNullable(refreshReason);
        }

        @Nullable
        public String usedManifestName() {
            return usedManifestName;
        }

        @Nullable
        public String refreshReason() {
            return refreshReason;
        }

        public Map<CacheEntryKind, Map<OperationSummaries.OperationSummary.OperationOutcome, LongSummaryStatistics>> statsByKindAndOutcome() {
            return statsByKindAndOutcome;
        }

        public Map<CacheEntryKind, Duration> durationByKind() {
            return durationByKind;
        }

        public Map<ContentElementType, Map<OperationSummaries.OperationSummary.OperationOutcome, LongSummaryStatistics>> statsByEntryTypeAndOutcome() {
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
