/*
 * Indexes dependencies by artifactId for callers that read field a after calling b.
 */
package lorlerix.analysis.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.lorlerix.agent.api.model.DependencyInfo;

public class Utils {
    /**
     * The dependencies of the last {@link #b} call, keyed by artifactId.
     */
    public Map<String, DependencyInfo> a = new HashMap<>();

    public void b(Collection<DependencyInfo> dependencies) {
        // A new map replaces the old one rather than clearing it, so a map read from a earlier
        // keeps its contents. A repeated artifactId keeps the later dependency.
        a = new HashMap<>();
        for (DependencyInfo dependency : dependencies) {
            a.put(dependency.getArtifactId(), dependency);
        }
    }
}
