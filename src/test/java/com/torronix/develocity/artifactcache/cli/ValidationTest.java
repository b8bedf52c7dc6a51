/*
 * Checks that invalid command lines exit with code 2, and that one run reports every problem, not
 * only the first.
 */
package com.torronix.develocity.artifactcache.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidationTest {

    @TempDir
    Path home;

    @Test
    void storeWithoutOptionsReportsEveryMissingOption() {
        // No options and no CI variables in the empty environment, so both the server choice and
        // the image name are missing.
        CliTestSupport.Result result = CliTestSupport.run(home, Map.of(), "store");

        assertEquals(2, result.exitCode());
        assertTrue(result.err().contains("Missing required option: either --dv-server or --dv-edge must be specified"), result.err());
        assertTrue(result.err().contains("No --image-name has been provided, and no CI provider has been detected"), result.err());
    }

    @Test
    void restoreRejectsNonPositiveDurationsAndPeriods() {
        CliTestSupport.Result result = CliTestSupport.run(home, Map.of(),
            "restore", "--dv-edge", "http://localhost:1", "--image-name", "demo", "--timeout", "PT0S", "--refresh-every-period", "P0D");

        assertEquals(2, result.exitCode());
        assertTrue(result.err().contains("--timeout has to be positive but was PT0S"), result.err());
        assertTrue(result.err().contains("--refresh-every-period must be positive, but was: P0D"), result.err());
    }
}
