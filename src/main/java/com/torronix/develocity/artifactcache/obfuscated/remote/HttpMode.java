/*
 * Chooses how the cache client speaks HTTP to the server.
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

public enum HttpMode {

    HTTP2_PRIOR_KNOWLEDGE,

    HTTP1_COMPATIBILITY,

    HTTP1_PREFERRED

}
