// Stand-in for the maker's shared CLI library (com.torronix.enterprise.cli), which can't be had:
// only the members this program calls.
package com.torronix.enterprise.cli;

import java.util.Map;

/**
 * The environment a command runs in.
 */
public class CliContext {

    public final Map<String, String> env;

    public CliContext(Map<String, String> env) {
        this.env = env;
    }
}
