/*
 * Implements the store subcommand on top of ArtifactCacheCommand. The Gradle, Maven and npm
 * content options may each contribute a content provider, and a CompositeContentProvider finds the
 * content of all of them. A dry run finds that content with the requested flags and only logs
 * counts and sizes. A real run opens the backend first, finds the content with the backend's
 * effective flags and stores it under the single image's cache name, then prints the summary and
 * writes the metrics.
 */
package com.torronix.develocity.artifactcache.cli;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.torronix.develocity.artifactcache.obfuscated.cli.AutodetectOptions.AutodetectResult;
import com.torronix.develocity.artifactcache.obfuscated.cli.ImageNames;
import com.torronix.develocity.artifactcache.obfuscated.cli.ImageNamesDataProvider;
import com.torronix.develocity.artifactcache.obfuscated.cli.StoreOptions;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentFiles;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoots;
import com.torronix.develocity.artifactcache.obfuscated.data.OperationSummaryData;
import com.torronix.develocity.artifactcache.obfuscated.finder.CompositeContentProvider;
import com.torronix.develocity.artifactcache.obfuscated.finder.ContentFlags;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.remote.CacheBackend;
import com.torronix.develocity.artifactcache.obfuscated.remote.ContentDigest;
import com.torronix.develocity.artifactcache.obfuscated.summary.OperationSummaries;
import com.torronix.develocity.artifactcache.obfuscated.unchecked.Unchecked;
import com.torronix.develocity.artifactcache.obfuscated.validation.Validator;
import com.torronix.enterprise.cli.CommandContext;
import com.torronix.enterprise.cli.Console;
import com.torronix.enterprise.java.storage.StorageSize;

import picocli.CommandLine;

@CommandLine.Command(
    name = "store",
    mixinStandardHelpOptions = true,
    versionProvider = ArtifactCacheCli.Version.class,
    description = "Finds the reusable content of the Gradle, Maven and npm homes and stores it as a cache image."
)
class StoreCommand extends ArtifactCacheCommand {

    @CommandLine.Mixin
    StoreOptions storeOptions;

    @CommandLine.Mixin
    StoreOptions.GradleContentOptions gradleContentOptions;

    @CommandLine.Mixin
    StoreOptions.MavenContentOptions mavenContentOptions;

    @CommandLine.Mixin
    StoreOptions.NpmContentOptions npmContentOptions;

    StoreCommand(Console console, CommandContext context, ImageNamesDataProvider imageNamesDataProvider) {
        super(console, context, imageNamesDataProvider);
        // These option groups need the shared name provider or the current directory, so they are
        // built here rather than by picocli.
        this.storeOptions = new StoreOptions(imageNamesDataProvider);
        this.gradleContentOptions = new StoreOptions.GradleContentOptions(context.currentDirectory);
        this.mavenContentOptions = new StoreOptions.MavenContentOptions(context.currentDirectory);
        this.npmContentOptions = new StoreOptions.NpmContentOptions(context.currentDirectory);
    }

    @Override
    String name() {
        return "store";
    }

    @Override
    List<Validator<?>> commandValidators() {
        return List.of(storeOptions.validate());
    }

    @Override
    void reportOptions() {
        // All three content option groups are handed over together, inside the JFR recording.
        storeOptions.commitSettings(gradleContentOptions, mavenContentOptions, npmContentOptions);
    }

    /**
     * A dry run only finds the content and reports it; it contacts no cache.
     */
    @Override
    int execute(ConsoleLogger logger) {
        // Store takes exactly one image name, unlike restore.
        ImageNames imageNames = ImageNames.ofSingle(storeOptions.imageName, imageNamesDataProvider);
        AutodetectResult autodetection = autodetectOptions.detect(context, logger);
        // The dry run returns before createBackend, so no connection is made and no access key is
        // looked up, although the connection options were still validated in call.
        if (storeOptions.dryRun) {
            reportDryRun(logger, findContent(logger, storeOptions.cacheFeatures(), autodetection));
            return 0;
        }
        try (CacheBackend backend = createBackend(logger)) {
            // Content is found only after the backend has opened, because the flags come from it.
            ContentRoots content = findContent(logger, backend.effectiveFlags(storeOptions.cacheFeatures()), autodetection);
            // get(0) relies on ofSingle yielding at least one entry.
            ImageNames.ImageNameEntry image = imageNames.getActualImageNames().get(0);
            OperationSummaries.StoreSummary summary = backend.startStore(image.cacheName(), content);
            SummaryPrinter.printStore(logger, image.imageName(), summary);
            CommandReporting.writeMetrics(context, connectionOptions.cacheMetricsFile, OperationSummaryData.ofStore(summary));
        }
        return 0;
    }

    /**
     * Providers are combined in Gradle, Maven, npm order; an option group that returns an empty
     * Optional adds nothing.
     */
    private ContentRoots findContent(ConsoleLogger logger, ContentFlags flags, AutodetectResult autodetection) {
        return new CompositeContentProvider(Stream.of(gradleContentOptions, mavenContentOptions, npmContentOptions)
            .map(options -> options.createContent(logger, context.env, flags, autodetection))
            .flatMap(Optional::stream)
            .toList()
        ).find();
    }

    /**
     * Per element type: the number of elements and their size; in verbose mode also each element's
     * key.
     */
    private static void reportDryRun(ConsoleLogger logger, ContentRoots content) {
        // The LinkedHashMap keeps element types in the order they first appear among the roots.
        Map<ContentElementType, List<ContentFiles>> elementsByType = content.roots().stream()
            .collect(Collectors.groupingBy(ContentFiles::elementType, LinkedHashMap::new, Collectors.toList()));
        long totalSize = 0;
        for (Map.Entry<ContentElementType, List<ContentFiles>> entry : elementsByType.entrySet()) {
            long size = 0;
            for (ContentFiles element : entry.getValue()) {
                long elementSize = sizeOf(element);
                logger.debugFormat("  %s %s (%s)", ContentDigest.compute(element), element.relativePath(), StorageSize.ofBytes(elementSize));
                size += elementSize;
            }
            totalSize += size;
            // One progress line per type: for example, two elements of 3 and 5 bytes give a count
            // of 2 and a size of 8 bytes.
            logger.progressFormat("%s: %d elements, %s", entry.getKey().typeName(), entry.getValue().size(), StorageSize.ofBytes(size));
        }
        // The total count covers all roots, so it equals the sum of the per-type counts.
        logger.infoFormat("Dry run: %d content elements, %s would be stored", content.roots().size(), StorageSize.ofBytes(totalSize));
    }

    /**
     * Sums only regular files that pass the element's own filter, so directories count zero.
     * Files.isRegularFile follows symbolic links, and a failing Files.size goes through
     * Unchecked.call.
     */
    private static long sizeOf(ContentFiles element) {
        return element.listPaths().stream()
            .filter(Files::isRegularFile)
            .filter(element.filter())
            .mapToLong(file -> Unchecked.call(() -> Files.size(file)))
            .sum();
    }
}
