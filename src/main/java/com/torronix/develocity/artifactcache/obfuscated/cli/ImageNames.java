/*
 * Works out which image names a cache command uses and the cache name each maps to. Names given on
 * the command line are used directly and hashed only if they contain characters outside
 * [A-Za-z0-9_] or exceed 63 characters. Without such names, names are built from an
 * ImageNamesDataProvider by joining its parts with '~', and those are always hashed. The record
 * keeps the CLI names, the generated names and the chosen entries, and resolveActualName maps a
 * used cache name back to its readable image name.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.remote.CacheKeys;

import org.apache.commons.codec.digest.DigestUtils;

public record ImageNames(
    List<String> cliImageNames,
    List<String> generatedImageNames,
    List<ImageNameEntry> actualImageNames
) {

    private static final int MAX_IMAGE_NAME_LENGTH = 128;
    private static final int MAX_PREFIX_LENGTH = 65;
    private static final int MAX_DNS_LABEL_LENGTH = 63;

    private static final Pattern INVALID_NAME_CHARACTERS = Pattern.compile("[^A-Za-z0-9_]");

    /**
     * A null name becomes an empty list, so the provider then decides the names.
     */
    public static ImageNames ofSingle(@Nullable String cliArgsImageName, ImageNamesDataProvider imageNamesDataProvider) {
        return of(Optional.ofNullable(cliArgsImageName).stream().toList(), imageNamesDataProvider);
    }

    public static ImageNames of(List<String> cliArgsImageNames, ImageNamesDataProvider imageNamesDataProvider) {
        return new ImageNames(
            cliArgsImageNames,
            providedOrEmpty(cliArgsImageNames, imageNamesDataProvider),
            chooseImageNames(cliArgsImageNames, imageNamesDataProvider)
        );
    }

    @Override
    public String toString() {
        return "CLI args image names: %s, generated image names: %s, actual image names: %s".formatted(
            formatCliNames(), formatGeneratedNames(), formatActualNames()
        );
    }

    /**
     * Matches on the cache name as a prefix, so a used name that extends a cache name resolves to
     * that entry. With several matches findAny may return any of them, and with none the input
     * comes back unchanged.
     */
    public String resolveActualName(String usedImageName) {
        return actualImageNames.stream()
            .filter(imageNameEntry -> usedImageName.startsWith(imageNameEntry.cacheName()))
            .findAny()
            .map(ImageNameEntry::imageName)
            .orElse(usedImageName);
    }

    public String formatCliNames() {
        return "[%s]".formatted(String.join(", ", cliImageNames));
    }

    public String formatGeneratedNames() {
        return "[%s]".formatted(String.join(", ", generatedImageNames));
    }

    public String formatActualNames() {
        return actualImageNames.stream()
            .map(imageNameEntry -> "%s (%s)".formatted(imageNameEntry.imageName, imageNameEntry.cacheName))
            .collect(Collectors.joining(", ", "[", "]"));
    }

    private static List<ImageNameEntry> chooseImageNames(List<String> cliArgsImageNames, ImageNamesDataProvider imageNamesDataProvider) {
        return isCliArgsEmpty(cliArgsImageNames)
            ? mapToCacheEntries(imageNamesDataProvider)
            : toCacheEntries(cliArgsImageNames);
    }

    private static boolean isCliArgsEmpty(List<String> cliArgsImageNames) {
        return cliArgsImageNames.isEmpty();
    }

    /**
     * Empty when CLI names were given, so generatedImageNames only ever holds provider-derived
     * names.
     */
    private static List<String> providedOrEmpty(List<String> cliArgsImageNames, ImageNamesDataProvider imageNamesDataProvider) {
        return isCliArgsEmpty(cliArgsImageNames)
            ? dataProviderNames(imageNamesDataProvider)
            : Collections.emptyList();
    }

    /**
     * Example: common names [a, b] give 'a~b'. Previous names [a, c] add 'a~c', while previous
     * names equal to [a, b] still give the single entry 'a~b'. providedNames must not return null.
     */
    private static List<String> dataProviderNames(ImageNamesDataProvider imageNamesDataProvider) {
        ImageNamesDataProvider.ProvidedNames providedNames = Objects.requireNonNull(imageNamesDataProvider.providedNames());

        String commonImagePath = joinNames(providedNames.commonNames());

        if (!imageNamesDataProvider.hasPreviousNames()) {
            // no previous names, only the current one applies
            return List.of(commonImagePath);
        }

        String previousImagePath = joinNames(providedNames.previousNames());

        if (commonImagePath.equals(previousImagePath)) {
            return List.of(commonImagePath);
        } else {
            return List.of(commonImagePath, previousImagePath);
        }
    }

    /**
     * Every provider-derived name is hashed, whatever its characters or length.
     */
    private static List<ImageNameEntry> mapToCacheEntries(ImageNamesDataProvider imageNamesDataProvider) {
        return dataProviderNames(imageNamesDataProvider).stream()
            .map(name -> new ImageNameEntry(name, hashName(name)))
            .toList();
    }

    private static String joinNames(List<String> names) {
        return String.join("~", names);
    }

    // names with unsupported characters or too long are replaced by their hash
    private static List<ImageNameEntry> toCacheEntries(List<String> cliArgsImageNames) {
        // Example: 'my_image' is kept as its own cache name, while 'my-image' (hyphen) or any
        // 64-character name is replaced by its hash.
        return cliArgsImageNames.stream()
            .map(name -> INVALID_NAME_CHARACTERS.matcher(name).find() || name.length() > MAX_DNS_LABEL_LENGTH ? new ImageNameEntry(name, hashName(name)) : new ImageNameEntry(name, name))
            .toList();
    }

    /**
     * Takes the SHA-256 digest of the name and encodes it with CacheKeys.encodeKey.
     */
    static String hashName(String imageName) {
        return CacheKeys.encodeKey(
            DigestUtils.updateDigest(
                DigestUtils.getSha256Digest(),
                imageName
            ).digest()
        );
    }

    public List<String> getCliImageNames() {
        return cliImageNames;
    }

    public List<String> getGeneratedImageNames() {
        return generatedImageNames;
    }

    public List<ImageNameEntry> getActualImageNames() {
        return actualImageNames;
    }

    public record ImageNameEntry(String imageName, String cacheName) {
    }
}
