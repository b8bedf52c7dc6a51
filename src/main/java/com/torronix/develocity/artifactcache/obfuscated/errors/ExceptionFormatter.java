/*
 * Builds one line from an exception's cause chain, outermost first. The seen set ends the walk if
 * a cause repeats. A message already contained in the text, including an empty one, is skipped, so
 * new RuntimeException(new IOException("disk full")) gives "java.io.IOException: disk full".
 */
package com.torronix.develocity.artifactcache.obfuscated.errors;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ExceptionFormatter {

    private ExceptionFormatter() {
    }

    /**
     * Joins the messages of the exception and its causes, for example
     * "Invalid token: The Token's Signature resulted invalid". A cause without a message shows its
     * class name.
     */
    public static String format(Throwable error) {
        StringBuilder text = new StringBuilder();
        Set<Throwable> seen = new LinkedHashSet<>();
        for (Throwable current = error; current != null && seen.add(current); current = current.getCause()) {
            String message = current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
            if (text.indexOf(message) < 0) {
                text.append(text.length() == 0 ? "" : ": ").append(message);
            }
        }
        return text.toString();
    }
}
