/*
 * Finds Maven content in two roots: dependencies in the local repository and wrapper distributions
 * under the .m2 directory. When journal data can be looked up from the .m2 directory, the
 * dependency glob widens to every file with a dot in its name, and both definitions keep only
 * paths the journal contains. Otherwise only .pom files are matched as dependencies and nothing
 * further is filtered.
 */
package com.torronix.develocity.artifactcache.obfuscated.finder;

import com.torronix.develocity.artifactcache.obfuscated.journal.JournalLookup;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.maven.MavenJournals;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.MavenContentType;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class MavenContentFinder extends BaseContentFinder {

    private final ContentRoot mavenM2Root;
    private final ContentRoot mavenRepositoryRoot;
    private final Optional<JournalLookup> cacheFilter;

    public MavenContentFinder(Path mavenM2, Path mavenRepository, ConsoleLogger consoleLogger) {
        super(ContentRoot.ContentRootType.MAVEN_M2.buildTool, consoleLogger);
        this.mavenM2Root = ContentRoot.mavenM2(mavenM2);
        this.mavenRepositoryRoot = ContentRoot.mavenRepository(mavenRepository);
        // Looked up once, here; an empty result leaves both definitions without an acceptance
        // filter and selects the narrower .pom glob.
        this.cacheFilter = MavenJournals.lookup(mavenM2);
    }

    @Override
    Map<ContentRoot, List<ContentDefinition>> definitionsByRoot() {
        // ImmutableMap keeps insertion order, so the repository is searched before the .m2 root.
        return ImmutableMap.<ContentRoot, List<ContentDefinition>>builder()
            .put(mavenRepositoryRoot, List.of(dependencyDefinition()))
            .put(mavenM2Root, List.of(wrapperDefinition()))
            .build();
    }

    private ContentDefinition wrapperDefinition() {
        // The two trailing wildcards match two directory levels below wrapper/dists.
        ContentDefinition definition = ContentDefinition.of(MavenContentType.MAVEN_WRAPPER_DISTRIBUTION, "wrapper/dists/*/*/");
        return cacheFilter
            .map(filter -> definition.withAcceptanceFilter((elementType, absolutePath, relativePath) -> filter.contains(absolutePath.toAbsolutePath())))
            .orElse(definition);
    }

    private ContentDefinition dependencyDefinition() {
        // Remote tracking files and snapshot subtrees are excluded whichever glob is chosen, and
        // matchParentDirectory is set on the definition.
        ContentDefinition definition = ContentDefinition.of(MavenContentType.MAVEN_DEPENDENCY, cacheFilter.isPresent() ? "**/*.*" : "**/*.pom")
            // Exclude the remote repository tracking files
            .withExclusions(b -> b.names("_remote.repositories"))
            .withMatchParentDirectory()
            // Exclude snapshot content
            .withSnapshotsExcluded();
        return cacheFilter
            .map(filter -> definition.withAcceptanceFilter((elementType, absolutePath, relativePath) -> filter.contains(absolutePath.toAbsolutePath())))
            .orElse(definition);
    }


}
