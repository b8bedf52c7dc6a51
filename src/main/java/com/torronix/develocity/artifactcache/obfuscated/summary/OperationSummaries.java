/*
 * Declares the read-only view of a finished store or restore. It gives overall totals, plus counts
 * and bytes split by entry kind or element type and by an outcome enum; durations are split only
 * by kind or type. The store and restore summaries differ in their outcome enum, and a restore
 * also reports the manifest it used and the reason it refreshed.
 */
package com.torronix.develocity.artifactcache.obfuscated.summary;

import java.time.Duration;
import java.util.Optional;
import java.util.Set;

import com.torronix.develocity.artifactcache.obfuscated.content.CacheEntryKind;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentElementType;

/**
 * The summaries that a store and a restore give back: counts, bytes and durations per entry kind
 * and per element type, by outcome.
 */
public interface OperationSummaries {

    interface Totals {

        long totalCount();

        long totalBytes();

        Duration duration();
    }

    /**
     * Counts, bytes and durations per entry kind and per element type, by outcome.
     */
    interface Breakdown<O extends Enum<O>> extends Totals {

        long countForKind(CacheEntryKind entryType, O outcome);

        long countForElementType(ContentElementType entryType, O outcome);

        long bytesForKind(CacheEntryKind entryType, O outcome);

        long bytesForElementType(ContentElementType entryType, O outcome);

        /**
         * There is no outcome parameter: durations are kept per kind, not per outcome.
         */
        Duration durationForKind(CacheEntryKind entryType);

        Duration durationForElementType(ContentElementType entryType);

        Set<ContentElementType> elementTypes();
    }

    interface StoreSummary extends Breakdown<StoreSummary.StoreOutcome> {

        enum StoreOutcome {
            STARTED,
            STORED,
            EXISTING,
            FAILED
        }
    }

    interface OperationSummary extends Breakdown<OperationSummary.OperationOutcome> {

        /**
         * Empty when no manifest name is recorded.
         */
        Optional<String> findUsedManifestName();

        Optional<String> findRefreshReason();

        enum OperationOutcome {
            STARTED,
            RESTORED,
            NOT_FOUND,
            SKIPPED,
            FAILED
        }
    }
}
