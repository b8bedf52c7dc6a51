// Stand-in for the maker's logging set-up library (com.torronix.logging.init), which can't be had:
// it hands on to log4j-core.
package com.torronix.logging.init;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * Sends all logging to one file, {@code artifact-cache.log} in the configured log location.
 */
public final class LoggingInitializer {

    private LoggingInitializer() {
    }

    public static void configure(Consumer<LoggingConfig> spec) {
        LoggingConfig config = new LoggingConfig();
        spec.accept(config);
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setStatusLevel(Level.ERROR);
        builder.add(builder.newAppender("file", "File")
            .addAttribute("fileName", config.logLocation.resolve("artifact-cache.log").toString())
            .add(builder.newLayout("PatternLayout").addAttribute("pattern", "%d{ISO8601} %-5level [%t] %c{1} - %msg%n%throwable")));
        builder.add(builder.newRootLogger(config.level).add(builder.newAppenderRef("file")));
        Configurator.reconfigure(builder.build());
    }

    public static final class LoggingConfig {

        private Level level = Level.INFO;
        private Path logLocation = Path.of(".");

        public void level(Level level) {
            this.level = level;
        }

        public void useDefaultLevel() {
            this.level = Level.INFO;
        }

        public void logLocation(Path logLocation) {
            this.logLocation = logLocation;
        }
    }
}
