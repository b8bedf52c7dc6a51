/*
 * Shared names for cache files and folders, plus helpers that append suffixes, for example
 * archiveName("abc") gives "abc.tar.zst".
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

interface CacheFileNames {

  String IMAGE_FILE_NAME = "artifact-cache-image.bin";

  String MANIFEST_SUFFIX = ".json";
  String ARCHIVE_SUFFIX = ".tar.zst";
  String STORE_DIR = "store";
  String RESTORE_DIR = "restore";

  static String archiveName(String cacheKey) {
    return cacheKey + ARCHIVE_SUFFIX;
  }

  static String manifestName(String manifestKey) {
    return manifestKey + MANIFEST_SUFFIX;
  }

}
