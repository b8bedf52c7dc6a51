// Stand-in for the maker's shared CLI library (com.torronix.enterprise.cli), which can't be had:
// only the members this program calls.
package com.torronix.enterprise.cli;

import java.io.PrintStream;

import picocli.CommandLine;

/**
 * The terminal a command writes to: normal output, error output and progress lines.
 */
public class Console {

    private final PrintStream out;
    private final PrintStream err;
    private final CommandLine.Help.Ansi ansi;

    public Console(PrintStream out, PrintStream err, CommandLine.Help.Ansi ansi) {
        this.out = out;
        this.err = err;
        this.ansi = ansi;
    }

    public static Console system() {
        return new Console(System.out, System.err, CommandLine.Help.Ansi.AUTO);
    }

    public PrintStream out() {
        return out;
    }

    public PrintStream err() {
        return err;
    }

    public CommandLine.Help.Ansi ansi() {
        return ansi;
    }

    public void progress(String message) {
        out.println(message);
    }
}
