/*
 * Single operation returning all content one source finds, which lets sources be combined.
 */
package com.torronix.develocity.artifactcache.obfuscated.finder;

import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoots;

public interface ContentProvider {
    ContentRoots find();
}
