/*
 * Wraps a list of ContentFiles sets as one value.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.List;

public record ContentRoots(List<ContentFiles> roots) {
}
