/*
 * Searches the npm cache root for two content types: content-v2 entries four levels down, and the
 * index-v5 directory, which is marked mutable. Both rely on the base class's walk and its default
 * exclusions.
 */
package com.torronix.develocity.artifactcache.obfuscated.finder;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.NpmContentType;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public class NpmContentFinder extends BaseContentFinder {

    private final ContentRoot npmCacheRoot;

    public NpmContentFinder(Path npmUserCache, ConsoleLogger consoleLogger) {
        super(ContentRoot.ContentRootType.NPM_CACHE.buildTool, consoleLogger);
        this.npmCacheRoot = ContentRoot.npmHome(npmUserCache);
    }

    @Override
    Map<ContentRoot, List<ContentDefinition>> definitionsByRoot() {
        // A single root, so the iteration order of Map.of does not affect the search.
        return Map.of(npmCacheRoot, List.of(
            ContentDefinition.of(NpmContentType.NPM_CONTENT_V2, "_cacache/content-v2/*/*/*/*"),
            ContentDefinition.of(NpmContentType.NPM_INDEX_V5, "_cacache/index-v5/").withMutableContent()
        ));
    }


}
