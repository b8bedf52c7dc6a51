/*
 * Collects access-key sources and turns them into an AccessKeyRegistry on demand. The factory
 * method fixes the source list once, at construction: system properties, the DEVELOCITY_ACCESS_KEY
 * value from the CLI context's environment, then the two config directories under the user's home.
 * Each get() call rebuilds the registry from that list through AccessKeyResolver.combine.
 */
package com.torronix.develocity.artifactcache.obfuscated.connect;

import com.torronix.develocity.artifactcache.obfuscated.accesskey.AccessKeyRegistry;
import com.torronix.develocity.artifactcache.obfuscated.accesskey.AccessKeyResolver;
import com.torronix.enterprise.cli.CliContext;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Supplier;

public class ArtifactCacheSupplier implements Supplier<AccessKeyRegistry> {

    /**
     * Filled only by the constructor, in the order the resolvers are later combined.
     */
    private final Collection<AccessKeyResolver> sources = new ArrayList<>();

    public static ArtifactCacheSupplier create(CliContext context) {
        Path userHome = Path.of(System.getProperty("user.home"));
        return new ArtifactCacheSupplier(
            context,
            userHome.resolve(".gradle/develocity"),
            userHome.resolve(".m2/.develocity")
        );
    }

    private ArtifactCacheSupplier(CliContext context, Path... dvConfigDirs) {
        sources.add(AccessKeyResolver.fromSystemProperties());
        sources.add(AccessKeyResolver.fromValue(context.env.get("DEVELOCITY_ACCESS_KEY")));
        Arrays.stream(dvConfigDirs)
            .map(Path::toFile)
            .map(AccessKeyResolver::fromConfigDir)
            .forEach(sources::add);
    }


    public AccessKeyRegistry build() {
        return AccessKeyResolver
            .combine(sources)
            .toRegistry();
    }

    @Override
    public AccessKeyRegistry get() {
        // Builds a new registry on every call, so nothing is cached between calls.
        return build();
    }
}
