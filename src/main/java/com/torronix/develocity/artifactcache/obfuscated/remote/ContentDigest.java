/*
 * Builds a cache key for a content item by feeding SHA-256 with the item's identity and its files,
 * then encoding the digest through CacheKeys.encodeKey.
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.apache.commons.codec.digest.DigestUtils;

import com.torronix.develocity.artifactcache.obfuscated.unchecked.Unchecked;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentFiles;

public final class ContentDigest {

  private ContentDigest() {
  }

  public static String compute(ContentFiles contentItem) {
    MessageDigest digest = DigestUtils.getSha256Digest();
    feed(contentItem, digest);
    return CacheKeys.encodeKey(digest.digest());
  }

  private static void feed(ContentFiles contentItem, MessageDigest digest) {
    Path relativePath = contentItem.relativePath();
    Path absolutePath = contentItem.contentRoot().path().resolve(relativePath);
    // Root type and relative path go in first, so identical files under another root type or
    // location give a different key.
    DigestUtils.updateDigest(digest, contentItem.contentRoot().type().name());
    DigestUtils.updateDigest(digest, PathNormalizer.normalize(relativePath));
    contentItem.listPaths().stream()
      .filter(path -> Files.isRegularFile(path))
      .filter(contentItem.filter())
      .sorted()
      .forEach(path -> {
        String pathRelativeToItemRoot = absolutePath.relativize(path).toString();
        // The relative name is empty when the path is the item root itself, a single-file item, so
        // no name is added.
        if (!pathRelativeToItemRoot.isEmpty()) {
          DigestUtils.updateDigest(digest, PathNormalizer.normalize(pathRelativeToItemRoot));
        }
        // File bytes are hashed only for mutable contents; otherwise only the file names shape the
        // key.
        if (contentItem.mutableContents()) {
          Unchecked.run(() -> DigestUtils.updateDigest(digest, path));
        }
      });
  }

}
