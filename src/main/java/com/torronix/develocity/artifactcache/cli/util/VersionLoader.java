/*
 * Reads the version from the manifest of this class's package; Optional.ofNullable turns a missing
 * Implementation-Version into empty.
 */
package com.torronix.develocity.artifactcache.cli.util;

import java.util.Optional;

public final class VersionLoader {

    private VersionLoader() {
    }

    /**
     * The Implementation-Version of the jar this program runs from; empty when run from classes.
     */
    public static Optional<String> version() {
        return Optional.ofNullable(VersionLoader.class.getPackage().getImplementationVersion());
    }
}
