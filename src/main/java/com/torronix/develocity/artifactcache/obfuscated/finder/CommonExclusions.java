/*
 * Builds, once at class initialisation, a single exclusion set for operating-system clutter files
 * and directories from Unix, macOS and Windows, and hands the same instance to every caller.
 */
package com.torronix.develocity.artifactcache.obfuscated.finder;

public class CommonExclusions {

    private static final NameMatcher.Exclusions DEFAULT_EXCLUSIONS = buildDefaultExclusions();

    public static NameMatcher.Exclusions getDefaultExclusions() {
        return DEFAULT_EXCLUSIONS;
    }

    /**
     * Each add method registers rules on one shared builder before build() runs once, so the
     * result holds all three platform groups together.
     */
    private static NameMatcher.Exclusions buildDefaultExclusions() {
        ExclusionsBuilder builder = ExclusionsBuilder.create();
        addUnixExclusions(builder);
        addMacExclusions(builder);
        addWindowsExclusions(builder);
        return builder.build();
    }

    private static void addUnixExclusions(ExclusionsBuilder builder) {
        builder.endsWith("~");
        builder.startsWith(".fuse_hidden");
        builder.names(".directory");
        builder.directoryPrefix(".Trash-");
        builder.startsWith(".nfs");
        builder.names("nohup.out");
    }

    private static void addMacExclusions(ExclusionsBuilder builder) {
        // Exact names, the last of which ends in a literal carriage return character.
        builder.names(
            ".DS_Store",
            ".AppleDouble",
            ".LSOverride",
            "Icon\r"
        );
        // Files that might appear on external disk
        builder.startsWith("._");
        // Files that might appear in the root of a volume
        builder.names(
            ".DocumentRevisions-V100",
            ".fseventsd",
            ".Spotlight-V100",
            ".TemporaryItems",
            ".Trashes",
            ".VolumeIcon.icns",
            ".com.apple.timemachine.donotpresent"
        );
        // Directories potentially created on remote AFP share
        builder.directoryNames(
            ".AppleDB",
            ".AppleDesktop",
            "Network Trash Folder",
            "Temporary Items",
            ".apdisk"
        );
    }

    private static void addWindowsExclusions(ExclusionsBuilder builder) {
        // Exact names, one of which contains a colon.
        builder.names(
            "Thumbs.db",
            "Thumbs.db:encryptable",
            "ehthumbs.db",
            "ehthumbs_vista.db"
        );
        builder.endsWith(".stackdump");
        // Both capitalisations are registered as separate names.
        builder.names(
            "desktop.ini",
            "Desktop.ini"
        );
        // Registered through directoryNames rather than names, unlike the file entries above.
        builder.directoryNames("$RECYCLE.BIN");
        // Windows shortcut
        builder.endsWith(".lnk");
    }

}
