/*
 * Holds the command-line options for restoring cached content. picocli fills the annotated fields,
 * and helper methods turn them into usable values. Relative Gradle, Maven and npm locations are
 * resolved against the directory given to the constructor. validate() checks the refresh
 * thresholds and that some source of image names exists, consulting the ImageNamesDataProvider
 * when no --image-name was given. commitOptions() copies the raw option values into a
 * RestoreOptionsEvent, and cacheFeatures() turns the two disable switches into ContentFlags.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.finder.ContentFlags;
import com.torronix.develocity.artifactcache.obfuscated.events.RestoreOptionsEvent;
import com.torronix.develocity.artifactcache.obfuscated.validation.Validator;
import com.torronix.enterprise.java.storage.StorageSize;

import java.nio.file.Path;
import java.time.Period;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import picocli.CommandLine;

public class RestoreOptions {

    /**
     * Base directory for relative path options; an absolute option value ignores it.
     */
    private final Path currentDir;
    /**
     * Supplies image names detected from the CI environment; validate() falls back to it when
     * imageNames is empty.
     */
    private final ImageNamesDataProvider imageNamesProvider;

    @CommandLine.Option(names = "--dry-run", description = "If set, contacts Develocity and outputs statistics about artifacts that would have been downloaded from the Develocity Edge if the feature had been used.")
    public boolean dryRun;

    @CommandLine.Option(names = "--disable-artifact-cache", description = "Disable storing to the Artifact Cache.")
    public boolean disableArtifactCache;

    @CommandLine.Option(names = "--disable-setup-cache", description = "Disable storing to the Setup Cache.")
    public boolean disableSetupCache;

    @CommandLine.Option(names = "--gradle-home", paramLabel = "<path>", description = "Location to restore Gradle content")
    @Nullable
    private Path gradleHome;

    @CommandLine.Option(names = "--maven-home", paramLabel = "<path>", description = "Location to restore Maven content")
    @Nullable
    public Path mavenHome;

    @CommandLine.Option(names = "--maven-repository", paramLabel = "<path>", description = "Location to restore the Maven local repository (defaults to '<--maven-home>/repository')")
    @Nullable
    public Path mavenRepository;

    @CommandLine.Option(names = "--npm-home", paramLabel = "<path>", description = "Location to restore npm content")
    @Nullable
    Path npmHome;

    public Optional<Path> resolveGradleHome() {
        return resolvePath(gradleHome);
    }

    public Optional<Path> resolveMavenHome() {
        return resolvePath(mavenHome);
    }

    public Optional<Path> resolveMavenRepository() {
        // An explicit --maven-repository wins; otherwise the repository sits under the Maven home,
        // so with currentDir /work and --maven-home m2 the result is /work/m2/repository. Empty
        // when neither option was given.
        return resolvePath(mavenRepository).or(() -> resolvePath(mavenHome).map(it -> it.resolve("repository")));
    }

    public Optional<Path> resolveNpmHome() {
        return resolvePath(npmHome);
    }

    /**
     * picocli applies the P1M default when the option is absent, so this field is non-null by the
     * time validate() and commitOptions() read it.
     */
    @CommandLine.Option(
            names = "--refresh-every-period",
            paramLabel = "<period>",
            defaultValue = "P1M",
            hidden = true,
            description = "Period in ISO-8601 format (without time component) after which the cache is refreshed, for example 'P1M' for "
                    + "every month. When --refresh-every-generation is also used, the first to trigger will be used to refresh the cache. "
                    + "(default: '${DEFAULT-VALUE}')"
    )
    public Period refreshEveryPeriod;

    /**
     * Null when not given; validate() then skips the positivity check and the event records null.
     */
    @CommandLine.Option(
            names = "--refresh-every-generation",
            paramLabel = "<number>",
            hidden = true,
            description = "Number of generations after which the cache is refreshed (counting starts at 1). "
                    + "Combines with --refresh-every-period, the first to trigger will be used to refresh the cache."
    )
    @Nullable
    public Integer refreshEveryGeneration;

    @CommandLine.Option(
            names = "--refresh-on-size-limit-delta",
            paramLabel = "<size>",
            hidden = true,
            converter = StorageSizeConverter.class,
            description = "Size delta (e.g. '500MiB') after which a content type is refreshed. "
                    + "Triggers when current size exceeds inception size by more than this delta."
    )
    @Nullable
    public StorageSize refreshOnSizeLimitDelta;

    @CommandLine.Option(
            names = "--refresh-on-size-limit-percent",
            paramLabel = "<percent>",
            hidden = true,
            description = "Percentage growth (e.g. '50' for 50%%) after which a content type is refreshed. "
                    + "Triggers when current size exceeds inception size by more than this percentage."
    )
    @Nullable
    public Double refreshOnSizeLimitPercent;

    @CommandLine.Option(
            names = "--refresh-now",
            hidden = true,
            description = "Refresh the cache unconditionally."
    )
    public boolean refreshNow;

    public RestoreOptions(Path currentDir, ImageNamesDataProvider imageNamesDataProvider) {
        this.currentDir = currentDir;
        this.imageNamesProvider = imageNamesDataProvider;
    }

    /**
     * Each repeated --image-name adds one entry; the empty-list default lets validate() and
     * commitOptions() call isEmpty() without a null check.
     */
    @CommandLine.Option(
            names = "--image-name",
            paramLabel = "<name>",
            description = "Name to use when restoring this Artifact and Setup cache image (if absent, an image name will be generated automatically for supported CI providers).\n"
                    + "Can be set multiple times, in case fallback image names are needed"
    )
    public List<String> imageNames = Collections.emptyList();

    /**
     * Chains one check per rule. The period must be strictly positive: P0D fails isZero(), and
     * P1M-1D fails isNegative() because one of its units is negative. The optional generation,
     * size delta and percent thresholds are checked only when set, and must then be above zero, so
     * 0 or -5 is rejected. Image names must come either from --image-name or from CI detection.
     * When detection yields data, its image names are passed to validateEach under the
     * 'imageNamesData' key.
     */
    public Validator<RestoreOptions> validate() {
        return Validator.of(this)
                .check(restoreOptions -> !restoreOptions.refreshEveryPeriod.isNegative() && !restoreOptions.refreshEveryPeriod.isZero(), restoreOptions -> "--refresh-every-period must be positive, but was: " + restoreOptions.refreshEveryPeriod)
                .check(restoreOptions -> restoreOptions.refreshEveryGeneration == null || restoreOptions.refreshEveryGeneration > 0, restoreOptions -> "--refresh-every-generation must be positive, but was: " + restoreOptions.refreshEveryGeneration)
                .check(restoreOptions -> restoreOptions.refreshOnSizeLimitDelta == null || restoreOptions.refreshOnSizeLimitDelta.getBytes() > 0, restoreOptions -> "--refresh-on-size-limit-delta must be positive, but was: " + restoreOptions.refreshOnSizeLimitDelta)
                .check(restoreOptions -> restoreOptions.refreshOnSizeLimitPercent == null || restoreOptions.refreshOnSizeLimitPercent > 0, restoreOptions -> "--refresh-on-size-limit-percent must be positive, but was: " + restoreOptions.refreshOnSizeLimitPercent)
                .check(___ -> !imageNames.isEmpty() || imageNamesProvider.imageNamesData() != null, restoreOptions -> "No --image-name has been provided, and no CI provider has been detected")
                .nested(___ -> imageNamesProvider.imageNamesData(), "imageNamesData", validator -> {
                    validator.validateEach(Objects.requireNonNull(imageNamesProvider.imageNamesData()).imageNames(), (left, right) -> {});
                });
    }

    private Optional<Path> resolvePath(@Nullable Path path) {
        if (path == null) {
            return Optional.empty();
        }
        // Absolute paths are kept as given; a relative 'cache' with currentDir /work becomes
        // /work/cache.
        return Optional.of(path.isAbsolute() ? path : currentDir.resolve(path));
    }

    /**
     * Records the options as passed, not the resolved paths, so a relative --gradle-home also
     * appears relative in the event.
     */
    public void commitOptions() {
        RestoreOptionsEvent event = new RestoreOptionsEvent();
        // Fields are filled only when shouldCommit() is true, which skips all the string
        // conversions otherwise.
        if (event.shouldCommit()) {
            event.dryRun = dryRun;
            event.artifactCacheEnabled = !disableArtifactCache;
            event.setupCacheEnabled = !disableSetupCache;
            event.gradleHome = gradleHome == null ? null : gradleHome.toString();
            event.mavenHome = mavenHome == null ? null : mavenHome.toString();
            event.mavenRepository = mavenRepository == null ? null : mavenRepository.toString();
            event.npmHome = npmHome == null ? null : npmHome.toString();
            event.refreshNow = refreshNow;
            event.refreshEveryPeriod = refreshEveryPeriod.toString();
            event.refreshEveryGeneration = refreshEveryGeneration == null ? null : refreshEveryGeneration.toString();
            event.refreshOnSizeLimitDelta = refreshOnSizeLimitDelta == null ? null : refreshOnSizeLimitDelta.toString();
            event.refreshOnSizeLimitPercent = refreshOnSizeLimitPercent == null ? null : refreshOnSizeLimitPercent.toString();
            // Several names are joined into one string, so [main, fallback] becomes 'main,
            // fallback'; an empty list gives null rather than an empty string.
            event.imageNames = imageNames.isEmpty() ? null : String.join(", ", imageNames);
            event.commit();
        }
    }

    /**
     * Both cache flags are the negation of their disable switches. The third flag is always false
     * here, whereas the store side derives it from --disable-file-journal-cleanup.
     */
    public ContentFlags cacheFeatures() {
        return new ContentFlags(!disableArtifactCache, !disableSetupCache, false);
    }

}
