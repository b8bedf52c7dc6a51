/*
 * Runs checks against one value and adds each failing message to a list that nested and element
 * validators share. One pass therefore reports every problem, each with a prefix that builds up
 * from names and indexes.
 */
package com.torronix.develocity.artifactcache.obfuscated.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Collects the failure messages of checks on one value. Every check runs, so all failures are
 * reported together; nested values report theirs under their name.
 */
public final class Validator<T> {

    private final T value;
    private final String prefix;
    /**
     * The same list is passed to every child, so failures from nested and element checks appear in
     * the root's failures().
     */
    private final List<String> failures;

    private Validator(T value, String prefix, List<String> failures) {
        this.value = value;
        this.prefix = prefix;
        this.failures = failures;
    }

    public static <T> Validator<T> of(T value) {
        return new Validator<>(value, "", new ArrayList<>());
    }

    public Validator<T> check(Predicate<T> condition, Function<T, String> message) {
        if (!condition.test(value)) {
            // The message function is called only when the check fails.
            failures.add(prefix + message.apply(value));
        }
        return this;
    }

    /**
     * Validates the selected value under the given name; a null value is not validated.
     */
    public <U> Validator<T> nested(Function<T, U> selector, String name, Consumer<Validator<U>> validation) {
        U nestedValue = selector.apply(value);
        if (nestedValue != null) {
            // The child's prefix adds the name, so a nested value named "server" under the root
            // reports as "server: ...".
            validation.accept(new Validator<>(nestedValue, prefix + name + ": ", failures));
        }
        return this;
    }

    /**
     * Validates each element under its index, for example "imageNamesData[0]: ".
     */
    public <E> Validator<T> validateEach(Collection<E> elements, BiConsumer<Validator<E>, E> validation) {
        int index = 0;
        for (E element : elements) {
            // The trailing ": " is cut so the index joins the name. The prefix "imageNamesData: "
            // with index 0 gives "imageNamesData[0]: ", and at the root the result is just "[0]:
            // ".
            String elementPrefix = prefix.isEmpty() ? "[" + index + "]: " : prefix.substring(0, prefix.length() - 2) + "[" + index + "]: ";
            validation.accept(new Validator<>(element, elementPrefix, failures), element);
            index++;
        }
        return this;
    }

    public List<String> failures() {
        // A snapshot: checks run after this call don't change the returned list, which can't be
        // modified.
        return List.copyOf(failures);
    }
}
