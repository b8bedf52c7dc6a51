/*
 * Sets up the logging backend from the reporting options. Verbose selects the DEBUG level and
 * otherwise the default level applies, and logs go to an artifact-cache location inside the
 * reporting directory.
 */
package com.torronix.develocity.artifactcache.obfuscated.logging;

import com.torronix.develocity.artifactcache.obfuscated.cli.ReportingOptions;
import com.torronix.logging.init.LoggingInitializer;

import java.nio.file.Path;

import org.apache.logging.log4j.Level;

public class LoggingConfigurer {

    public static void configure(ReportingOptions observabilityOptions) {
        // The reporting directory is obtained before logging is configured, so the log location
        // can be derived from it.
        configureLogging(observabilityOptions.ensureReportingDirectory(), observabilityOptions.verbose);
    }

    private static void configureLogging(Path path, boolean verbose) {
        LoggingInitializer.configure(config -> {
            if (verbose) {
                config.level(Level.DEBUG);
            } else {
                config.useDefaultLevel();
            }
            config.logLocation(path.resolve("artifact-cache"));
        });
    }

}
