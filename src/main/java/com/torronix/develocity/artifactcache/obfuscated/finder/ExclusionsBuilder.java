package com.torronix.develocity.artifactcache.obfuscated.finder;

import java.util.function.Consumer;

public final class ExclusionsBuilder {

    public static ExclusionsBuilder create() {
        return new ExclusionsBuilder();
    }

    public ExclusionsBuilder configure(Consumer<ExclusionsBuilder> spec) {
        spec.accept(this);
        return this;
    }

    public ExclusionsBuilder names(String... names) {
        throw new UnsupportedOperationException("issue 3");
    }

    public ExclusionsBuilder startsWith(String prefix) {
        throw new UnsupportedOperationException("issue 3");
    }

    public ExclusionsBuilder endsWith(String suffix) {
        throw new UnsupportedOperationException("issue 3");
    }

    public ExclusionsBuilder contains(String part) {
        throw new UnsupportedOperationException("issue 3");
    }

    public ExclusionsBuilder directoryNames(String... names) {
        throw new UnsupportedOperationException("issue 3");
    }

    public ExclusionsBuilder directoryPrefix(String prefix) {
        throw new UnsupportedOperationException("issue 3");
    }

    public NameMatcher.Exclusions build() {
        throw new UnsupportedOperationException("issue 3");
    }
}
