/*
 * Formats a duration for console output as milliseconds, seconds with tenths, or minutes and
 * seconds.
 */
package com.torronix.develocity.artifactcache.obfuscated.format;

import java.time.Duration;

public final class DurationFormat {

    private DurationFormat() {
    }

    /**
     * For example 450 ms gives "450ms", 12.3 s gives "12.3s" and 125 s gives "2m 5s".
     */
    public static String format(Duration duration) {
        long millis = duration.toMillis();
        if (millis < 1000) {
            return millis + "ms";
        }
        if (millis < 60_000) {
            // Tenths are cut off, not rounded: 12 399 ms gives "12.3s".
            return "%d.%ds".formatted(millis / 1000, (millis % 1000) / 100);
        }
        // Hours are counted into the minutes: 3 725 s gives "62m 5s".
        return "%dm %ds".formatted(duration.toMinutes(), duration.toSecondsPart());
    }
}
