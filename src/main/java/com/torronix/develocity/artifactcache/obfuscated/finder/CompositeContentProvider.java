/*
 * Runs each provider's find() in list order and concatenates their roots into one ContentRoots, so
 * results come grouped by provider; the combined list comes from Stream.toList() and is
 * unmodifiable.
 */
package com.torronix.develocity.artifactcache.obfuscated.finder;

import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoots;

import java.util.Collection;
import java.util.List;

public record CompositeContentProvider(List<ContentProvider> providers) implements ContentProvider {

    @Override
    public ContentRoots find() {
        return new ContentRoots(providers().stream()
            .map(ContentProvider::find)
            .map(ContentRoots::roots)
            .flatMap(Collection::stream)
            .toList());
    }

}
