/*
 * Finds the local cache directories of Gradle, Maven and npm for the tools the command line leaves
 * enabled, using environment variables, system properties and default folders under the user home.
 * detect works out the enabled set from the two picocli options and passes it to detectAll.
 * detectAll builds one supplier per location and wraps them in an AutodetectResult, so the file
 * checks and their log lines run only when a caller reads a location. A disabled tool gets a
 * supplier that returns empty without touching the file system. The Maven repository supplier
 * reads the Maven home supplier first, so its result depends on that one.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.util.Suppliers;
import com.torronix.enterprise.cli.CommandContext;

import static com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot.ContentRootType.GRADLE_USER_HOME;
import static com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot.ContentRootType.MAVEN_M2;
import static com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot.ContentRootType.MAVEN_REPOSITORY;
import static com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot.ContentRootType.NPM_CACHE;

import picocli.CommandLine;

public class AutodetectOptions {

    /**
     * Takes a comma-separated list, e.g. '--autodetect maven,gradle'; without the option every
     * BuildTool is enabled.
     */
    @CommandLine.Option(
        names = "--autodetect",
        paramLabel = "<tool>",
        description = "Specifies which build tool to autodetect and cache for. Defaults to all values. Valid values: ${COMPLETION-CANDIDATES}",
        split = ","
    )
    public Set<BuildTool> enabledTools = EnumSet.allOf(BuildTool.class);

    /**
     * Applied after --autodetect by resolveEnabledTools, so a tool named in both options ends up
     * disabled.
     */
    @CommandLine.Option(
        names = "--no-autodetect",
        paramLabel = "<tool>",
        description = "Specifies which build tool to exclude from autodetection. Valid values: ${COMPLETION-CANDIDATES}",
        split = ","
    )
    public Set<BuildTool> disabledTools = EnumSet.noneOf(BuildTool.class);

    /**
     * Works on a copy, so the picocli-bound set itself is left unchanged. Example: enabled {MAVEN,
     * GRADLE, NPM} and disabled {NPM} give {MAVEN, GRADLE}.
     */
    public Set<BuildTool> resolveEnabledTools() {
        EnumSet<BuildTool> enabled = EnumSet.copyOf(enabledTools);
        enabled.removeAll(disabledTools);
        return enabled;
    }

    /**
     * The context's system properties supply the user home and are handed to the Maven settings
     * parser; its environment map supplies the override variables.
     */
    public AutodetectResult detect(CommandContext context, ConsoleLogger logger) {
        return detectAll(context.systemProperties, context.env, logger, resolveEnabledTools());
    }

    /**
     * Takes plain Properties and an environment map rather than a CommandContext, so any values
     * can be supplied. Nothing is probed here; each location is only set up as a supplier.
     */
    static AutodetectResult detectAll(
        final Properties properties,
        Map<String, String> osEnv,
        ConsoleLogger logger,
        Set<BuildTool> autodetectedTools
    ) {
        // Read once and shared by all detectors, so every default location is resolved against the
        // same 'user.home' value.
        final Path userHome = userHomeOf(properties);

        Supplier<Optional<Path>> gradleUserHome = ifEnabled(
            autodetectedTools.contains(BuildTool.GRADLE),
            () -> detectGradleHome(osEnv, userHome, logger)
        );

        Supplier<Optional<Path>> npmHomePath = ifEnabled(
            autodetectedTools.contains(BuildTool.NPM),
            () -> detectNpmCache(osEnv, userHome, logger)
        );

        Supplier<Optional<Path>> mavenHome = ifEnabled(
            autodetectedTools.contains(BuildTool.MAVEN),
            () -> detectMavenHome(userHome, logger)
        );

        // Builds on the mavenHome supplier instead of detecting the home again; when no Maven home
        // is found, flatMap yields empty and settings.xml is never read.
        Supplier<Optional<Path>> mavenRepositoryPath = ifEnabled(
            autodetectedTools.contains(BuildTool.MAVEN),
            () -> mavenHome.get().flatMap(mavenHomeValue -> detectMavenRepository(osEnv, properties, mavenHomeValue, logger))
        );

        return AutodetectResult.create(
            autodetectedTools,
            gradleUserHome,
            mavenHome,
            mavenRepositoryPath,
            npmHomePath
        );
    }

    /**
     * For an enabled tool the detector is wrapped with Suppliers.memoize; for a disabled tool
     * Optional::empty is returned, so no lookup or log line happens for it.
     */
    private static Supplier<Optional<Path>> ifEnabled(boolean enabled, Supplier<Optional<Path>> supplier) {
        return enabled ? Suppliers.memoize(supplier) : Optional::empty;
    }

    /**
     * An explicitly set GRADLE_USER_HOME takes precedence. If it names a directory it is used;
     * otherwise the result is empty with a warning, and '<home>/.gradle' is not tried.
     */
    private static Optional<Path> detectGradleHome(Map<String, String> osEnv, Path userHome, ConsoleLogger logger) {
        String gradleUserHomeFromEnv = osEnv.get("GRADLE_USER_HOME");

        if (gradleUserHomeFromEnv != null) {
            Path candidatePath = Path.of(gradleUserHomeFromEnv);

            if (Files.isDirectory(candidatePath)) {
                logger.progressFormat("Autodetect (Gradle): ✅ Found %s via 'GRADLE_USER_HOME': %s", GRADLE_USER_HOME.displayName, candidatePath);
                return Optional.of(candidatePath);
            } else {
                logger.warnFormat("Autodetect (Gradle): Aborted, environment variable 'GRADLE_USER_HOME' is defined but points to an invalid location: %s", candidatePath);
                return Optional.empty();
            }
        }

        // Only reached when GRADLE_USER_HOME is unset.
        Path candidate = userHome.resolve(".gradle");
        if (Files.isDirectory(candidate)) {
            logger.progressFormat("Autodetect (Gradle): ✅ Found %s via default location: %s", GRADLE_USER_HOME.displayName, candidate);
            return Optional.of(candidate);
        } else {
            logger.progressFormat("Autodetect (Gradle): Failed, could not find %s via 'GRADLE_USER_HOME' or default location: %s", GRADLE_USER_HOME.displayName, candidate);
            return Optional.empty();
        }
    }

    /**
     * The Maven home is only looked for at '<home>/.m2'; no environment variable is consulted.
     */
    private static Optional<Path> detectMavenHome(Path userHome, ConsoleLogger logger) {
        Path candidatePath = userHome.resolve(".m2");
        if (Files.isDirectory(candidatePath)) {
            logger.progressFormat("Autodetect (Maven): ✅ Found %s via default location: %s", MAVEN_M2.displayName, candidatePath);
            return Optional.of(candidatePath);
        } else {
            logger.progressFormat("Autodetect (Maven): Failed, could not find %s via default location: %s", MAVEN_M2.displayName, candidatePath);
            return Optional.empty();
        }
    }

    /**
     * Looks in the Maven home's settings.xml first, then falls back to its 'repository' subfolder.
     * Example: with home '/u/.m2' and no localRepository setting, '/u/.m2/repository' is returned
     * if it is a directory.
     */
    private static Optional<Path> detectMavenRepository(
        Map<String, String> osEnv,
        Properties properties,
        Path mavenHome,
        ConsoleLogger logger
    ) {
        Path settingsXml = mavenHome.resolve("settings.xml");

        // A missing settings file, or one that yields no localRepository, leads on to the default
        // folder below.
        if (Files.isRegularFile(settingsXml)) {
            Optional<Path> settingsPath = MavenSettingsParser.parseLocalRepository(settingsXml, osEnv, properties, logger);
            if (settingsPath.isPresent()) {
                if (Files.isDirectory(settingsPath.get())) {
                    logger.progressFormat("Autodetect (Maven): ✅ Found %s via settings.xml: %s", MAVEN_REPOSITORY.displayName, settingsPath.get());
                    return settingsPath;
                } else {
                    // A configured localRepository that is not a directory ends detection with
                    // empty; the default folder is not tried.
                    logger.warnFormat("Autodetect (Maven): Aborted, settings.xml defines a localRepository but it points to an invalid location: %s", settingsPath.get());
                    return Optional.empty();
                }
            }
        }

        // Fallback to local repository under mavenHome
        Path candidatePath = mavenHome.resolve("repository");
        if (Files.isDirectory(candidatePath)) {
            logger.progressFormat("Autodetect (Maven): Found %s via default location: %s", MAVEN_REPOSITORY.displayName, candidatePath);
            return Optional.of(candidatePath);
        } else {
            logger.progressFormat("Autodetect (Maven): Failed, could not find %s via settings.xml or default location: %s", MAVEN_REPOSITORY.displayName, candidatePath);
            return Optional.empty();
        }
    }

    /**
     * Uses the same precedence as for Gradle: a set NPM_CONFIG_CACHE must name a directory,
     * otherwise the result is empty with a warning and '<home>/.npm' is not tried.
     */
    private static Optional<Path> detectNpmCache(Map<String, String> osEnv, Path userHome, ConsoleLogger logger) {
        String npmCacheFromEnv = osEnv.get("NPM_CONFIG_CACHE");
        if (npmCacheFromEnv != null) {
            Path candidatePath = Path.of(npmCacheFromEnv);
            if (Files.isDirectory(candidatePath)) {
                logger.progressFormat("Autodetect (npm): ✅ Found %s via 'NPM_CONFIG_CACHE': %s", NPM_CACHE.displayName, candidatePath);
                return Optional.of(candidatePath);
            } else {
                logger.warnFormat("Autodetect (npm): Aborted, environment variable 'NPM_CONFIG_CACHE' is defined but points to an invalid location: %s", candidatePath);
                return Optional.empty();
            }
        }

        Path candidate = userHome.resolve(".npm");
        if (Files.isDirectory(candidate)) {
            logger.progressFormat("Autodetect (npm): ✅ Found %s via default location: %s", NPM_CACHE.displayName, candidate);
            return Optional.of(candidate);
        } else {
            logger.progressFormat("Autodetect (npm): Failed, could not find %s via default location: %s", NPM_CACHE.displayName, candidate);
            return Optional.empty();
        }
    }

    /**
     * Reads 'user.home' from the supplied properties rather than from System, so the caller
     * controls the base of every default location.
     */
    private static Path userHomeOf(Properties props) {
        return Path.of(props.get("user.home").toString());
    }

    /**
     * Its constants are the values picocli accepts for both options and lists as completion
     * candidates.
     */
    public enum BuildTool {
        MAVEN,
        GRADLE,
        NPM
    }

    /**
     * Each location accessor returns an Optional that is empty when the tool is disabled or
     * nothing was found.
     */
    public interface AutodetectResult {
        Set<BuildTool> enabledTools();

        Optional<Path> gradleUserHome();

        Optional<Path> mavenHome();

        Optional<Path> mavenRepository();

        Optional<Path> npmHome();

        static AutodetectResult create(
            Set<BuildTool> enabledTools,
            Supplier<Optional<Path>> gradleUserHome,
            Supplier<Optional<Path>> mavenHome,
            Supplier<Optional<Path>> mavenRepository,
            Supplier<Optional<Path>> npmHome
        ) {
            return new DetectedPaths(
                enabledTools,
                gradleUserHome,
                mavenHome,
                mavenRepository,
                npmHome
            );
        }


        /**
         * Stores the suppliers themselves, so each accessor call invokes its supplier; whether
         * repeated calls repeat the file checks depends on the wrapping chosen in ifEnabled. The
         * enabledTools component satisfies the interface method directly.
         */
        record DetectedPaths(
            Set<BuildTool> enabledTools,
            Supplier<Optional<Path>> gradleUserHomeDetector,
            Supplier<Optional<Path>> mavenHomeDetector,
            Supplier<Optional<Path>> mavenRepositoryDetector,
            Supplier<Optional<Path>> npmHomeDetector
        ) implements AutodetectResult {

            @Override
            public Optional<Path> gradleUserHome() {
                return gradleUserHomeDetector.get();
            }

            @Override
            public Optional<Path> mavenHome() {
                return mavenHomeDetector.get();
            }

            @Override
            public Optional<Path> mavenRepository() {
                return mavenRepositoryDetector.get();
            }

            @Override
            public Optional<Path> npmHome() {
                return npmHomeDetector.get();
            }
        }
    }
}
