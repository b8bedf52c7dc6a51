/*
 * Pairs a restore's image names with a supplier of the target directory for each root type, so a
 * location is only looked up when content of that type is met.
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import com.torronix.develocity.artifactcache.obfuscated.cli.ImageNames;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot.ContentRootType;

/**
 * Where a restore puts its content: the target directory of each root type, found on first use
 * (an explicit option, else the autodetected location), and the image names it looks up.
 */
public record OperationContext(ImageNames imageNames, Map<ContentRootType, Supplier<Optional<Path>>> targetRoots) {

    /**
     * Empty when the root type has no target, so its content is skipped.
     */
    public Optional<Path> targetRoot(ContentRootType type) {
        // A type with no entry yields empty, the same as a supplier that returns empty. The
        // supplier runs on every call, so any caching is up to the supplier.
        Supplier<Optional<Path>> root = targetRoots.get(type);
        return root == null ? Optional.empty() : root.get();
    }
}
