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
 * and environment.
 */
final class CliTestSupport {

    private CliTestSupport() {
    }

    record Result(int exitCode, String out, String err) {
    }

    static Result run(Path userHome, Map<String, String> env, String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream outStream = new PrintStream(out, true, StandardCharsets.UTF_8);
        PrintStream errStream = new PrintStream(err, true, StandardCharsets.UTF_8);
        Properties properties = new Properties();
        properties.putAll(System.getProperties());
        properties.setProperty("user.home", userHome.toString());
        CommandContext context = new CommandContext(properties, env, errStream, userHome);
        int exitCode = ArtifactCacheCli.run(new Console(outStream, errStream, CommandLine.Help.Ansi.OFF), context, args);
        return new Result(exitCode, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }
}
