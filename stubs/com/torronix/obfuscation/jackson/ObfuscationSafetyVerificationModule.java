// Stand-in for the maker's Jackson obfuscation check (com.torronix.obfuscation.jackson), which
// can't be had.
package com.torronix.obfuscation.jackson;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.torronix.obfuscation.KeepRecord;

/**
 * Refuses to bind a record whose component names an obfuscator could rename, that is a record
 * without {@link KeepRecord}.
 */
public class ObfuscationSafetyVerificationModule extends SimpleModule {

    public ObfuscationSafetyVerificationModule() {
        setSerializerModifier(new BeanSerializerModifier() {
            @Override
            public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription description, JsonSerializer<?> serializer) {
                verify(description.getBeanClass());
                return serializer;
            }
        });
        setDeserializerModifier(new BeanDeserializerModifier() {
            @Override
            public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription description, JsonDeserializer<?> deserializer) {
                verify(description.getBeanClass());
                return deserializer;
            }
        });
    }

    private static void verify(Class<?> type) {
        if (type.isRecord() && !type.isAnnotationPresent(KeepRecord.class)) {
            throw new IllegalStateException("Record " + type.getName() + " is bound by Jackson but not annotated with @KeepRecord");
        }
    }
}
