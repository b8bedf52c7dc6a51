/*
 * Collects exclusion rules through chained calls, each call adding one predicate. build then
 * freezes the rules into the optional subtree and exclusion matchers of NameMatcher.Exclusions.
 * Rules of one kind are ORed: a name is matched when any of them matches it.
 */
package com.torronix.develocity.artifactcache.obfuscated.finder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Collects name rules into {@link NameMatcher.Exclusions}. The name rules (names, startsWith,
 * endsWith, contains) exclude files; the directory rules (directoryNames, directoryPrefix) skip
 * whole subtrees. Every rule tests the last path element only.
 */
public final class ExclusionsBuilder {

    /**
     * Order of adding does not change the outcome, since any match suffices.
     */
    private final List<Predicate<String>> nameRules = new ArrayList<>();
    private final List<Predicate<String>> directoryRules = new ArrayList<>();

    public static ExclusionsBuilder create() {
        return new ExclusionsBuilder();
    }

    public ExclusionsBuilder configure(Consumer<ExclusionsBuilder> spec) {
        // Lets a shared spec add its rules to this builder; returns this for chaining.
        spec.accept(this);
        return this;
    }

    public ExclusionsBuilder names(String... names) {
        // Exact, case-sensitive comparison. Called with no names, it adds a rule that never
        // matches but still makes the exclusion matcher present. List.of rejects a null name with
        // a NullPointerException.
        nameRules.add(List.of(names)::contains);
        return this;
    }

    public ExclusionsBuilder startsWith(String prefix) {
        nameRules.add(name -> name.startsWith(prefix));
        return this;
    }

    public ExclusionsBuilder endsWith(String suffix) {
        nameRules.add(name -> name.endsWith(suffix));
        return this;
    }

    public ExclusionsBuilder contains(String part) {
        nameRules.add(name -> name.contains(part));
        return this;
    }

    public ExclusionsBuilder directoryNames(String... names) {
        directoryRules.add(List.of(names)::contains);
        return this;
    }

    public ExclusionsBuilder directoryPrefix(String prefix) {
        directoryRules.add(name -> name.startsWith(prefix));
        return this;
    }

    /**
     * A kind of rule that was never added gives an empty matcher.
     */
    public NameMatcher.Exclusions build() {
        // Copies taken so that rules added to the builder after build do not reach the built
        // matchers.
        List<Predicate<String>> subtreeRules = List.copyOf(directoryRules);
        List<Predicate<String>> exclusionRules = List.copyOf(nameRules);
        // Optional.of(...).filter leaves the matcher out entirely when its kind has no rules.
        return new NameMatcher.Exclusions(
            Optional.<NameMatcher.SubtreeMatcher>of(name -> anyMatch(subtreeRules, name)).filter(matcher -> !subtreeRules.isEmpty()),
            Optional.<NameMatcher.ExclusionMatcher>of(name -> anyMatch(exclusionRules, name)).filter(matcher -> !exclusionRules.isEmpty()));
    }

    private static boolean anyMatch(List<Predicate<String>> rules, String name) {
        // Stops at the first rule that matches; an empty list gives false.
        return rules.stream().anyMatch(rule -> rule.test(name));
    }
}
