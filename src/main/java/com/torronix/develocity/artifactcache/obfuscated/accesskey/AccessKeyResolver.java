/*
 * Builds access-key registries from a system property, a literal string or a properties file, and
 * chains several sources. Each resolver is a lambda whose toRegistry reads its source at that
 * moment into a map keyed by lower-cased host. registryOf then wraps the map, so lookups ignore
 * host case and never return an empty key. combine calls every source's toRegistry in order and
 * asks the resulting registries host by host.
 */
package com.torronix.develocity.artifactcache.obfuscated.accesskey;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

/**
 * One source of access keys. Each {@link #toRegistry()} reads its source again.
 */
public interface AccessKeyResolver {

    AccessKeyRegistry toRegistry();

    /**
     * The system property {@code develocity.accessKey}, in the form of {@link #fromValue}.
     */
    static AccessKeyResolver fromSystemProperties() {
        // The property is read each time toRegistry runs, not when the resolver is created, so a
        // later System.setProperty is seen.
        return () -> parse(System.getProperty("develocity.accessKey"));
    }

    /**
     * A value such as {@code host1=key1;host2=key2}; an entry without '=' is ignored.
     */
    static AccessKeyResolver fromValue(@Nullable String value) {
        return () -> parse(value);
    }

    /**
     * The file {@code keys.properties} in the directory, one {@code host=key} a line; none when
     * the file is missing.
     */
    static AccessKeyResolver fromConfigDir(File configDir) {
        // A read failure surfaces as UncheckedIOException from toRegistry, not from this factory
        // method.
        return () -> {
            File keysFile = new File(configDir, "keys.properties");
            Properties keys = new Properties();
            if (keysFile.isFile()) {
                try (Reader reader = Files.newBufferedReader(keysFile.toPath(), StandardCharsets.UTF_8)) {
                    keys.load(reader);
                } catch (IOException e) {
                    throw new UncheckedIOException("Could not read access keys from " + keysFile, e);
                }
            }
            Map<String, String> keysByHost = new HashMap<>();
            // Hosts are trimmed and lower-cased and keys trimmed, so a line 'Host.Example = k ' is
            // found for 'host.example' and gives 'k'.
            keys.stringPropertyNames().forEach(host -> keysByHost.put(host.trim().toLowerCase(Locale.ROOT), keys.getProperty(host).trim()));
            return registryOf(keysByHost);
        };
    }

    /**
     * The first source, in the order given, that knows a host gives its key.
     */
    static AccessKeyResolver combine(Collection<AccessKeyResolver> resolvers) {
        return () -> {
            // Every source is read here, eagerly and in the collection's order, so one failing
            // source fails the whole combined toRegistry.
            List<AccessKeyRegistry> registries = resolvers.stream().map(AccessKeyResolver::toRegistry).toList();
            // findFirst stops at the first registry that answers, so later registries are not
            // asked for that host.
            return host -> registries.stream().map(registry -> registry.find(host)).flatMap(Optional::stream).findFirst();
        };
    }

    private static AccessKeyRegistry parse(@Nullable String value) {
        Map<String, String> keysByHost = new HashMap<>();
        for (String entry : value == null ? new String[0] : value.split(";")) {
            int separator = entry.indexOf('=');
            // separator > 0 also drops entries with an empty host such as '=k'. putIfAbsent keeps
            // the first key given for a host, so 'a=1;A=2' maps a to 1.
            if (separator > 0) {
                keysByHost.putIfAbsent(entry.substring(0, separator).trim().toLowerCase(Locale.ROOT), entry.substring(separator + 1).trim());
            }
        }
        return registryOf(keysByHost);
    }

    private static AccessKeyRegistry registryOf(Map<String, String> keysByHost) {
        // An empty key, as from 'h=', counts as unknown, so combine moves on to the next source.
        return host -> Optional.ofNullable(keysByHost.get(host.toLowerCase(Locale.ROOT))).filter(key -> !key.isEmpty());
    }
}
