/*
 * Brackets a command with a JFR recording and writes its metrics file. startRecording starts the
 * recording before the command runs and close dumps it afterwards, so the pair belongs in
 * try-with-resources, as ArtifactCacheCommand.call uses it. writeMetrics is a separate static step
 * that execute calls once it has a summary.
 */
package com.torronix.develocity.artifactcache.cli;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.torronix.develocity.artifactcache.cli.util.VersionLoader;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.cli.ReportingOptions;
import com.torronix.develocity.artifactcache.obfuscated.data.OperationSummaryData;
import com.torronix.develocity.artifactcache.obfuscated.errors.ExceptionFormatter;
import com.torronix.develocity.artifactcache.obfuscated.event.Event;
import com.torronix.develocity.artifactcache.obfuscated.eventstream.EventWriterFactory;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.unchecked.Unchecked;
import com.torronix.enterprise.cli.CommandContext;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;

import jdk.jfr.Recording;

/**
 * A command's reports besides its log: the JFR recording of the program's events around the
 * command, and the cache metrics file with its summary.
 */
final class CommandReporting implements AutoCloseable {

    private final Recording recording;
    private final ReportingOptions options;
    private final String command;
    private final ConsoleLogger logger;

    private CommandReporting(Recording recording, ReportingOptions options, String command, ConsoleLogger logger) {
        this.recording = recording;
        this.options = options;
        this.command = command;
        this.logger = logger;
    }

    /**
     * Starts recording the program's events; null when JFR profiling is disabled, which
     * try-with-resources skips. A recording without settings takes each event's defaults: the
     * program's events are enabled, the JDK's own are not.
     */
    static @Nullable CommandReporting startRecording(ReportingOptions options, String command, ConsoleLogger logger) {
        if (options.disableJfrProfiling) {
            return null;
        }
        Recording recording = new Recording();
        recording.start();
        return new CommandReporting(recording, options, command, logger);
    }

    /**
     * Dumps the recording to a new {@code <command>-<millis>.jfr} in the reporting directory. Not
     * being able to write it only warns.
     */
    @Override
    public void close() {
        // The try closes the recording after the dump, and also when dump throws.
        try (recording) {
            recording.dump(options.newJfrFile(command));
        } catch (IOException e) {
            logger.warn("Could not write the JFR recording: " + ExceptionFormatter.format(e));
        }
    }

    /**
     * Writes the summary, when --cache-metrics-file is given, as an event stream of one event that
     * spans the operation.
     */
    static void writeMetrics(CommandContext context, @Nullable Path metricsFile, OperationSummaryData summary) {
        if (metricsFile == null) {
            return;
        }
        // The event ends now and starts the operation's duration earlier: with a duration of 1,500
        // ms and an end of 10,000, the start is 8,500.
        long end = System.currentTimeMillis();
        Event<OperationSummaryData> event = new Event<>(OperationSummaryData.TYPE, end - summary.durationMillis(), end, 1, summary);
        // Falls back to "development", not to the "(development build)" that the version option
        // prints.
        BuildAgentToolVersion.Version version = new BuildAgentToolVersion.Version(VersionLoader.version().orElse("development"));
        // The same version is passed for both version slots.
        BuildAgentToolVersion toolVersion = new BuildAgentToolVersion(BuildAgentToolVersion.ToolType.ARTIFACT_CACHE_CLI, version, version);
        // Checked I/O failures go through Unchecked.run, since this method declares none.
        Unchecked.run(() -> {
            // A relative metrics path is resolved against the context's current directory.
            // Files.newOutputStream creates the file or truncates an existing one.
            try (OutputStream output = Files.newOutputStream(context.currentDirectory.resolve(metricsFile))) {
                EventWriterFactory.DEFAULT_FACTORY.writeEvents(toolVersion, List.of(event), output);
            }
        });
    }
}
