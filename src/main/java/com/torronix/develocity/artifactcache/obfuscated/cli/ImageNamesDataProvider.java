/*
 * Detects the CI provider from environment variables and turns its job identity, branch and
 * platform into lists of image-name parts. create reads the environment once and hands the values
 * to of. of builds the current names and, when a base branch is set, the previous names with that
 * branch swapped in. Both lists go through names, which drops empty parts. The result carries
 * either both records or neither.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Stream;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

/**
 * Builds image names from the CI provider the command runs on: GitHub Actions or GitLab CI. The
 * current names are the repository or project, the workflow or job, the branch, and the platform's
 * os and arch. When a pull or merge request targets a base branch, the previous names are the same
 * for that branch, so a new branch can start from its base branch's image.
 */
public class ImageNamesDataProvider {

    private final @Nullable ImageNamesData imageNamesData;
    private final @Nullable ProvidedNames providedNames;

    private ImageNamesDataProvider(@Nullable ImageNamesData imageNamesData, @Nullable ProvidedNames providedNames) {
        this.imageNamesData = imageNamesData;
        this.providedNames = providedNames;
    }

    public static ImageNamesDataProvider create(Map<String, String> env, Properties systemProperties) {
        // Only the exact string 'true' counts, and GitHub Actions is checked first, so it wins if
        // both variables are set. The head ref, when set, gives the branch; otherwise the ref name
        // does.
        if ("true".equals(env.get("GITHUB_ACTIONS"))) {
            return of("GitHub Actions", systemProperties,
                List.of(valueOf(env, "GITHUB_REPOSITORY"), valueOf(env, "GITHUB_WORKFLOW"), valueOf(env, "GITHUB_JOB")),
                firstOf(valueOf(env, "GITHUB_HEAD_REF"), valueOf(env, "GITHUB_REF_NAME")),
                valueOf(env, "GITHUB_BASE_REF"));
        }
        if ("true".equals(env.get("GITLAB_CI"))) {
            return of("GitLab CI", systemProperties,
                List.of(valueOf(env, "CI_PROJECT_PATH"), valueOf(env, "CI_JOB_NAME")),
                firstOf(valueOf(env, "CI_MERGE_REQUEST_SOURCE_BRANCH_NAME"), valueOf(env, "CI_COMMIT_REF_NAME")),
                valueOf(env, "CI_MERGE_REQUEST_TARGET_BRANCH_NAME"));
        }
        // With no provider both records are null, so hasPreviousNames is false and callers must
        // handle null from the accessors.
        return new ImageNamesDataProvider(null, null);
    }

    private static ImageNamesDataProvider of(String ciProvider, Properties systemProperties, List<String> jobNames, String branch, String baseBranch) {
        Platform platform = Platform.fromProperties(systemProperties);
        List<String> commonNames = names(jobNames, branch, platform);
        // Example: repository org/app, workflow CI, job build, head ref feature and base ref main
        // give common [org/app, CI, build, feature, os, arch] and previous [org/app, CI, build,
        // main, os, arch].
        List<String> previousNames = baseBranch.isEmpty() ? List.of() : names(jobNames, baseBranch, platform);
        // The same commonNames list is shared by both records.
        return new ImageNamesDataProvider(new ImageNamesData(ciProvider, commonNames), new ProvidedNames(commonNames, previousNames));
    }

    /**
     * Parts the provider left unset are dropped.
     */
    private static List<String> names(List<String> jobNames, String branch, Platform platform) {
        List<String> names = new ArrayList<>(jobNames);
        names.add(branch);
        names.add(platform.os());
        names.add(platform.arch());
        return names.stream().filter(name -> !name.isEmpty()).toList();
    }

    private static String valueOf(Map<String, String> env, String name) {
        // A missing variable becomes an empty string, so later steps only need to check for empty
        // and never for null.
        return Objects.requireNonNullElse(env.get(name), "").trim();
    }

    private static String firstOf(String... values) {
        return Stream.of(values).filter(value -> !value.isEmpty()).findFirst().orElse("");
    }

    /**
     * Null when no supported CI provider was detected.
     */
    public @Nullable ImageNamesData imageNamesData() {
        return imageNamesData;
    }

    public @Nullable ProvidedNames providedNames() {
        return providedNames;
    }

    public boolean hasPreviousNames() {
        return providedNames != null && !providedNames.previousNames().isEmpty();
    }

    /**
     * The detected CI provider and the parts of its current image name.
     */
    public record ImageNamesData(String ciProvider, List<String> imageNames) {
    }

    public record ProvidedNames(List<String> commonNames, List<String> previousNames) {
    }
}
