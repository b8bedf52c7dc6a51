/*
 * Compiles each prefix once into a regular expression and keeps them longest first, so find
 * returns the first match.
 */
package com.torronix.develocity.artifactcache.cli.util;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Finds the value whose prefix starts a path. A prefix may hold glob parts: "*" stands for any
 * characters within one path element and "[1-9]" for one character of a set, so the Kotlin DSL
 * prefix starts "caches/8.5/kotlin-dsl/accessors". The longest matching prefix wins.
 */
public final class PrefixLookup<T> {

    private final List<Map.Entry<Pattern, T>> entries;

    public PrefixLookup(Map<String, T> valuesByPrefix) {
        // Longest means the most characters as written, glob signs included; prefixes of equal
        // length keep the map's iteration order.
        this.entries = valuesByPrefix.entrySet().stream()
            .sorted(Comparator.comparing((Map.Entry<String, T> entry) -> entry.getKey().length()).reversed())
            .map(entry -> Map.entry(toPattern(entry.getKey()), entry.getValue()))
            .toList();
    }

    public Optional<T> find(String path) {
        return entries.stream()
            .filter(entry -> entry.getKey().matcher(path).lookingAt())
            .map(Map.Entry::getValue)
            .findFirst();
    }

    private static Pattern toPattern(String prefix) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < prefix.length(); i++) {
            char c = prefix.charAt(i);
            if (c == '*') {
                // "*" never crosses a '/'.
                regex.append("[^/]*");
            } else if (c == '[') {
                int end = prefix.indexOf(']', i);
                // A bracket set is copied into the regex as written, brackets included.
                regex.append(prefix, i, end + 1);
                i = end;
            } else {
                // Every other character is quoted one at a time, so '.' matches only a dot.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString());
    }
}
