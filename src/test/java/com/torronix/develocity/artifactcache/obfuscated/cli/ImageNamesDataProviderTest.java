/*
 * Checks the image names built from CI environment variables and OS properties. The parts are
 * joined with '~'. A pull or merge request yields a name for its source branch followed by one for
 * its target branch. The fixed Linux properties keep the platform suffix the same on any machine.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ImageNamesDataProviderTest {

    /**
     * Only os.name and os.arch are set; they appear lowercased as linux~amd64 at the end of every
     * name.
     */
    private static final Properties LINUX = new Properties();

    static {
        LINUX.setProperty("os.name", "Linux");
        LINUX.setProperty("os.arch", "amd64");
    }

    @Test
    void gitHubPullRequestFallsBackToItsBaseBranch() {
        // No explicit names, so every name comes from the provider.
        ImageNames names = ImageNames.of(List.of(), ImageNamesDataProvider.create(Map.of(
            "GITHUB_ACTIONS", "true",
            "GITHUB_REPOSITORY", "acme/app",
            "GITHUB_WORKFLOW", "CI",
            "GITHUB_JOB", "build",
            "GITHUB_REF_NAME", "12/merge",
            "GITHUB_HEAD_REF", "feature",
            "GITHUB_BASE_REF", "main"
        ), LINUX));

        // The branch part comes from GITHUB_HEAD_REF rather than the merge ref name, and
        // GITHUB_BASE_REF gives the second name.
        assertEquals(List.of("acme/app~CI~build~feature~linux~amd64", "acme/app~CI~build~main~linux~amd64"), names.getGeneratedImageNames());
        ImageNames.ImageNameEntry previous = names.getActualImageNames().get(1);
        // A cache name followed by a dash and a number resolves back to its image name.
        assertEquals("acme/app~CI~build~main~linux~amd64", names.resolveActualName(previous.cacheName() + "-1700000000000"));
    }

    @Test
    void gitLabNamesTheProjectJobAndBranch() {
        ImageNamesDataProvider mergeRequest = ImageNamesDataProvider.create(Map.of(
            "GITLAB_CI", "true",
            "CI_PROJECT_PATH", "group/project",
            "CI_JOB_NAME", "test",
            "CI_COMMIT_REF_NAME", "feature",
            "CI_MERGE_REQUEST_SOURCE_BRANCH_NAME", "feature",
            "CI_MERGE_REQUEST_TARGET_BRANCH_NAME", "main"
        ), LINUX);
        ImageNamesDataProvider push = ImageNamesDataProvider.create(Map.of(
            "GITLAB_CI", "true",
            "CI_PROJECT_PATH", "group/project",
            "CI_JOB_NAME", "test",
            "CI_COMMIT_REF_NAME", "main"
        ), LINUX);

        assertEquals(List.of("group/project~test~feature~linux~amd64", "group/project~test~main~linux~amd64"),
            ImageNames.of(List.of(), mergeRequest).getGeneratedImageNames());
        // A plain push has no merge request variables, so only CI_COMMIT_REF_NAME gives a name.
        assertEquals(List.of("group/project~test~main~linux~amd64"), ImageNames.of(List.of(), push).getGeneratedImageNames());
    }

    @Test
    void noProviderOutsideCi() {
        // CI=true alone matches no provider the code knows, so there is no name data.
        assertNull(ImageNamesDataProvider.create(Map.of("CI", "true"), LINUX).imageNamesData());
    }
}
