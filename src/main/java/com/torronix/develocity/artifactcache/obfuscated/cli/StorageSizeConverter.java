/*
 * Adapts StorageSize.parse to picocli's converter interface, so size options such as
 * --refresh-on-size-limit-delta accept strings like '500MiB'.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.enterprise.java.storage.StorageSize;

import picocli.CommandLine;

public class StorageSizeConverter implements CommandLine.ITypeConverter<StorageSize> {

    public StorageSize parseSize(final String value) {
        return StorageSize.parse(value);
    }

    @Override
    public StorageSize convert(String value) throws Exception {
        return parseSize(value);
    }
}
