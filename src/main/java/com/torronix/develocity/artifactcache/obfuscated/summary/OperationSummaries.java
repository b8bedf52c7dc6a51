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

    interface StoreSummary extends Totals {

        long countForKind(CacheEntryKind entryType, StoreOutcome outcome);

        long countForElementType(ContentElementType entryType, StoreOutcome outcome);

        long bytesForKind(CacheEntryKind entryType, StoreOutcome outcome);

        long bytesForElementType(ContentElementType entryType, StoreOutcome outcome);

        Duration durationForKind(CacheEntryKind entryType);

        Duration durationForElementType(ContentElementType entryType);

        Set<ContentElementType> elementTypes();

        enum StoreOutcome {
            STARTED,
            STORED,
            EXISTING,
            FAILED
        }
    }

    interface OperationSummary extends Totals {

        long countForKind(CacheEntryKind entryType, OperationOutcome outcome);

        long countForElementType(ContentElementType entryType, OperationOutcome outcome);

        long bytesForKind(CacheEntryKind entryType, OperationOutcome outcome);

        long bytesForElementType(ContentElementType entryType, OperationOutcome outcome);

        Duration durationForKind(CacheEntryKind entryType);

        Duration durationForElementType(ContentElementType entryType);

        Set<ContentElementType> elementTypes();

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
