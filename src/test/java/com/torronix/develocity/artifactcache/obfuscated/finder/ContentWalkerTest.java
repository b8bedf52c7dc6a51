/*
 * Runs ContentWalker over a temporary directory, taken as a Gradle user home, and checks which
 * content elements it records for a ContentDefinition. Each test lays out files with write and
 * walks them through walkElements, which always applies the default exclusions. It then compares
 * the sorted relative paths of the recorded elements, so walk order does not matter. The cases
 * cover directory against file patterns, folding matched files into their parent directory,
 * snapshot and name exclusions, and an acceptance filter.
 */
package com.torronix.develocity.artifactcache.obfuscated.finder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torronix.develocity.artifactcache.obfuscated.content.ContentFiles;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoots;
import com.torronix.develocity.artifactcache.obfuscated.content.GradleContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.MavenContentType;

class ContentWalkerTest {

    @TempDir
    Path root;

    @Test
    void directoryPatternsMatchWholeDirectoriesAndFilePatternsFiles() throws IOException {
        write("jdks/jdk-17/bin/java", "jdks/jdk-21/release", "jdks/notes.txt", "jdks/.Trash-1000/jdk/x", "jdks/.DS_Store/x");
        // Without a trailing slash the pattern matches files only. The subdirectory dir is not
        // recorded, its nested file lies below the single * level, and the .DS_Store file is
        // expected to be left out.
        write("caches/build-cache-1/entry", "caches/build-cache-1/.DS_Store", "caches/build-cache-1/dir/nested");

        assertEquals(List.of("jdks/jdk-17", "jdks/jdk-21"), walk(ContentDefinition.of(GradleContentType.GRADLE_JDKS, "jdks/*/")));
        assertEquals(List.of("caches/build-cache-1/entry"), walk(ContentDefinition.of(GradleContentType.GRADLE_BUILD_CACHE, "caches/build-cache-1/*")));
    }

    @Test
    void parentDirectoryIsAddedOnceWithoutSnapshotsAndKeepsAllExclusions() throws IOException {
        // org/a/2.0-SNAPSHOT is dropped by withSnapshotsExcluded, and org/b/3.0 holds only an
        // excluded file, so org/a/1.0 is the only directory expected. Its three matching files
        // yield one element, not three.
        write("org/a/1.0/a-1.0.pom", "org/a/1.0/a-1.0-extra.pom", "org/a/1.0/a-1.0.jar", "org/a/1.0/_remote.repositories",
            "org/a/1.0/.DS_Store", "org/a/2.0-SNAPSHOT/a-2.0-SNAPSHOT.pom", "org/b/3.0/_remote.repositories");
        ContentDefinition definition = ContentDefinition.of(MavenContentType.MAVEN_DEPENDENCY, "**/*.*")
            .withExclusions(builder -> builder.names("_remote.repositories"))
            .withMatchParentDirectory()
            .withSnapshotsExcluded();
        List<ContentFiles> elements = walkElements(definition);

        assertEquals(List.of("org/a/1.0"), relativePaths(elements));
        // listPaths on the element still leaves out _remote.repositories and .DS_Store, so both
        // the added and the default exclusions hold when the element lists its files.
        assertEquals(List.of("a-1.0-extra.pom", "a-1.0.jar", "a-1.0.pom"), elements.get(0).listPaths().stream()
            .filter(Files::isRegularFile).map(path -> path.getFileName().toString()).sorted().toList());
    }

    @Test
    void acceptanceFilterDecidesAndGetsBothPaths() throws IOException {
        write("wrapper/dists/gradle-8.5-bin/h/z", "wrapper/dists/gradle-8.6-bin/h/z");
        // The filter checks that its absolute path equals the walk root joined with its relative
        // path, and it accepts only the 8.6 distribution.
        ContentDefinition definition = ContentDefinition.of(GradleContentType.GRADLE_WRAPPER, "wrapper/dists/*/")
            .withAcceptanceFilter((type, absolutePath, relativePath) ->
                absolutePath.equals(root.resolve(relativePath)) && relativePath.toString().contains("8.6"));

        assertEquals(List.of("wrapper/dists/gradle-8.6-bin"), walk(definition));
    }

    private List<String> walk(ContentDefinition definition) throws IOException {
        return relativePaths(walkElements(definition));
    }

    private List<ContentFiles> walkElements(ContentDefinition definition) throws IOException {
        // The list must be mutable, because the walker records its matches into this ContentRoots
        // and roots() then returns them.
        ContentRoots content = new ContentRoots(new ArrayList<>());
        Files.walkFileTree(root, new ContentWalker(definition, content, ContentRoot.gradleUserHome(root), CommonExclusions.getDefaultExclusions()));
        return content.roots();
    }

    private static List<String> relativePaths(List<ContentFiles> elements) {
        return elements.stream().map(element -> element.relativePath().toString()).sorted().toList();
    }

    private void write(String... files) throws IOException {
        for (String file : files) {
            Files.createDirectories(root.resolve(file).getParent());
            Files.writeString(root.resolve(file), file);
        }
    }
}
