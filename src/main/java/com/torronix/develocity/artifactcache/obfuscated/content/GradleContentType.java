package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.util.EnumSet;
import java.util.Locale;

/**
 * Content types of the Gradle User Home; which of them are included can be configured through a bit mask.
 */
public enum GradleContentType implements ContentElementType {

    GRADLE_DEPENDENCY_ACCESSORS("caches/[1-9]*/dependencies-accessors/"),
    GRADLE_FILE_HASHES("caches/[1-9]*/fileHashes", true),
    GRADLE_GENERATED_JARS("caches/[1-9]*/generated-gradle-jars/"),
    GRADLE_GROOVY_DSL("caches/[1-9]*/groovy-dsl/"),
    GRADLE_KOTLIN_DSL("caches/[1-9]*/kotlin-dsl/"),
    GRADLE_TRANSFORMS("caches/[1-9]*/transforms/"),
    GRADLE_WORKER_MAIN("caches/[1-9]*/workerMain/"),

    GRADLE_BUILD_CACHE("caches/build-cache-1/"),
    GRADLE_JARS("caches/jars-9/"),
    GRADLE_MODULES_FILES("caches/modules-2/files-2.1/"),
    GRADLE_MODULES_METADATA("caches/modules-2/metadata-2.", true),
    GRADLE_MODULES_RESOURCES("caches/modules-2/resources-2.1"),

    GRADLE_JDKS("jdks/", true),
    GRADLE_NATIVE("native", true),

    GRADLE_NOTIFICATIONS("notifications"),

    GRADLE_WRAPPER("wrapper/dists/");

    private static final EnumSet<GradleContentType> ARTIFACT_CACHE_TYPES = EnumSet.of(
        GRADLE_JDKS,
        GRADLE_MODULES_FILES,
        GRADLE_MODULES_METADATA,
        GRADLE_MODULES_RESOURCES,
        GRADLE_WRAPPER
    );
    private static final EnumSet<GradleContentType> SETUP_CACHE_TYPES = EnumSet.of(
        GRADLE_DEPENDENCY_ACCESSORS,
        GRADLE_FILE_HASHES,
        GRADLE_GENERATED_JARS,
        GRADLE_GROOVY_DSL,
        GRADLE_KOTLIN_DSL
    );

    public static final String INCLUDE_GRADLE_CONTENT_ENV_VAR = "DEVELOCITY_ARTIFACT_CACHE_INCLUDE_GRADLE_CONTENT";

    private final long bitMask;
    private final String typeName;
    private final boolean refreshSupported;
    private final String pathPrefix;

    GradleContentType(String prefixMatcher) {
        this(prefixMatcher, false);
    }

    GradleContentType(String prefixMatcher, boolean refreshSupported) {
        this.pathPrefix = prefixMatcher;
        // The bit follows declaration order: GRADLE_DEPENDENCY_ACCESSORS is 0b1, GRADLE_KOTLIN_DSL
        // is 0b10000 and GRADLE_WRAPPER is bit 15. Reordering or inserting constants changes what
        // existing masks select. Past 64 constants the shift would wrap around.
        this.bitMask = 1L << ordinal();
        // For example, GRADLE_FILE_HASHES becomes "gradle-file-hashes".
        this.typeName = name().toLowerCase(Locale.ROOT).replace("_", "-");
        this.refreshSupported = refreshSupported;
    }

    @Override
    public String typeName() {
        return typeName;
    }

    @Override
    public String pathPrefix() {
        return pathPrefix;
    }

    @Override
    public CacheEntryKind kind() {
        // Anything outside the artifact set counts as setup, including types in neither set such
        // as GRADLE_TRANSFORMS.
        return ARTIFACT_CACHE_TYPES.contains(this) ? CacheEntryKind.ARTIFACT_CACHE_ENTRY : CacheEntryKind.SETUP_CACHE_ENTRY;
    }

    /**
     * Can these paths be refreshed on the client?
     *
     * @return true if the client is able to do so.
     */
    @Override
    public boolean refreshSupported() {
        return this.refreshSupported;
    }

    /**
     * Determine content type by mask string obtained from
     * {@link #INCLUDE_GRADLE_CONTENT_ENV_VAR} environment variable
     *
     * @param mask          mask string in binary string format 0b
     * @param consoleLogger logger for progress output
     * @return set of content types represented by the mask
     */
    public static EnumSet<GradleContentType> fromMask(String mask, ConsoleLogger consoleLogger) {
        // The resolved set is reported as progress so the selection shows on the console.
        EnumSet<GradleContentType> contentTypes = fromBits(parseMask(mask));
        consoleLogger.progress("Locating content types in Gradle User Home: " + contentTypes);
        return contentTypes;
    }

    /**
     * Give types considered to be part of the ArtifactCache
     */
    public static EnumSet<GradleContentType> artifactCacheTypes() {
        return ARTIFACT_CACHE_TYPES;
    }

    /**
     * Give types considered to be part of the SetupCache
     */
    public static EnumSet<GradleContentType> setupCacheTypes() {
        return SETUP_CACHE_TYPES;
    }

    /**
     * Give types considered to be part of either the ArtifactCache
     * or the SetupCache
     */
    public static EnumSet<GradleContentType> allTypes() {
        // The union has ten types. Transforms, worker main, build cache, jars, native and
        // notifications belong to neither set and are left out.
        EnumSet<GradleContentType> gradleContentTypes = EnumSet.copyOf(ARTIFACT_CACHE_TYPES);
        gradleContentTypes.addAll(SETUP_CACHE_TYPES);
        return gradleContentTypes;
    }

    private static long parseMask(String mask) {
        // Case, surrounding blanks and underscores are ignored: " 0B1_0000 " becomes "0b10000",
        // which is 16, and that selects GRADLE_KOTLIN_DSL. Without the 0b prefix the value is
        // rejected. A bare "0b" or non-binary digits throw NumberFormatException.
        String normalizedMask = mask.trim().toLowerCase(Locale.ROOT).replace("_", "");
        if (normalizedMask.startsWith("0b")) {
            return Long.parseUnsignedLong(normalizedMask.substring(2), 2);
        } else {
            throw new IllegalArgumentException(String.format(
                "Invalid value for %s: %s",
                INCLUDE_GRADLE_CONTENT_ENV_VAR,
                mask
            ));
        }
    }

    private static EnumSet<GradleContentType> fromBits(long mask) {
        EnumSet<GradleContentType> contentTypes = EnumSet.noneOf(GradleContentType.class);
        for (GradleContentType gradleContentType : values()) {
            // Bits with no matching constant are ignored, and a mask of 0 gives an empty set.
            if ((mask & gradleContentType.bitMask) != 0) {
                contentTypes.add(gradleContentType);
            }
        }
        return contentTypes;
    }
}
