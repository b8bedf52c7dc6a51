// Stand-in for the maker's shared CLI library (com.torronix.enterprise.cli), which can't be had:
// only the members this program calls.
package com.torronix.enterprise.cli;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

/**
 * What a command sees of its process: system properties, environment, error stream and current
 * directory.
 */
public class CommandContext extends CliContext {

    public final Properties systemProperties;
    public final PrintStream err;
    public final Path currentDirectory;

    public CommandContext(Properties systemProperties, Map<String, String> env, PrintStream err, Path currentDirectory) {
        super(env);
        this.systemProperties = systemProperties;
        this.err = err;
        this.currentDirectory = currentDirectory;
    }

    public static CommandContext system() {
        return new CommandContext(System.getProperties(), System.getenv(), System.err, Path.of("").toAbsolutePath());
    }
}
