/*
 * Finds content in a Gradle user home in two passes over the same root. The first pass collects
 * Groovy and Kotlin DSL and transform content. The names extracted from what it found become
 * excludedNames. The second pass covers JDKs, the wrapper, module caches, jars, hashes and the
 * build cache, and several of its definitions use excludedNames as an acceptance filter.
 * includedContentTypes decides which element types are searched at all. When content export is
 * enabled, an optional GradleUserHomeCache supplies further per-path acceptance checks.
 */
package com.torronix.develocity.artifactcache.obfuscated.finder;

import com.torronix.develocity.artifactcache.obfuscated.util.Preconditions;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.gradlehome.ExcludedNames;
import com.torronix.develocity.artifactcache.obfuscated.gradlehome.GradleUserHomeCache;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentFiles;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoots;
import com.torronix.develocity.artifactcache.obfuscated.content.GradleContentType;
import com.torronix.develocity.artifactcache.cli.util.ElementNames;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class GradleUserHomeFinder extends BaseContentFinder {

    private final ContentRoot gradleUserHomeRoot;
    private final EnumSet<GradleContentType> includedContentTypes;
    /**
     * Present only when content export is enabled and forGradleUserHome returns a cache; every
     * content, subtree and archive filter below depends on it.
     */
    private final Optional<GradleUserHomeCache> contentFilter;
    /**
     * Not final and unset until collectContent runs its first pass; withNameFilter reads it, so
     * definitions that use it must be built after that assignment.
     */
    private Optional<ExcludedNames> excludedNames;

    /**
     * An explicit mask overrides the flags. Otherwise local and remote together select all types,
     * local alone selects the artifact cache types, and any other combination, including remote
     * alone or both disabled, selects the setup cache types.
     */
    public static GradleUserHomeFinder create(Path gradleUserHome, ContentFlags cacheFeatures, @Nullable String includeContentMask, ConsoleLogger consoleLogger) {
        Optional<GradleUserHomeCache> contentFilter = cacheFeatures.contentEnabled()
            ? GradleUserHomeCache.forGradleUserHome(gradleUserHome)
            : Optional.empty();
        if (includeContentMask != null) {
            return new GradleUserHomeFinder(gradleUserHome, consoleLogger, contentFilter, GradleContentType.fromMask(includeContentMask, consoleLogger));
        }
        return new GradleUserHomeFinder(
            gradleUserHome,
            consoleLogger,
            contentFilter,
            cacheFeatures.isLocalAndRemote()
                ? GradleContentType.allTypes()
                : cacheFeatures.localEnabled()
                ? GradleContentType.artifactCacheTypes()
                : GradleContentType.setupCacheTypes());
    }

    public GradleUserHomeFinder(Path gradleUserHome, ConsoleLogger consoleLogger, Optional<GradleUserHomeCache> contentFilter, EnumSet<GradleContentType> includedContentTypes) {
        super(ContentRoot.ContentRootType.GRADLE_USER_HOME.buildTool, consoleLogger);
        gradleUserHomeRoot = ContentRoot.gradleUserHome(gradleUserHome);
        this.contentFilter = contentFilter;
        this.includedContentTypes = includedContentTypes;
    }

    @Override
    protected ContentRoots collectContent() {
        NameMatcher.Exclusions exclusion = getGlobalExclusion();
        ContentRoots contentRoots = new ContentRoots(new ArrayList<>());
        // collect DSL and transform content first
        searchAll(userHomeDefinitions(), contentRoots, exclusion);
        // derive the name filter from the content found so far
        this.excludedNames = contentFilter.flatMap(cache -> toExcludedNames(contentRoots.roots()));
        // collect the remaining content
        searchAll(gradleCacheDefinitions(), contentRoots, exclusion);
        return contentRoots;
    }

    @Override
    Map<ContentRoot, List<ContentDefinition>> definitionsByRoot() {
        throw new UnsupportedOperationException("We override doFindArtifactCacheContent so this method should not be called.");
    }

    private Map<ContentRoot, List<ContentDefinition>> userHomeDefinitions() {
        List<ContentDefinition> definitions = new ArrayList<>();
        addGroovyDsl(definitions);
        addKotlinDsl(definitions);
        addTransforms(definitions);
        return Map.of(gradleUserHomeRoot, definitions);
    }

    private Map<ContentRoot, List<ContentDefinition>> gradleCacheDefinitions() {
        List<ContentDefinition> definitions = new ArrayList<>();
        addJdks(definitions);
        addWrapper(definitions);
        addModuleFiles(definitions);
        addModuleMetadata(definitions);
        addModuleResources(definitions);
        addGeneratedJars(definitions);
        addWorkerMain(definitions);
        addNative(definitions);
        addNotifications(definitions);
        addDependencyAccessors(definitions);
        addJars(definitions);
        addFileHashes(definitions);
        addBuildCache(definitions);
        return Map.of(gradleUserHomeRoot, definitions);
    }

    /**
     * Extracts a name from each element's relative path and drops nulls and duplicates; an empty
     * set gives an empty Optional rather than an ExcludedNames holding no names.
     */
    private static Optional<ExcludedNames> toExcludedNames(List<ContentFiles> elements) {
        return Optional.of(elements.stream()
                .map(ContentFiles::relativePath)
                .map(ElementNames::extractName)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet()))
            .filter(set -> !set.isEmpty())
            .map(ExcludedNames::new);
    }

    private void addJdks(List<ContentDefinition> definitions) {
        addDefinition(definitions, GradleContentType.GRADLE_JDKS, "jdks/*/");
    }

    private void addWrapper(List<ContentDefinition> definitions) {
        // Wrapper distributions are name filtered, and files ending in .lck are skipped.
        addDefinition(definitions, GradleContentType.GRADLE_WRAPPER, "wrapper/dists/*/", definition -> {
            return withNameFilter(definition)
                .withExclusions(builder -> builder.endsWith(".lck"));
        });
    }

    private void addModuleFiles(List<ContentDefinition> definitions) {
        // Snapshot subtrees are excluded first, then the acceptance filter drops paths that the
        // cache reports as excluded subtrees.
        addDefinition(definitions, GradleContentType.GRADLE_MODULES_FILES, "caches/modules-2/files-2.1/*/*/*/", definition -> {
            return withExcludedSubtrees(definition.withSnapshotsExcluded());
        });
    }

    private void addModuleMetadata(List<ContentDefinition> definitions) {
        // Matches the metadata directory of any metadata-2 version; names containing -SNAPSHOT are
        // excluded and the content is marked mutable.
        addDefinition(definitions, GradleContentType.GRADLE_MODULES_METADATA, "caches/modules-2/metadata-2.*/", definition -> definition
            .withExclusions(builder -> builder.contains("-SNAPSHOT"))
            .withMutableContent());
    }

    private void addModuleResources(List<ContentDefinition> definitions) {
        addDefinition(definitions, GradleContentType.GRADLE_MODULES_RESOURCES, "caches/modules-2/resources-2.1/");
    }

    private void addGeneratedJars(List<ContentDefinition> definitions) {
        // The [1-9]* segment matches cache directories whose name begins with a digit from 1 to 9:
        // a directory named 8.5 matches, modules-2 does not.
        addDefinition(definitions, GradleContentType.GRADLE_GENERATED_JARS, "caches/[1-9]*/generated-gradle-jars/*.jar", this::withNameFilter);
    }

    private void addWorkerMain(List<ContentDefinition> definitions) {
        addDefinition(definitions, GradleContentType.GRADLE_WORKER_MAIN, "caches/[1-9]*/workerMain/gradle-worker.jar", this::withNameFilter);
    }

    private void addNative(List<ContentDefinition> definitions) {
        addDefinition(definitions, GradleContentType.GRADLE_NATIVE, "native/");
    }

    private void addNotifications(List<ContentDefinition> definitions) {
        addDefinition(definitions, GradleContentType.GRADLE_NOTIFICATIONS, "notifications/", this::withNameFilter);
    }

    private void addDependencyAccessors(List<ContentDefinition> definitions) {
        addDefinition(definitions, GradleContentType.GRADLE_DEPENDENCY_ACCESSORS, "caches/[1-9]*/dependencies-accessors/*/", this::withNameFilter);
    }

    private void addGroovyDsl(List<ContentDefinition> definitions) {
        addDefinition(definitions, GradleContentType.GRADLE_GROOVY_DSL, "caches/[1-9]*/groovy-dsl/*/", this::withContentFilter);
    }

    private void addKotlinDsl(List<ContentDefinition> definitions) {
        // Accessors and scripts are separate trees, so the same type gets two definitions and two
        // walks.
        addDefinition(definitions, GradleContentType.GRADLE_KOTLIN_DSL, "caches/[1-9]*/kotlin-dsl/accessors/*/", this::withContentFilter);
        addDefinition(definitions, GradleContentType.GRADLE_KOTLIN_DSL, "caches/[1-9]*/kotlin-dsl/scripts/*/", this::withContentFilter);
    }

    private void addTransforms(List<ContentDefinition> definitions) {
        addDefinition(definitions, GradleContentType.GRADLE_TRANSFORMS, "caches/[1-9]*/transforms/*/", this::withContentFilter);
    }

    private void addJars(List<ContentDefinition> definitions) {
        addDefinition(definitions, GradleContentType.GRADLE_JARS, "caches/jars-9/*/");
    }

    private void addFileHashes(List<ContentDefinition> definitions) {
        // Name filtered like the others, and also marked mutable.
        addDefinition(definitions, GradleContentType.GRADLE_FILE_HASHES, "caches/[1-9]*/fileHashes/", definition -> withNameFilter(definition).withMutableContent());
    }

    private void addBuildCache(List<ContentDefinition> definitions) {
        addDefinition(definitions, GradleContentType.GRADLE_BUILD_CACHE, "caches/build-cache-1/*", this::withContentFilter);
    }

    /**
     * With a cache, keeps an element only if the cache accepts its absolute path; without one,
     * returns the definition unchanged.
     */
    private ContentDefinition withContentFilter(ContentDefinition definition) {
        return contentFilter
            .map(cache -> definition.withAcceptanceFilter((elementType, absolutePath, relativePath) -> cache.accepts(absolutePath.toAbsolutePath())))
            .orElse(definition);
    }

    /**
     * The inverse check: with a cache, rejects elements whose absolute path the cache reports as
     * an excluded subtree.
     */
    private ContentDefinition withExcludedSubtrees(ContentDefinition definition) {
        return contentFilter
            .map(cache -> definition.withAcceptanceFilter((elementType, absolutePath, relativePath) -> !cache.excludesSubtree(absolutePath.toAbsolutePath())))
            .orElse(definition);
    }

    /**
     * Keeps only elements whose absolute path ExcludedNames matches, so the second pass follows
     * the names found in the first; with no names, the definition is returned unchanged.
     */
    private ContentDefinition withNameFilter(ContentDefinition definition) {
        return excludedNames
            .map(names -> definition.withAcceptanceFilter((elementType, absolutePath, relativePath) -> names.matchesPath(absolutePath.toAbsolutePath())))
            .orElse(definition);
    }

    private void addDefinition(List<ContentDefinition> definitions, GradleContentType elementType, String globPattern) {
        addDefinition(definitions, elementType, globPattern, definition -> definition);
    }

    /**
     * Validation runs before the inclusion check, so a malformed pattern fails even for a type
     * that is not selected. Selected types get the archive predicate for their type, and config
     * then applies any filters.
     */
    private void addDefinition(List<ContentDefinition> definitions, GradleContentType elementType, String globPattern, Function<ContentDefinition, ContentDefinition> config) {
        validateGlobPattern(elementType, globPattern);
        if (includedContentTypes.contains(elementType)) {
            definitions.add(
                config.apply(ContentDefinition.of(elementType, globPattern, predicateFor(elementType)))
            );
        }
    }

    /**
     * Requires the glob to start with the type's path prefix and to be strictly longer. A pattern
     * equal to its prefix passes the first check but fails the second, because the relative path
     * would then equal the prefix directory.
     */
    private static void validateGlobPattern(GradleContentType elementType, String globPattern) {
        String prefix = elementType.pathPrefix();
        Preconditions.checkArgument(globPattern.startsWith(prefix),
            () -> "The glob pattern '%s' for content element type %s must start with the prefix matcher '%s'".formatted(globPattern, elementType.name(), prefix));
        Preconditions.checkArgument(globPattern.length() > prefix.length(),
            () -> "The glob pattern '%s' for content element type %s must extend beyond the prefix matcher '%s', otherwise the relative path will equal the prefix directory and prefix matching will fail".formatted(globPattern, elementType.name(), prefix));
    }

    /**
     * Only module resources, dependency accessors and jars get an archive predicate backed by the
     * cache, and only when a cache is present; every other case accepts all archive paths.
     */
    private Predicate<Path> predicateFor(GradleContentType elementType) {
        return contentFilter
            .<Predicate<Path>>map(cache -> {
                return switch (elementType) {
                    case GRADLE_MODULES_RESOURCES, GRADLE_DEPENDENCY_ACCESSORS, GRADLE_JARS -> (path) -> cache.accepts(path.toAbsolutePath());
                    default -> ContentFiles.ACCEPT_ALL;
                };
            }).orElse(ContentFiles.ACCEPT_ALL);
    }

}
