/*
 * Maps each content root type to a matcher that tells which content element type a relative path
 * belongs to. create builds one matcher per requested root type. A root with a single element type
 * gets a plain starts-with check, and a root with several gets a PrefixLookup over their path
 * prefixes. findElementType normalizes the path first and returns empty for root types that were
 * not requested.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.cli.util.PrefixLookup;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRoot.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.remote.PathNormalizer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ContentElementMatchers {

    /**
     * Root types left out of create have no entry here.
     */
    private final Map<ContentRootType, ElementMatcher> matchersByType;

    private ContentElementMatchers(Map<ContentRootType, ElementMatcher> matchersByType) {
        this.matchersByType = matchersByType;
    }

    public static ContentElementMatchers createDefault() {
        return ContentElementMatchers.create(List.of(ContentRootType.values()));
    }

    public static ContentElementMatchers create(List<ContentRootType> types) {
        EnumMap<ContentRootType, ElementMatcher> matchers = new EnumMap<>(ContentRootType.class);
        for (ContentRootType type : types) {
            Set<? extends ContentElementType> elementTypes = type.elementTypes();
            // For example, MAVEN_M2 has only MAVEN_WRAPPER_DISTRIBUTION, so a path such as
            // "wrapper/dists/x" matches through a plain startsWith check.
            if (elementTypes.size() == 1) {
                elementTypes
                    .stream()
                    .findFirst()
                    .ifPresent(elementType -> matchers.put(type, new PrefixElementMatcher(elementType)));
            } else {
                // toMap throws on duplicate keys, so two element types of one root must not share
                // a prefix.
                Map<String, ContentElementType> elementTypeMap = elementTypes
                    .stream()
                    .collect(Collectors.toMap(ContentElementType::pathPrefix, t -> t));
                var matcher = new PrefixLookup<>(elementTypeMap);
                matchers.put(type, path -> matcher.find(path));
            }
        }
        return new ContentElementMatchers(matchers);
    }

    public Optional<ContentElementType> findElementType(ContentRootType contentRootType, String path) {
        ElementMatcher matcher = matchersByType.get(contentRootType);
        if (matcher != null) {
            // Normalized before matching so the path and the prefixes are compared in one form.
            path = PathNormalizer.normalize(path);
            return matcher.findContentElementType(path);
        }
        return Optional.empty();
    }

    @FunctionalInterface
    private interface ElementMatcher {

        Optional<ContentElementType> findContentElementType(String path);
    }

    private record PrefixElementMatcher(
        ContentElementType elementType
    ) implements ElementMatcher {

        @Override
        public Optional<ContentElementType> findContentElementType(String path) {
            // An empty prefix, such as the one MAVEN_DEPENDENCY has, matches every path.
            if (path.startsWith(elementType.pathPrefix())) {
                return Optional.of(elementType);
            }
            return Optional.empty();
        }

    }

}
