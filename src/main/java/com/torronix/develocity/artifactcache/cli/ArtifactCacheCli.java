/*
 * Wires picocli to a root command that carries the store and restore subcommands, which share one
 * ImageNamesDataProvider built from the context's environment and system properties. run sends
 * picocli's help and error text through the given Console, not System.out, so callers and tests
 * can capture it. main only passes run's exit code to System.exit.
 */
package com.torronix.develocity.artifactcache.cli;

import com.torronix.develocity.artifactcache.cli.util.VersionLoader;
import com.torronix.develocity.artifactcache.obfuscated.cli.ImageNamesDataProvider;
import com.torronix.enterprise.cli.CommandContext;
import com.torronix.enterprise.cli.Console;

import picocli.CommandLine;

/**
 * The artifact cache command line: {@code store} and {@code restore}.
 */
@CommandLine.Command(
    name = "artifact-cache",
    mixinStandardHelpOptions = true,
    versionProvider = ArtifactCacheCli.Version.class,
    description = "Stores and restores the reusable content of Gradle, Maven and npm homes in the Develocity Artifact Cache."
)
public class ArtifactCacheCli {

    public static void main(String[] args) {
        System.exit(run(Console.system(), CommandContext.system(), args));
    }

    /**
     * Runs one command line and gives its exit code: 0 on success, 1 when the operation or its
     * connection failed, 2 when the options are invalid.
     */
    public static int run(Console console, CommandContext context, String... args) {
        ImageNamesDataProvider imageNamesDataProvider = ImageNamesDataProvider.create(context.env, context.systemProperties);
        CommandLine commandLine = new CommandLine(new ArtifactCacheCli())
            .addSubcommand(new StoreCommand(console, context, imageNamesDataProvider))
            .addSubcommand(new RestoreCommand(console, context, imageNamesDataProvider));
        // Enum-typed options accept values in any letter case.
        commandLine.setCaseInsensitiveEnumValuesAllowed(true);
        // Autoflush is on, so each println reaches the console stream at once rather than at exit.
        commandLine.setOut(new java.io.PrintWriter(console.out(), true));
        commandLine.setErr(new java.io.PrintWriter(console.err(), true));
        // Help colors follow the Console's ANSI setting.
        commandLine.setColorScheme(CommandLine.Help.defaultColorScheme(console.ansi()));
        // The exit code is the subcommand's call() result; picocli itself turns parse errors into
        // a code.
        return commandLine.execute(args);
    }

    static class Version implements CommandLine.IVersionProvider {
        @Override
        public String[] getVersion() {
            // A build without a resolvable version still prints a line, with "(development build)"
            // in place of the number.
            return new String[]{"Develocity Artifact Cache CLI " + VersionLoader.version().orElse("(development build)")};
        }
    }
}
