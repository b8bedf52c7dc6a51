/*
 * Holds the logging and reporting options and derives from them the directory for reports and JFR
 * recording files. ensureReportingDirectory falls back to
 * '<user.home>/.develocity/artifact-cache', taken from the context's system properties, and tries
 * to create that directory. newJfrFile builds a timestamped file name inside it.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.enterprise.cli.CommandContext;

import picocli.CommandLine;

public class ReportingOptions {

    private final CommandContext context;

    @CommandLine.Option(
        names = "--verbose",
        description = "Enable verbose logging for the command."
    )
    public boolean verbose;

    @CommandLine.Option(
        names = "--reporting-directory",
        paramLabel = "<path>",
        description = "Directory to write reports and logs to (default: '<home>/.develocity/artifact-cache/')"
    )
    public @Nullable Path reportingDirectory;

    @CommandLine.Option(
        names = "--disable-jfr-profiling",
        description = "Disable JFR profiling. This is useful for debugging issues with JFR profiling.",
        hidden = true
    )
    public boolean disableJfrProfiling;

    public ReportingOptions(CommandContext context) {
        this.context = context;
    }

    /**
     * Example: prefix 'cache' gives 'cache-<current millis>.jfr'; two calls with the same prefix
     * in the same millisecond yield the same path.
     */
    public Path newJfrFile(String filePrefix) {
        return ensureReportingDirectory().resolve("%s-%d.jfr".formatted(
            filePrefix,
            System.currentTimeMillis()
        ));
    }

    /**
     * The default is written back into the field, so later calls reuse it. A failure to create the
     * directory is only printed to the context's error stream, and the path is returned even if it
     * does not exist.
     */
    public Path ensureReportingDirectory() {
        if (reportingDirectory == null) {
            reportingDirectory = Path.of(context.systemProperties.getProperty("user.home"), ".develocity", "artifact-cache");
        }
        if (!Files.exists(reportingDirectory)) {
            try {
                Files.createDirectories(reportingDirectory);
            } catch (IOException e) {
                context.err.println("Could not create reporting directory: " + reportingDirectory);
                e.printStackTrace(context.err);
            }
        }
        return reportingDirectory;
    }
}
