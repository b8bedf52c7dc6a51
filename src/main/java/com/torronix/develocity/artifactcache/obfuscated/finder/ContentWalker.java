package com.torronix.develocity.artifactcache.obfuscated.finder;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoots;

class ContentWalker extends SimpleFileVisitor<Path> {

    ContentWalker(ContentDefinition definition, ContentRoots content, ContentRoot contentRoot, NameMatcher.Exclusions globalExclusion) {
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        throw new UnsupportedOperationException("issue 3");
    }

    long visitedCount() {
        throw new UnsupportedOperationException("issue 3");
    }
}
