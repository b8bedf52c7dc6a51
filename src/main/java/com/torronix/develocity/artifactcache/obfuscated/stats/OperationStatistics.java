/*
 * Shared stream helpers that fold a list of recorded cache operations into per-key totals. One
 * sums durations per key. The other nests key, then outcome, and keeps count and byte statistics
 * for each pair.
 */
package com.torronix.develocity.artifactcache.obfuscated.stats;

import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries;

import java.time.Duration;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

class OperationStatistics {

    /**
     * Returned by lookups for key and outcome pairs with no entries, giving a count and sum of
     * zero.
     */
    static final LongSummaryStatistics EMPTY_STATISTICS = new LongSummaryStatistics();

    /**
     * Each group starts at Duration.ZERO and adds with Duration::plus, so entries of 2 s and 3 s
     * under one key give 5 s. Keys with no entries are absent, and groupingBy throws if keyMapper
     * returns null.
     */
    static <K, T> Map<K, Duration> sumDurationsByKey(List<T> operations, Function<T, K> keyMapper, Function<T, Duration> operationDuration) {
        return operations.stream()
            .collect(Collectors.groupingBy(
                keyMapper,
                Collectors.reducing(Duration.ZERO, operationDuration, Duration::plus)
            ));
    }

    /**
     * Only outcomes that actually occur under a key get an inner map entry.
     */
    protected <K> Map<K, Map<OperationSummaries.OperationSummary.OperationOutcome, LongSummaryStatistics>> summarizeByKeyAndState(
        List<RestoreOperation.RestoreEntry> input,
        Function<RestoreOperation.RestoreEntry, K> keyMapper,
        Function<RestoreOperation.RestoreEntry, OperationSummaries.OperationSummary.OperationOutcome> stateMapper,
        ToLongFunction<RestoreOperation.RestoreEntry> sizeMapper
    ) {
        return input.stream()
            .collect(Collectors.groupingBy(
                keyMapper,
                Collectors.groupingBy(
                    stateMapper,
                    Collectors.summarizingLong(sizeMapper)
                )
            ));
    }
}
