package com.torronix.develocity.artifactcache.obfuscated.accesskey;

import java.io.File;
import java.util.Collection;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

/**
 * One source of access keys.
 */
public interface AccessKeyResolver {

    AccessKeyRegistry toRegistry();

    static AccessKeyResolver fromSystemProperties() {
        throw new UnsupportedOperationException("issue 5");
    }

    static AccessKeyResolver fromValue(@Nullable String value) {
        throw new UnsupportedOperationException("issue 5");
    }

    static AccessKeyResolver fromConfigDir(File configDir) {
        throw new UnsupportedOperationException("issue 5");
    }

    static AccessKeyResolver combine(Collection<AccessKeyResolver> resolvers) {
        throw new UnsupportedOperationException("issue 5");
    }
}
