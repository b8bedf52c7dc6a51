/*
 * Holds the command-line options for storing cached content and builds the content providers that
 * get stored. StoreOptions carries the image name, dry-run and cache switches. It validates that
 * an image name can be found, and it records its settings, together with the per-ecosystem paths,
 * in a StoreOptionsEvent. Each nested ContentOptions subclass owns one path option for Gradle,
 * Maven or npm. Their createContent() prefers an explicit path and falls back to the
 * AutodetectResult. It returns an empty Optional with a console warning when a given directory is
 * missing or the needed caches are turned off.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.cli.AutodetectOptions.AutodetectResult;
import com.torronix.develocity.artifactcache.obfuscated.finder.ContentFlags;
import com.torronix.develocity.artifactcache.obfuscated.finder.ContentProvider;
import com.torronix.develocity.artifactcache.obfuscated.finder.GradleUserHomeFinder;
import com.torronix.develocity.artifactcache.obfuscated.finder.MavenContentFinder;
import com.torronix.develocity.artifactcache.obfuscated.finder.NpmContentFinder;
import com.torronix.develocity.artifactcache.obfuscated.events.StoreOptionsEvent;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.validation.Validator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import picocli.CommandLine;

public class StoreOptions {

    /**
     * Source of CI-detected image names, used when --image-name is absent.
     */
    private final ImageNamesDataProvider imageNamesProvider;

    /**
     * Takes a single name, unlike the restore side's list; null means the name must come from CI
     * detection.
     */
    @CommandLine.Option(names = "--image-name", paramLabel = "<name>", description = "Name to use when storing this Artifact and Setup cache image (if absent, an image name will be generated automatically for supported CI providers)")
    @Nullable
    public String imageName;

    @CommandLine.Option(names = "--dry-run", description = "If set, displays statistics about discovered artifacts that would have been uploaded to Develocity if the feature had been used.")
    public boolean dryRun;

    @CommandLine.Option(names = "--disable-artifact-cache", description = "Disable storing to the Artifact Cache.")
    public boolean disableArtifactCache;

    @CommandLine.Option(names = "--disable-setup-cache", description = "Disable storing to the Setup Cache.")
    public boolean disableSetupCache;

    @CommandLine.Option(names = "--disable-file-journal-cleanup", description = "If set, disabled the use of file-based journal cleanup for Gradle.", hidden = true)
    public boolean disableFileJournalCleanup;

    public StoreOptions(ImageNamesDataProvider imageNamesDataProvider) {
        this.imageNamesProvider = imageNamesDataProvider;
    }

    /**
     * Fails when there is neither an --image-name nor CI-detected image data. When detected data
     * exists, its image names are passed to validateEach under the 'imageNamesData' key.
     */
    public Validator<StoreOptions> validate() {
        return Validator.of(this)
                .check(___ -> imageName != null || imageNamesProvider.imageNamesData() != null, storeOptions -> "No --image-name has been provided, and no CI provider has been detected")
                .nested(___ -> imageNamesProvider.imageNamesData(), "imageNamesData", validator -> {
                    validator.validateEach(Objects.requireNonNull(imageNamesProvider.imageNamesData()).imageNames(), (left, right) -> {});
                });
    }

    /**
     * Both cache flags negate their disable switches; the third flag is true unless
     * --disable-file-journal-cleanup is set.
     */
    public ContentFlags cacheFeatures() {
        return new ContentFlags(!disableArtifactCache, !disableSetupCache, !disableFileJournalCleanup);
    }

    /**
     * Takes the three content option objects because the path options live on them rather than on
     * StoreOptions. Paths are recorded as typed, before resolution. Event fields are filled only
     * when shouldCommit() is true.
     */
    public void commitSettings(GradleContentOptions gco, MavenContentOptions mco, NpmContentOptions nco) {
        StoreOptionsEvent event = new StoreOptionsEvent();
        if (event.shouldCommit()) {
            event.dryRun = dryRun;
            event.imageName = imageName;
            event.artifactCacheEnabled = !disableArtifactCache;
            event.setupCacheEnabled = !disableSetupCache;
            event.gradleHome = gco.gradleHome == null ? null : gco.gradleHome.toString();
            event.mavenHome = mco.mavenHome == null ? null : mco.mavenHome.toString();
            event.mavenRepository = mco.mavenRepository == null ? null : mco.mavenRepository.toString();
            event.npmHome = nco.npmHome == null ? null : nco.npmHome.toString();
            event.commit();
        }
    }

    /**
     * Shared base for the per-ecosystem path options. Subclasses resolve their own option against
     * currentDir and decide in createContent() whether their content is stored.
     */
    public static abstract class ContentOptions {
        private final Path currentDir;

        ContentOptions(Path currentDir) {
            this.currentDir = currentDir;
        }

        /**
         * Same rule as on the restore side: a missing option gives empty, absolute paths are
         * returned unchanged, and relative ones are resolved against currentDir.
         */
        Optional<Path> resolvePath(@Nullable Path path) {
            if (path == null) {
                return Optional.empty();
            }
            return Optional.of(path.isAbsolute() ? path : currentDir.resolve(path));
        }

        /**
         * An empty result means this content type is skipped for the run.
         */
        public abstract Optional<ContentProvider> createContent(
                ConsoleLogger consoleLogger,
                Map<String, String> env,
                ContentFlags cacheFeatures,
                AutodetectResult autodetection
        );
    }

    public static class GradleContentOptions extends ContentOptions {

        @CommandLine.Option(names = "--gradle-home", paramLabel = "<path>", description = "Location of Gradle User Home directory to store. Will activate Gradle support if provided.")
        @Nullable
        Path gradleHome;

        Optional<Path> resolveGradleHome() {
            return resolvePath(gradleHome);
        }

        public GradleContentOptions(Path currentDir) {
            super(currentDir);
        }

        @Override
        public Optional<ContentProvider> createContent(ConsoleLogger consoleLogger, Map<String, String> env, ContentFlags cacheFeatures, AutodetectResult autodetection) {
            // Read once and handed to GradleUserHomeFinder on both the explicit and the
            // autodetected path; null when the variable is unset.
            String includeGradle = env.get("DEVELOCITY_ARTIFACT_CACHE_INCLUDE_GRADLE_CONTENT");
            Optional<Path> homeDirectory = resolveGradleHome();
            // Without --gradle-home, an autodetected Gradle User Home is used if one exists and
            // isDisabled() is false. Unlike an explicit path, it is not checked with
            // Files.isDirectory and gets no progress line.
            if (homeDirectory.isEmpty()) {
                return autodetection.gradleUserHome().filter(path -> {
                    if (cacheFeatures.isDisabled()) {
                        consoleLogger.warn("Gradle content requires at least one cache (Artifact Cache or Setup Cache) to be enabled, skipping Gradle content.");
                        return false;
                    }
                    return true;
                }).map(path -> GradleUserHomeFinder.create(path, cacheFeatures, includeGradle, consoleLogger));
            }

            Path homeDirectoryPath = homeDirectory.get();
            // The directory check comes before the cache check, so a missing directory is reported
            // even when both caches are disabled.
            if (!Files.isDirectory(homeDirectoryPath)) {
                consoleLogger.warnFormat("The provided '--gradle-home' directory does not exist, skipping %s content: %s", ContentRootType.GRADLE_USER_HOME.displayName, homeDirectoryPath);
                return Optional.empty();
            }

            // Uses the same isDisabled() test that guards the autodetected path above.
            if (cacheFeatures.isDisabled()) {
                consoleLogger.warn("Gradle content requires at least one cache (Artifact Cache or Setup Cache) to be enabled, skipping Gradle content.");
                return Optional.empty();
            }

            consoleLogger.progressFormat("✅ Using %s content: %s", ContentRootType.GRADLE_USER_HOME.displayName, homeDirectoryPath);

            return Optional.of(GradleUserHomeFinder.create(homeDirectoryPath, cacheFeatures, includeGradle, consoleLogger));
        }
    }

    public static class MavenContentOptions extends ContentOptions {

        public MavenContentOptions(Path currentDir) {
            super(currentDir);
        }

        @CommandLine.Option(names = "--maven-home", paramLabel = "<path>", description = "Location of Maven M2 directory to store. Will activate Maven support if provided.")
        @Nullable
        Path mavenHome;

        Optional<Path> resolveMavenHome() {
            return resolvePath(mavenHome);
        }

        @CommandLine.Option(names = "--maven-repository", paramLabel = "<path>", description = "Location of the Maven local repository to store (defaults to '<--maven-home>/repository')")
        @Nullable
        Path mavenRepository;

        /**
         * An explicit --maven-repository wins; otherwise the default is <maven-home>/repository,
         * so --maven-home m2 under /work gives /work/m2/repository. With neither option set the
         * result is empty, even if a Maven home is later autodetected.
         */
        public Optional<Path> resolveMavenRepository() {
            return mavenRepository == null
                    ? resolveMavenHome().map(it -> it.resolve("repository"))
                    : resolvePath(mavenRepository);
        }

        @Override
        public Optional<ContentProvider> createContent(ConsoleLogger consoleLogger, Map<String, String> env, ContentFlags cacheFeatures, AutodetectResult autodetection) {
            // Maven
            Optional<Path> maybeMavenHome = resolveMavenHome();
            // Only an explicit --maven-home is checked for existence; an autodetected home is
            // taken as is.
            if (maybeMavenHome.isPresent()) {
                Path mavenHomePath = maybeMavenHome.get();
                if (!Files.isDirectory(mavenHomePath)) {
                    consoleLogger.warnFormat("The provided '--maven-home' directory does not exist, skipping %s content: %s", ContentRootType.MAVEN_M2.displayName, mavenHomePath);
                    return Optional.empty();
                }
            }
            // With no --maven-home and nothing autodetected, Maven is skipped without a warning,
            // even when --maven-repository was given.
            Optional<Path> mavenHome = maybeMavenHome.or(autodetection::mavenHome);
            if (mavenHome.isEmpty()) {
                return Optional.empty();
            }
            Path mavenHomePath = mavenHome.get();

            // When --maven-home is explicit and --maven-repository is not, this is the derived
            // <home>/repository, so a home without that subdirectory is skipped with the warning
            // below.
            Optional<Path> maybeMavenRepository = resolveMavenRepository();
            if (maybeMavenRepository.isPresent()) {
                Path mavenRepositoryPath = maybeMavenRepository.get();
                if (!Files.isDirectory(mavenRepositoryPath)) {
                    consoleLogger.warnFormat("The provided '--maven-repository' directory or default location does not exist, skipping %s content: %s", ContentRootType.MAVEN_REPOSITORY.displayName, mavenRepositoryPath);
                    return Optional.empty();
                }
            }
            // The autodetected repository is used only when no option supplied one, so an explicit
            // home is never paired with an autodetected repository; an autodetected home can still
            // pair with an explicit repository.
            Optional<Path> mavenRepository = maybeMavenRepository.or(autodetection::mavenRepository);
            if (mavenRepository.isEmpty()) {
                return Optional.empty();
            }
            Path mavenRepositoryPath = mavenRepository.get();

            // Checked last, so both directory warnings still appear when this check fails. Maven
            // depends on localEnabled(), unlike Gradle, which uses isDisabled().
            if (!cacheFeatures.localEnabled()) {
                consoleLogger.warn("Maven content requires the Artifact Cache to be enabled, skipping Maven content.");
                return Optional.empty();
            }

            consoleLogger.progressFormat("✅ Using %s: %s (%s: %s)", ContentRootType.MAVEN_M2.displayName, mavenHomePath, ContentRootType.MAVEN_REPOSITORY.displayName, mavenRepositoryPath);

            return Optional.of(new MavenContentFinder(mavenHomePath, mavenRepositoryPath, consoleLogger));
        }
    }

    public static class NpmContentOptions extends ContentOptions {

        public NpmContentOptions(Path currentDir) {
            super(currentDir);
        }

        @CommandLine.Option(names = "--npm-home", paramLabel = "<path>", description = "Location of the npm cache directory to store. Will activate npm support if provided.")
        @Nullable
        Path npmHome;

        Optional<Path> resolveNpmHome() {
            return resolvePath(npmHome);
        }

        @Override
        public Optional<ContentProvider> createContent(ConsoleLogger consoleLogger, Map<String, String> env, ContentFlags cacheFeatures, AutodetectResult autodetection) {
            Optional<Path> maybeNpmHome = resolveNpmHome();
            // Without --npm-home, the autodetected cache is used only when localEnabled() is true;
            // as with Gradle, that path gets no directory check and no progress line.
            if (maybeNpmHome.isEmpty()) {
                return autodetection.npmHome().filter(path -> {
                    if (!cacheFeatures.localEnabled()) {
                        consoleLogger.warn("npm content requires the Artifact Cache to be enabled, skipping npm content.");
                        return false;
                    }

                    return true;
                }).map(path -> new NpmContentFinder(path, consoleLogger));
            }
            Path npmHomePath = maybeNpmHome.get();

            // Directory existence is checked before the cache switch, so the missing-path warning
            // is the one shown when both conditions apply.
            if (!Files.isDirectory(npmHomePath)) {
                consoleLogger.warnFormat("The provided '--npm-home' directory does not exist, skipping %s content: %s", ContentRootType.NPM_CACHE.displayName, npmHomePath);
                return Optional.empty();
            }

            if (!cacheFeatures.localEnabled()) {
                consoleLogger.warn("npm content requires the Artifact Cache to be enabled, skipping npm content.");
                return Optional.empty();
            }

            consoleLogger.progressFormat("✅ Using %s content: %s", ContentRootType.NPM_CACHE.displayName, npmHomePath);
            return Optional.of(new NpmContentFinder(npmHomePath, consoleLogger));
        }
    }
}
