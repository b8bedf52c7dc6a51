// Stand-in for the maker's shared storage-size type (com.torronix.enterprise.java.storage), which
// can't be had: only the members this program calls.
package com.torronix.enterprise.java.storage;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An amount of bytes, parsed from text such as "500MiB" or "2GB" and shown in a readable unit.
 */
public final class StorageSize {

    private static final Pattern SIZE = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*([a-zA-Z]*)\\s*");
    private static final String[] BINARY_UNITS = {"B", "KiB", "MiB", "GiB", "TiB"};

    private final long bytes;

    private StorageSize(long bytes) {
        this.bytes = bytes;
    }

    public static StorageSize ofBytes(long bytes) {
        return new StorageSize(bytes);
    }

    /**
     * Binary units (KiB, MiB, GiB, TiB) count in 1024s, decimal ones (KB, MB, GB, TB) in 1000s; a
     * bare number is bytes.
     */
    public static StorageSize parse(String text) {
        Matcher matcher = SIZE.matcher(text);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid storage size: " + text);
        }
        double amount = Double.parseDouble(matcher.group(1));
        long factor = switch (matcher.group(2).toLowerCase(Locale.ROOT)) {
            case "", "b" -> 1L;
            case "kb" -> 1000L;
            case "kib" -> 1L << 10;
            case "mb" -> 1000_000L;
            case "mib" -> 1L << 20;
            case "gb" -> 1000_000_000L;
            case "gib" -> 1L << 30;
            case "tb" -> 1000_000_000_000L;
            case "tib" -> 1L << 40;
            default -> throw new IllegalArgumentException("Invalid storage size unit: " + text);
        };
        return new StorageSize(Math.round(amount * factor));
    }

    public long getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageSize other && other.bytes == bytes;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(bytes);
    }

    /**
     * For example 512 gives "512 B" and 1572864 gives "1.5 MiB".
     */
    @Override
    public String toString() {
        int unit = 0;
        double value = bytes;
        while (Math.abs(value) >= 1024 && unit < BINARY_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0
            ? bytes + " B"
            : String.format(Locale.ROOT, "%.1f %s", value, BINARY_UNITS[unit]);
    }
}
