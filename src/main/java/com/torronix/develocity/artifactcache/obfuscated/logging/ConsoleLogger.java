/*
 * Writes each message both to the user's console and to an SLF4J logger. Errors go to standard
 * error. Warnings go to standard output in yellow with a warning sign, and info lines go to
 * standard output in bold. Progress and debug messages use the console's progress channel; debug
 * reaches the console only in verbose mode but is always passed to log.debug. The Format variants
 * run String.format and then delegate.
 */
package com.torronix.develocity.artifactcache.obfuscated.logging;

import com.torronix.develocity.artifactcache.obfuscated.errors.ExceptionFormatter;
import com.torronix.enterprise.cli.Console;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import org.intellij.lang.annotations.PrintFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@SuppressFBWarnings(
    value = "FORMAT_STRING_MANIPULATION",
    justification = "The 'message' argument used as a format string is not user-defined."
)
public class ConsoleLogger {

    private static final Logger log = LoggerFactory.getLogger(ConsoleLogger.class);

    private final Console console;
    private final boolean verbose;

    public ConsoleLogger(Console console, boolean verboseLogging) {
        this.console = console;
        this.verbose = verboseLogging;
    }

    public void error(String message) {
        console.err().println(message);
        log.error(message);
    }

    public void errorFormat(@PrintFormat String format, Object... arguments) {
        error(String.format(format, arguments));
    }

    public void errorWithCause(String message, Throwable error) {
        console.err().println(message);
        // Only the message goes to the console, and the formatted cause is written to the log
        // alone.
        log.error("{}: {}", message, ExceptionFormatter.format(error));
    }

    public void warn(String message) {
        console.out().println(warningText(message));
        log.warn(message);
    }

    public void warnFormat(@PrintFormat String format, Object... arguments) {
        warn(String.format(format, arguments));
    }

    public void info(String message) {
        console.out().println(boldText(message));
        log.info(message);
    }

    public void infoFormat(@PrintFormat String format, Object... arguments) {
        info(String.format(format, arguments));
    }

    public void progress(String message) {
        console.progress(message);
        log.info(message);
    }

    public void progressFormat(@PrintFormat String format, Object... arguments) {
        progress(String.format(format, arguments));
    }

    public void debug(String message) {
        if (verbose) {
            // Verbose debug output reuses the progress channel rather than plain standard output.
            console.progress(message);
        }
        log.debug(message);
    }

    public void debugFormat(@PrintFormat String format, Object... arguments) {
        // Skips the String.format cost when neither the console nor the debug log would use the
        // text.
        if (verbose || log.isDebugEnabled()) {
            debug(String.format(format, arguments));
        }
    }

    public boolean isVerbose() {
        return verbose;
    }

    private CommandLine.Help.Ansi.Text boldText(String message) {
        return console.ansi().apply(message, List.of(CommandLine.Help.Ansi.Style.bold));
    }

    private CommandLine.Help.Ansi.Text warningText(String warning) {
        return console.ansi().apply("⚠️ " + warning, List.of(CommandLine.Help.Ansi.Style.fg_yellow));
    }
}
