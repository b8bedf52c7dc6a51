/*
 * Walks cache roots on disk and gathers matching content into one ContentRoots list; subclasses
 * supply the map from each root to the definitions to search there. find() times the whole
 * collection with a SearchEvent and, when verbose, logs every element found. collectContent()
 * creates the list and may be overridden by a subclass. searchAll() then walks each root once per
 * definition, appending into that single list. Each walk is recorded in a WalkEvent whose added
 * count is how much the shared list grew during that walk.
 */
package com.torronix.develocity.artifactcache.obfuscated.finder;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoots;
import com.torronix.develocity.artifactcache.obfuscated.events.SearchEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.WalkEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract class BaseContentFinder implements ContentProvider {

    private final String buildTool;
    private final ConsoleLogger consoleLogger;

    BaseContentFinder(String buildTool, ConsoleLogger consoleLogger) {
        this.buildTool = buildTool;
        this.consoleLogger = consoleLogger;
    }

    /**
     * Supplies, for each cache root, the definitions to search there; only the default
     * collectContent calls it.
     */
    abstract Map<ContentRoot, List<ContentDefinition>> definitionsByRoot();

    /**
     * Exclusions applied to every walk; by default this is the shared set from CommonExclusions,
     * and subclasses may replace it.
     */
    protected NameMatcher.Exclusions getGlobalExclusion() {
        return CommonExclusions.getDefaultExclusions();
    }

    @Override
    public ContentRoots find() {
        SearchEvent searchEvent = new SearchEvent();
        // Begun before collection so the event spans the full search; its fields are filled only
        // when it will be committed, which avoids that work otherwise.
        searchEvent.begin();
        ContentRoots content = collectContent();
        if (searchEvent.shouldCommit()) {
            searchEvent.buildTool = buildTool;
            searchEvent.elementCount = content.roots().size();
            searchEvent.commit();
        }
        if (consoleLogger.isVerbose()) {
            content.roots().forEach(contentFile ->
                consoleLogger.debugFormat("- %s: %s", contentFile.elementType(), contentFile.relativePath()));
            consoleLogger.debugFormat("Found %s content elements", content.roots().size());
        }
        return content;
    }

    protected ContentRoots collectContent() {
        Map<ContentRoot, List<ContentDefinition>> definitionsByRoot = definitionsByRoot();
        NameMatcher.Exclusions exclusion = getGlobalExclusion();
        // The list starts empty and must be mutable, because every walk appends to it.
        ContentRoots contentRoots = new ContentRoots(new ArrayList<>());
        searchAll(definitionsByRoot, contentRoots, exclusion);
        return contentRoots;
    }

    /**
     * Final so that every subclass, including one that overrides collectContent, walks roots the
     * same way; roots are visited in the map's iteration order and definitions in list order.
     */
    final void searchAll(Map<ContentRoot, List<ContentDefinition>> contentDefinitions, ContentRoots artifactCacheContent, NameMatcher.Exclusions globalExclusion) {
        // Search each configured cache root
        contentDefinitions.forEach((root, list) -> {
            consoleLogger.debugFormat("Searching for %s content in %s", root.type().displayName, root.path());
            // Search for each of the content definitions in the root
            list.forEach(definition ->
                searchRoot(root, definition, artifactCacheContent, globalExclusion));
        });
    }

    /**
     * Does one full tree walk per definition, so a root with three definitions is walked three
     * times. An IOException is rethrown unchecked, which ends the whole search while results from
     * earlier walks stay in the list.
     */
    private static void searchRoot(ContentRoot contentRoot, ContentDefinition definition, ContentRoots artifactCacheContent, NameMatcher.Exclusions globalExclusion) {
        try {
            WalkEvent walkEvent = new WalkEvent();
            walkEvent.begin();
            // The walker appends into the shared list, so the size before and after gives this
            // walk's count: 10 elements before and 14 after records 4 added.
            int initialContentSize = artifactCacheContent.roots().size();
            ContentWalker walker = new ContentWalker(definition, artifactCacheContent, contentRoot, globalExclusion);
            Files.walkFileTree(contentRoot.path(), walker);
            if (walkEvent.shouldCommit()) {
                walkEvent.rootPath = contentRoot.path().toString();
                walkEvent.typeName = definition.elementType().typeName();
                walkEvent.globPattern = definition.globPattern();
                walkEvent.hasMutableContent = definition.hasMutableContent();
                walkEvent.matchParentDirectory = definition.matchParentDirectory();
                walkEvent.addedCount = artifactCacheContent.roots().size() - initialContentSize;
                walkEvent.visitedCount = walker.visitedCount();
                walkEvent.commit();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
