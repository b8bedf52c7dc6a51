/*
 * Holds the picocli options that bound the time, concurrency, HTTP mode and batching of cache
 * operations, and turns them into derived values. effectiveMaxWaitTime and resolveConcurrency
 * compute fallbacks, and validate requires the four durations to be strictly positive. httpMode
 * picks one of three modes from two flags. report records the raw settings together with those
 * derived values in a CacheEvent.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import java.nio.file.Path;
import java.time.Duration;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.remote.HttpMode;
import com.torronix.develocity.artifactcache.obfuscated.events.CacheEvent;
import com.torronix.develocity.artifactcache.obfuscated.validation.Validator;

import picocli.CommandLine;

public class CacheOptions {

    // time to wait for the whole command to complete
    @CommandLine.Option(
        names = "--timeout",
        paramLabel = "<duration>",
        description = "Time to wait for the command to complete, in ISO-8601 format (default: '${DEFAULT-VALUE}')",
        defaultValue = "PT10M"
    )
    public Duration timeout;
    // max wait time an operation may spend in the operation timeout bulkhead
    @CommandLine.Option(
        names = "--max-wait-time",
        paramLabel = "<duration>",
        description = "Max wait time an operation can spent in the operation timeout bulkhead (set to --timeout by default)",
        hidden = true
    )
    public @Nullable Duration maxWaitTime;
    // timeout to wait for an individual operation to complete
    @CommandLine.Option(
        names = "--operation-timeout",
        paramLabel = "<duration>",
        description = "Time to wait for an individual operation to complete, in ISO-8601 format (default: '${DEFAULT-VALUE}')",
        defaultValue = "PT60S"
    )
    public Duration operationTimeout;
    // operation concurrency
    @CommandLine.Option(
        names = "--operation-concurrency",
        paramLabel = "<number>",
        description = "The maximum integer number of parallel operations to run (by default, or if set to 0: number of processors * operation-concurrency-factor)",
        defaultValue = "0"
    )
    public int operationConcurrency;
    /**
     * Only used when --operation-concurrency is not positive; see resolveConcurrency.
     */
    @CommandLine.Option(
        names = "--operation-concurrency-factor",
        paramLabel = "<number>",
        description = "A factor to multiply the number of processors with to determine the operation concurrency (default: '${DEFAULT-VALUE}')",
        defaultValue = "1.0"
    )
    public double operationConcurrencyFactor;

    /**
     * Ignored when --http1-preferred is also set, because httpMode checks that flag first.
     */
    @CommandLine.Option(
        names = "--http1-compatibility-mode",
        hidden = true,
        description = "If enabled, it doesn't assume HTTP/2 support on the route to the Develocity Edge server.",
        defaultValue = "false"
    )
    boolean http1CompatibilityMode;

    @CommandLine.Option(
        names = "--http1-preferred",
        hidden = true,
        description = "If enabled, it tries to use HTTP/1 and does not attempt to upgrade.",
        defaultValue = "false"
    )
    boolean http1Preferred;

    @CommandLine.Option(
        names = "--edge-response-timeout",
        hidden = true,
        description = "Time to wait for a response from the Edge, in ISO-8601 format (default: '${DEFAULT-VALUE}')",
        defaultValue = "PT60S"
    )
    public Duration edgeResponseTimeout;

    @CommandLine.Option(
        names = "--use-batched-operations",
        hidden = true,
        description = "If enabled, it uses batched operations to reduce the number of requests (default: '${DEFAULT-VALUE}')",
        defaultValue = "false"
    )
    @Deprecated(forRemoval = true)
    public boolean useBatchedOperations;

    /**
     * Limits the keys per batch check request; validate does not check this value.
     */
    @CommandLine.Option(
        names = "--max-keys-per-batch-check",
        paramLabel = "<number>",
        description = "The maximum integer number of keys to check per batch request when using batched operations (default: '${DEFAULT-VALUE}')",
        defaultValue = "50000",
        hidden = true
    )
    public int maxKeysPerBatchCheck;


    @CommandLine.Option(
        names = "--debug-dump-image-directory",
        paramLabel = "<path>",
        description = "If set, the image of the cache request will be dumped to the given directory (for debugging purposes only)",
        hidden = true
    )
    public @Nullable Path debugDumpImageDirectory;


    /**
     * Without --max-wait-time the whole-command --timeout is used, so with the defaults the wait
     * time is PT10M.
     */
    public Duration effectiveMaxWaitTime() {
        return maxWaitTime == null
            ? timeout
            : maxWaitTime;
    }

    /**
     * A positive --operation-concurrency is used as is. Otherwise the processor count times the
     * factor is truncated toward zero and raised to at least 1. Example: 8 processors with factor
     * 1.0 give 8, while 8 processors with factor 0.1 give (int) 0.8 = 0, raised to 1. A negative
     * setting such as -2 also takes the computed path.
     */
    public int resolveConcurrency() {
        return operationConcurrency > 0 ?
            operationConcurrency :
            Math.max(1, (int) (Runtime.getRuntime().availableProcessors() * operationConcurrencyFactor));
    }

    /**
     * Every duration must be strictly positive, and zero (PT0S) fails just as a negative value
     * does. The max-wait check uses effectiveMaxWaitTime, so without an explicit value it tests
     * --timeout's value under the --max-wait-time message.
     */
    public Validator<CacheOptions> validate() {
        return Validator.of(this)
            .check(options -> !options.timeout.isNegative() && !options.timeout.isZero(), options -> "--timeout has to be positive but was " + options.timeout)
            .check(options -> !options.effectiveMaxWaitTime().isNegative() && !options.effectiveMaxWaitTime().isZero(), options -> "--max-wait-time has to be positive but was " + options.effectiveMaxWaitTime())
            .check(options -> !options.operationTimeout.isNegative() && !options.operationTimeout.isZero(), options -> "--operation-timeout has to be positive but was " + options.operationTimeout)
            .check(options -> !options.edgeResponseTimeout.isNegative() && !options.edgeResponseTimeout.isZero(), options -> "--edge-response-timeout has to be positive but was " + options.edgeResponseTimeout);
    }

    /**
     * --http1-preferred wins over --http1-compatibility-mode; with neither flag set, HTTP/2 with
     * prior knowledge is assumed.
     */
    public HttpMode httpMode() {
        return this.http1Preferred
            ? HttpMode.HTTP1_PREFERRED
            : this.http1CompatibilityMode
                ? HttpMode.HTTP1_COMPATIBILITY
                : HttpMode.HTTP2_PRIOR_KNOWLEDGE;
    }

    /**
     * Fields are filled only when shouldCommit returns true, so the string conversions and the
     * concurrency computation are skipped otherwise. Options that are not set are stored as null
     * rather than as a string. The resolved concurrency is recorded next to the raw settings, so
     * the event shows both the requested and the effective value.
     */
    public void report() {
        CacheEvent event = new CacheEvent();
        if (event.shouldCommit()) {
            event.timeout = timeout.toString();
            event.maxWaitTime = maxWaitTime == null ? null : maxWaitTime.toString();
            event.operationTimeout = operationTimeout.toString();
            event.operationConcurrency = operationConcurrency;
            event.operationConcurrencyFactor = operationConcurrencyFactor;
            event.effectiveOperationConcurrency = resolveConcurrency();
            event.httpMode = httpMode().name();
            event.edgeResponseTimeout = edgeResponseTimeout.toString();
            event.maxKeysPerBatchCheck = maxKeysPerBatchCheck;
            event.debugDumpImageDirectory = debugDumpImageDirectory == null ? null : debugDumpImageDirectory.toString();
            event.commit();
        }
    }
}
