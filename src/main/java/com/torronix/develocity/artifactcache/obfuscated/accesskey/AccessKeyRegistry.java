/*
 * Looks up a host's access key, empty when none is known.
 */
package com.torronix.develocity.artifactcache.obfuscated.accesskey;

import java.util.Optional;

/**
 * The access keys known for hosts.
 */
public interface AccessKeyRegistry {

    Optional<String> find(String host);
}
