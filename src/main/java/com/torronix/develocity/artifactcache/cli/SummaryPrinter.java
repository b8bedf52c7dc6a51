package com.torronix.develocity.artifactcache.cli;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToLongBiFunction;

import com.torronix.develocity.artifactcache.obfuscated.cli.ImageNames;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheEntryKind;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.format.DurationFormat;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries.OperationSummary;
import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries.StoreSummary;
import com.torronix.enterprise.java.storage.StorageSize;

/**
 * Prints store and restore summaries: per entry kind, then per element type, the count and size of
 * each outcome that occurred.
 */
final class SummaryPrinter {

    private static final List<CacheEntryKind> KINDS = List.of(CacheEntryKind.ARTIFACT_CACHE_ENTRY, CacheEntryKind.SETUP_CACHE_ENTRY, CacheEntryKind.IMAGE_ENTRY);

    private SummaryPrinter() {
    }

    static void printStore(ConsoleLogger logger, String imageName, StoreSummary summary) {
        logger.infoFormat("Store summary for image '%s': %d entries, %s in %s",
            imageName, summary.totalCount(), StorageSize.ofBytes(summary.totalBytes()), DurationFormat.format(summary.duration()));
        StoreSummary.StoreOutcome[] outcomes = StoreSummary.StoreOutcome.values();
        for (CacheEntryKind kind : KINDS) {
            print(logger, "  " + label(kind), outcomes, (outcome, bytes) -> bytes ? summary.bytesForKind(kind, outcome) : summary.countForKind(kind, outcome));
        }
        for (ContentElementType type : sorted(summary.elementTypes())) {
            print(logger, "  - " + type.typeName(), outcomes, (outcome, bytes) -> bytes ? summary.bytesForElementType(type, outcome) : summary.countForElementType(type, outcome));
        }
    }

    static void printRestore(ConsoleLogger logger, ImageNames imageNames, OperationSummary summary, boolean dryRun) {
        String image = summary.findUsedManifestName().map(imageNames::resolveActualName).orElse(null);
        if (image == null) {
            logger.infoFormat("No image found for %s", imageNames.formatActualNames());
        } else {
            logger.infoFormat("%s summary for image '%s': %d entries, %s in %s", dryRun ? "Restore dry run" : "Restore",
                image, summary.totalCount(), StorageSize.ofBytes(summary.totalBytes()), DurationFormat.format(summary.duration()));
        }
        summary.findRefreshReason().ifPresent(reason -> logger.infoFormat("Refreshed: %s", reason));
        OperationSummary.OperationOutcome[] outcomes = OperationSummary.OperationOutcome.values();
        for (CacheEntryKind kind : KINDS) {
            print(logger, "  " + label(kind), outcomes, (outcome, bytes) -> bytes ? summary.bytesForKind(kind, outcome) : summary.countForKind(kind, outcome));
        }
        for (ContentElementType type : sorted(summary.elementTypes())) {
            print(logger, "  - " + type.typeName(), outcomes, (outcome, bytes) -> bytes ? summary.bytesForElementType(type, outcome) : summary.countForElementType(type, outcome));
        }
    }

    /**
     * Prints nothing when no outcome occurred; bytes are shown only where there are any.
     */
    private static <O extends Enum<O>> void print(ConsoleLogger logger, String label, O[] outcomes, ToLongBiFunction<O, Boolean> figure) {
        List<String> parts = new ArrayList<>();
        for (O outcome : outcomes) {
            long count = figure.applyAsLong(outcome, false);
            if (count > 0) {
                long bytes = figure.applyAsLong(outcome, true);
                String name = outcome.name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
                parts.add(bytes > 0 ? "%d %s (%s)".formatted(count, name, StorageSize.ofBytes(bytes)) : "%d %s".formatted(count, name));
            }
        }
        if (!parts.isEmpty()) {
            logger.progress(label + ": " + String.join(", ", parts));
        }
    }

    private static String label(CacheEntryKind kind) {
        return switch (kind) {
            case ARTIFACT_CACHE_ENTRY -> "Artifact Cache";
            case SETUP_CACHE_ENTRY -> "Setup Cache";
            case IMAGE_ENTRY -> "Image";
        };
    }

    private static List<ContentElementType> sorted(java.util.Set<ContentElementType> types) {
        return types.stream()
            .filter(type -> type.kind() != CacheEntryKind.IMAGE_ENTRY)
            .sorted(Comparator.comparing(ContentElementType::typeName))
            .toList();
    }
}
