/*
 * Parses image JSON into a tree, chooses the reader by the version field, then binds the tree
 * either to CacheManifest directly or to SerializedManifest followed by migration. One stateless
 * instance serves every caller. Migration regroups each root's flat list of locations into
 * ElementEntries by element type, all sharing one metadata.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentElementMatchers;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest.ElementEntries;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest.EntryLocation;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest.EntryMetadata;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest.ManifestMetadata;
import com.torronix.develocity.artifactcache.obfuscated.remote.JsonMapper;
import com.torronix.develocity.artifactcache.obfuscated.unchecked.Unchecked;

/**
 * Reads an image file of any known version as a CacheManifest.
 */
public final class ManifestParser {

    private static final ManifestParser INSTANCE = new ManifestParser();

    /**
     * The older image format's version, which is also recorded in the metadata of every migrated
     * manifest.
     */
    private static final int SERIALIZED_VERSION = 1;

    private ManifestParser() {
    }

    public static ManifestParser instance() {
        return INSTANCE;
    }

    /**
     * Version 2 is read as it is; version 1 is migrated. Unreadable text and any other version
     * fail with an UncheckedIOException.
     */
    public CacheManifest parse(String content) {
        JsonNode tree = Unchecked.call(() -> JsonMapper.getMapper().readTree(content));
        // A missing field gives a missing node whose asInt is 0, so an image without a version
        // ends in the unsupported-version error.
        int version = tree.path("version").asInt();
        return switch (version) {
            case CacheManifest.CURRENT_VERSION -> read(tree, CacheManifest.class);
            case SERIALIZED_VERSION -> migrate(read(tree, SerializedManifest.class));
            default -> throw new UncheckedIOException(new IOException("Unsupported image version: " + version));
        };
    }

    public CacheManifest parse(Path file) {
        return parse(Unchecked.call(() -> Files.readString(file)));
    }

    private static <T> T read(JsonNode tree, Class<T> type) {
        return Unchecked.call(() -> JsonMapper.getMapper().treeToValue(tree, type));
    }

    /**
     * A version-1 image holds neither element types nor sizes: the default matchers find each
     * path's element type (unknown when none matches), sizes are unknown, and every group takes
     * the image's inception date and generation.
     */
    private static CacheManifest migrate(SerializedManifest image) {
        ContentElementMatchers matchers = ContentElementMatchers.createDefault();
        SerializedManifest.ImageMetadata metadata = image.metadata();
        // One metadata object shared by every group, since the old format carries one set of
        // values per image.
        EntryMetadata entryMetadata = new EntryMetadata(metadata.inceptionDate(), CacheManifest.UNKNOWN_SIZE, CacheManifest.UNKNOWN_SIZE, metadata.generation());
        EnumMap<ContentRootType, Map<ContentElementType, ElementEntries>> entries = new EnumMap<>(ContentRootType.class);
        // For example, a root with three locations, two matching one type and one matching none,
        // gives two groups: that type with two entries and the unknown type with one.
        image.cacheEntries().forEach((rootType, locations) -> entries.put(rootType, locations.stream().collect(Collectors.groupingBy(
            location -> matchers.findElementType(rootType, location.path()).orElseGet(ContentElementType.UnknownElementType::instance),
            Collectors.mapping(
                location -> new EntryLocation(location.key(), location.path()),
                Collectors.collectingAndThen(Collectors.toList(), list -> new ElementEntries(entryMetadata, list))
            )
        ))));
        // The version present here marks the manifest as migrated from the older format.
        ManifestMetadata manifestMetadata = new ManifestMetadata(metadata.inceptionDate(), metadata.creationDate(), metadata.generation(), Optional.of(SERIALIZED_VERSION));
        return new CacheManifest(manifestMetadata, entries);
    }
}
