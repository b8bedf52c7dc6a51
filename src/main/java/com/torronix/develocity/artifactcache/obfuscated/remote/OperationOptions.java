/*
 * Holds the restore's dry-run and refresh settings as an immutable record, apart from the
 * command-line options class.
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

import java.time.Period;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.cli.RestoreOptions;
import com.torronix.enterprise.java.storage.StorageSize;

/**
 * The restore's dry-run and refresh rules.
 */
public record OperationOptions(
    boolean dryRun,
    boolean refreshNow,
    Period refreshEveryPeriod,
    @Nullable Integer refreshEveryGeneration,
    @Nullable StorageSize refreshOnSizeLimitDelta,
    @Nullable Double refreshOnSizeLimitPercent
) {

    /**
     * Copies the six values as they are. Nulls in the three optional refresh thresholds pass
     * through, and nothing is checked here.
     */
    public static OperationOptions of(RestoreOptions options) {
        return new OperationOptions(
            options.dryRun,
            options.refreshNow,
            options.refreshEveryPeriod,
            options.refreshEveryGeneration,
            options.refreshOnSizeLimitDelta,
            options.refreshOnSizeLimitPercent
        );
    }
}
