/*
 * Tests a single file or directory name given as a string. Subtree and exclusion matchers each get
 * an or-combinator, and Exclusions pairs one of each and can merge two such pairs.
 */
package com.torronix.develocity.artifactcache.obfuscated.finder;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

@FunctionalInterface
public interface NameMatcher {

    boolean test(String path);

    /**
     * Only the last path element is tested: for a/b/c.jar the string is c.jar.
     */
    default boolean matchesPath(Path pathItem) {
        return test(pathItem.getFileName().toString());
    }

    interface SubtreeMatcher extends NameMatcher {
        default SubtreeMatcher or(SubtreeMatcher other) {
            // Short-circuits: other is not evaluated once this matcher returns true.
            return (inputString) -> test(inputString) || other.test(inputString);
        }
    }

    interface ExclusionMatcher extends NameMatcher{
        default ExclusionMatcher or(NameMatcher.ExclusionMatcher other) {
            return (inputString) -> test(inputString) || other.test(inputString);
        }
    }

    /**
     * Applies spec to a fresh builder and builds the result.
     */
    static Exclusions build(Consumer<ExclusionsBuilder> spec) {
        return builder().configure(spec).build();
    }

    static ExclusionsBuilder builder() {
        return ExclusionsBuilder.create();
    }

    record Exclusions(Optional<SubtreeMatcher> subtreeMatcher, Optional<ExclusionMatcher> exclusionMatcher) {

        /**
         * Each side is merged separately: when both have a matcher they are or'd, when only one
         * has one it is kept, and when neither has one the result is empty.
         */
        public Exclusions combine(Exclusions other) {
            var subtrees = this.subtreeMatcher.flatMap(subtree -> other.subtreeMatcher.map(subtree::or))
                .or(other::subtreeMatcher)
                .or(this::subtreeMatcher);
            var exclusions = this.exclusionMatcher.flatMap(exclusion -> other.exclusionMatcher.map(exclusion::or))
                .or(other::exclusionMatcher)
                .or(this::exclusionMatcher);
            return new Exclusions(
                subtrees,
                exclusions);
        }

        public static Exclusions empty() {
            return new Exclusions(Optional.empty(), Optional.empty());
        }

    }

}
