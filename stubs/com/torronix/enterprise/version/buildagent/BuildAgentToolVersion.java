// Stand-in for the maker's shared version library (com.torronix.enterprise.version.buildagent),
// which can't be had: only the members this program calls.
package com.torronix.enterprise.version.buildagent;

/**
 * Names the tool that writes an event stream, with the tool's and the agent's versions.
 */
public final class BuildAgentToolVersion {

    public final ToolType toolType;
    public final Version toolVersion;
    public final Version agentVersion;

    public BuildAgentToolVersion(ToolType toolType, Version toolVersion, Version agentVersion) {
        this.toolType = toolType;
        this.toolVersion = toolVersion;
        this.agentVersion = agentVersion;
    }

    public enum ToolType {
        ARTIFACT_CACHE_CLI
    }

    public record Version(String asString) {
    }
}
