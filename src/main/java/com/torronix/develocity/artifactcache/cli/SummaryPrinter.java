/*
 * Turns store and restore summaries into log lines: a heading at info level, then one progress
 * line per entry kind in the fixed KINDS order and one per element type. Both summaries are read
 * through the Breakdown interface, parameterized by their own outcome enum, so one printBreakdown
 * serves both. print drops lines where nothing happened.
 */
package com.torronix.develocity.artifactcache.cli;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.ToLongFunction;

import com.torronix.develocity.artifactcache.obfuscated.cli.ImageNames;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheEntryKind;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.format.DurationFormat;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries.Breakdown;
import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries.OperationSummary;
import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries.StoreSummary;
import com.torronix.enterprise.java.storage.StorageSize;

/**
 * Prints store and restore summaries: per entry kind, then per element type, the count and size of
 * each outcome that occurred.
 */
final class SummaryPrinter {

    /**
     * Fixes the order of the per-kind lines; a new kind must be added here as well as in label.
     */
    private static final List<CacheEntryKind> KINDS = List.of(CacheEntryKind.ARTIFACT_CACHE_ENTRY, CacheEntryKind.SETUP_CACHE_ENTRY, CacheEntryKind.IMAGE_ENTRY);

    private SummaryPrinter() {
    }

    static void printStore(ConsoleLogger logger, String imageName, StoreSummary summary) {
        logger.infoFormat("Store summary for image '%s': %d entries, %s in %s",
            imageName, summary.totalCount(), StorageSize.ofBytes(summary.totalBytes()), DurationFormat.format(summary.duration()));
        printBreakdown(logger, summary, StoreSummary.StoreOutcome.values());
    }

    static void printRestore(ConsoleLogger logger, ImageNames imageNames, OperationSummary summary, boolean dryRun) {
        // A summary that used no manifest yields null and the "No image found" line; the refresh
        // reason and the breakdown are still printed after it.
        String image = summary.findUsedManifestName().map(imageNames::resolveActualName).orElse(null);
        if (image == null) {
            logger.infoFormat("No image found for %s", imageNames.formatActualNames());
        } else {
            logger.infoFormat("%s summary for image '%s': %d entries, %s in %s", dryRun ? "Restore dry run" : "Restore",
                image, summary.totalCount(), StorageSize.ofBytes(summary.totalBytes()), DurationFormat.format(summary.duration()));
        }
        summary.findRefreshReason().ifPresent(reason -> logger.infoFormat("Refreshed: %s", reason));
        printBreakdown(logger, summary, OperationSummary.OperationOutcome.values());
    }

    private static <O extends Enum<O>> void printBreakdown(ConsoleLogger logger, Breakdown<O> summary, O[] outcomes) {
        for (CacheEntryKind kind : KINDS) {
            print(logger, "  " + label(kind), outcomes, outcome -> summary.countForKind(kind, outcome), outcome -> summary.bytesForKind(kind, outcome));
        }
        // Element types of the IMAGE_ENTRY kind get no line of their own. The rest are sorted by
        // type name, whatever order the summary gives them in.
        summary.elementTypes().stream()
            .filter(type -> type.kind() != CacheEntryKind.IMAGE_ENTRY)
            .sorted(Comparator.comparing(ContentElementType::typeName))
            .forEach(type -> print(logger, "  - " + type.typeName(), outcomes,
                outcome -> summary.countForElementType(type, outcome), outcome -> summary.bytesForElementType(type, outcome)));
    }

    /**
     * Prints nothing when no outcome occurred; bytes are shown only where there are any.
     */
    private static <O extends Enum<O>> void print(ConsoleLogger logger, String label, O[] outcomes, ToLongFunction<O> count, ToLongFunction<O> bytes) {
        List<String> parts = new ArrayList<>();
        for (O outcome : outcomes) {
            if (count.applyAsLong(outcome) > 0) {
                // Locale.ROOT keeps lower-casing the same under every system locale; a constant
                // A_B prints as "a b".
                String name = outcome.name().toLowerCase(Locale.ROOT).replace('_', ' ');
                long size = bytes.applyAsLong(outcome);
                // With counts of 2 and 0, and 2048 bytes for the first outcome, only the first
                // gives a part, with its size in parentheses; the zero-count outcome is skipped.
                parts.add(size > 0
                    ? "%d %s (%s)".formatted(count.applyAsLong(outcome), name, StorageSize.ofBytes(size))
                    : "%d %s".formatted(count.applyAsLong(outcome), name));
            }
        }
        if (!parts.isEmpty()) {
            logger.progress(label + ": " + String.join(", ", parts));
        }
    }

    private static String label(CacheEntryKind kind) {
        // The switch expression has no default, so adding a CacheEntryKind breaks compilation here
        // until the new kind gets a label.
        return switch (kind) {
            case ARTIFACT_CACHE_ENTRY -> "Artifact Cache";
            case SETUP_CACHE_ENTRY -> "Setup Cache";
            case IMAGE_ENTRY -> "Image";
        };
    }
}
