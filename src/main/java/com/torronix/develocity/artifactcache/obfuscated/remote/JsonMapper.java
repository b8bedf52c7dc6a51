/*
 * Holds one shared Jackson ObjectMapper, with helpers that write objects to JSON and read them
 * from strings or files, rethrowing checked errors unchecked through Unchecked. The mapper writes
 * map keys of content element types as their typeName and reads such keys back through an index of
 * every known type, so those maps round-trip by name. It omits null properties, sorts map entries
 * by key, writes dates as text rather than numbers, and ignores unknown properties when reading.
 */
package com.torronix.develocity.artifactcache.obfuscated.remote;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.torronix.obfuscation.jackson.ObfuscationSafetyVerificationModule;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.GradleContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.MavenContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.NpmContentType;
import com.torronix.develocity.artifactcache.obfuscated.unchecked.Unchecked;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class JsonMapper {

    private JsonMapper() {}

    /**
     * Built once when the class loads; every helper uses this same instance.
     */
    private static final ObjectMapper MAPPER = createMapper();

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static String toJson(Object value) {
        return Unchecked.call(
            () -> getMapper().writeValueAsString(value)
        );
    }

    public static <T> T fromJson(String content, Class<T> valueType) {
        return Unchecked.call(
            () -> getMapper().readValue(content, valueType)
        );
    }

    public static <T> T fromJsonFile(Path file, Class<T> valueType) {
        return Unchecked.call(
            () -> getMapper().readValue(file.toFile(), valueType)
        );
    }

    private static ObjectMapper createMapper() {
        ContentTypeKeySerializer serializer = new ContentTypeKeySerializer();
        // The same key serializer is registered for the base type and for each content type class,
        // so a map key is written by its typeName whichever of these classes it has. Only the base
        // type gets the key deserializer, so keys are read back as ContentElementType.
        SimpleModule module = new SimpleModule()
            .addKeySerializer(ContentElementType.class, serializer)
            .addKeySerializer(GradleContentType.class, serializer)
            .addKeySerializer(MavenContentType.class, serializer)
            .addKeySerializer(NpmContentType.class, serializer)
            .addKeySerializer(ContentElementType.UnknownElementType.class, serializer)
            .addKeySerializer(ContentElementType.ManifestElementType.class, serializer)
            .addKeyDeserializer(ContentElementType.class, new ContentTypeKeyDeserializer());
        // Jdk8Module handles Optional and JavaTimeModule handles java.time values; with timestamps
        // disabled these are written as ISO-8601 strings. With FAIL_ON_UNKNOWN_PROPERTIES off,
        // reading skips JSON fields that the target class lacks.
        return new ObjectMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .registerModule(module)
            .registerModule(new ObfuscationSafetyVerificationModule())
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    private static final class ContentTypeKeySerializer extends JsonSerializer<ContentElementType> {

        public ContentTypeKeySerializer() {}

        @Override
        public void serialize(
            ContentElementType value,
            JsonGenerator generator,
            SerializerProvider provider
        ) {
            // writeFieldName emits a map key rather than a value; its IOException is rethrown
            // unchecked.
            Unchecked.run(
                () -> generator.writeFieldName(value.typeName())
            );
        }
    }

    private static final class ContentTypeKeyDeserializer extends KeyDeserializer {

        /**
         * Built once when the class loads; a name clash found there throws and stops the class
         * from initializing.
         */
        private static final Map<String, ContentElementType> KEY_INDEX = buildKeyIndex();

        public ContentTypeKeyDeserializer() {}

        @Override
        public Object deserializeKey(String key, DeserializationContext ctxt) {
            // A name not in the index maps to the UnknownElementType instance, so an unfamiliar
            // key does not make reading fail.
            return findContentType(key).orElseGet(ContentElementType.UnknownElementType::instance);
        }

        private static java.util.Optional<ContentElementType> findContentType(String key) {
            return java.util.Optional.ofNullable(KEY_INDEX.get(key));
        }

        private static Map<String, ContentElementType> buildKeyIndex() {
            // Insertion order is kept while filling; Map.copyOf then gives an immutable map that
            // does not promise that order.
            LinkedHashMap<String, ContentElementType> byContentName = new LinkedHashMap<>();

            registerTypes(byContentName, GradleContentType.values());
            registerTypes(byContentName, MavenContentType.values());
            registerTypes(byContentName, NpmContentType.values());
            // The unknown and manifest types are included so their own names also read back to
            // them.
            registerTypes(byContentName, ContentElementType.UnknownElementType.instance(), ContentElementType.ManifestElementType.instance());
            return Map.copyOf(byContentName);
        }

        private static void registerTypes(Map<String, ContentElementType> byContentName, ContentElementType... types) {
            for (ContentElementType type : types) {
                String name = type.typeName();
                // putIfAbsent returns the earlier type for a repeated name, for example two types
                // both named x, and that clash throws instead of silently replacing the earlier
                // type.
                ContentElementType existing = byContentName.putIfAbsent(name, type);
                if (existing != null) {
                    throw new IllegalStateException("Conflicting contentName mapping for '" + name + "': " + existing + " vs " + type);
                }
            }
        }
    }
}
