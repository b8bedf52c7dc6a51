/*
 * Runs one ArtifactCacheCli command in this JVM and hands back what it printed. run captures both
 * console streams, builds a CommandContext from a copy of the system properties with user.home
 * replaced, swaps the JVM's user.home for the call and restores it in a finally block. It returns
 * the exit code and the decoded text as a Result, which the command tests assert on.
 */
package com.torronix.develocity.artifactcache.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import com.torronix.enterprise.cli.CommandContext;
import com.torronix.enterprise.cli.Console;

import picocli.CommandLine;

/**
 * Runs the program in this JVM as its main method would, with its own console streams, user home
 * and environment. The JVM's user.home, where the engine keeps its image, points at the same home
 * during the run.
 */
final class CliTestSupport {

    private CliTestSupport() {
    }

    /**
     * Exit code, plus everything written to each console stream during one run, decoded as UTF-8.
     */
    record Result(int exitCode, String out, String err) {
    }

    static Result run(Path userHome, Map<String, String> env, String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Autoflush and UTF-8 on both streams make the text decoded at the end match what the
        // command printed, including non-ASCII marks such as the warning emoji.
        PrintStream outStream = new PrintStream(out, true, StandardCharsets.UTF_8);
        PrintStream errStream = new PrintStream(err, true, StandardCharsets.UTF_8);
        Properties properties = new Properties();
        // The context starts from a copy of the real system properties, so only user.home differs
        // from the JVM's own view.
        properties.putAll(System.getProperties());
        properties.setProperty("user.home", userHome.toString());
        CommandContext context = new CommandContext(properties, env, errStream, userHome);
        // Saved first so the finally block can put the JVM-wide value back even if the command
        // throws; without that, later tests would resolve paths against this test's temporary
        // home.
        String jvmUserHome = System.getProperty("user.home");
        System.setProperty("user.home", userHome.toString());
        int exitCode;
        try {
            exitCode = ArtifactCacheCli.run(new Console(outStream, errStream, CommandLine.Help.Ansi.OFF), context, args);
        } finally {
            System.setProperty("user.home", jvmUserHome);
        }
        return new Result(exitCode, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }
}
