/*
 * Turns a store or restore summary into an event payload for the metrics file. Both public
 * factories go through one generic method that reads the totals. It then reads a count and byte
 * total for every entry kind crossed with every outcome of the operation.
 */
package com.torronix.develocity.artifactcache.obfuscated.data;

import java.util.ArrayList;
import java.util.List;

import com.torronix.develocity.artifactcache.obfuscated.content.CacheEntryKind;
import com.torronix.develocity.artifactcache.obfuscated.event.EventType;
import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries;
import com.torronix.obfuscation.KeepRecord;

/**
 * The summary of a store or restore as an event of the cache metrics file: its totals, and the
 * count and bytes for every entry kind and outcome.
 */
@KeepRecord
public record OperationSummaryData(String operation, long totalCount, long totalBytes, long durationMillis, List<Figure> figures) implements EventData {

    /**
     * Wire code 1 with major version 1 and minor version 0, carried alongside the payload this
     * record encodes.
     */
    public static final EventType TYPE = new EventType(EventType.Kind.OPERATION_SUMMARY, (short) 1, (short) 1, (short) 0);

    @KeepRecord
    public record Figure(String kind, String outcome, long count, long bytes) {
    }

    public static OperationSummaryData ofStore(OperationSummaries.StoreSummary summary) {
        return of("store", summary, OperationSummaries.StoreSummary.StoreOutcome.values());
    }

    public static OperationSummaryData ofRestore(OperationSummaries.OperationSummary summary) {
        return of("restore", summary, OperationSummaries.OperationSummary.OperationOutcome.values());
    }

    private static <O extends Enum<O>> OperationSummaryData of(String operation, OperationSummaries.Breakdown<O> summary, O[] outcomes) {
        List<Figure> figures = new ArrayList<>();
        // Every combination is listed even when its count is zero, in enum declaration order, so 3
        // kinds and 2 outcomes always give 6 figures. Kinds and outcomes are stored by enum name,
        // so renaming a constant changes the written data.
        for (CacheEntryKind kind : CacheEntryKind.values()) {
            for (O outcome : outcomes) {
                figures.add(new Figure(kind.name(), outcome.name(), summary.countForKind(kind, outcome), summary.bytesForKind(kind, outcome)));
            }
        }
        // toMillis truncates the duration, so 1.9 ms is written as 1.
        return new OperationSummaryData(operation, summary.totalCount(), summary.totalBytes(), summary.duration().toMillis(), List.copyOf(figures));
    }
}
