package com.torronix.develocity.artifactcache.obfuscated.finder;

/**
 * @param localEnabled   collect artifact cache content?
 * @param remoteEnabled  collect and export remote artifacts?
 * @param contentEnabled export artifact content?
 */
public record ContentFlags(boolean localEnabled, boolean remoteEnabled, boolean contentEnabled) {

    public boolean isLocalAndRemote() {
        return localEnabled && remoteEnabled;
    }

    /**
     * contentEnabled does not count here. With local and remote both off the flags are disabled,
     * even when content export is on.
     */
    public boolean isDisabled() {
        return !localEnabled && !remoteEnabled;
    }

}
