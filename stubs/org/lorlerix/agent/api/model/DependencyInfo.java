// Stand-in for the agent's API library (not served by any registry): only the members this
// project calls.
package org.lorlerix.agent.api.model;

public class DependencyInfo {
    private String artifactId;
    private String version;
    private String sha1;

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    public String getSha1() {
        return sha1;
    }
}
