/*
 * Turns a plain vulnerability check result into sha1-keyed element sets, with one element per
 * vulnerability and each element's function set left empty.
 */
package lorlerix.analysis.server;

import java.util.Collection;
import java.util.HashSet;

import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.VulnerabilityInfo;

import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

public class FSAgentServer {

    /**
     * One element per vulnerability of each dependency's sha1. A plain check result names no
     * functions, so every element set is empty; dependencies without vulnerabilities get no entry.
     */
    public static AnalysisVulnerabilityElements getResult(Collection<DependencyInfo> dependencies, CheckVulnerabilitiesResult result, Utils u) {
        // Rebuilds the shared map in u, keyed by artifactId, and the loop reads that map instead
        // of the input. Of two dependencies with one artifactId only the later survives, so the
        // earlier one's sha1 is never looked up.
        u.b(dependencies);
        AnalysisVulnerabilityElements elements = new AnalysisVulnerabilityElements();
        for (DependencyInfo dependency : u.a.values()) {
            Collection<VulnerabilityInfo> vulnerabilities = result.getSha1ToVulnerabilitiesMap().get(dependency.getSha1());
            // A sha1 missing from the result map, or mapped to an empty collection, gets no entry.
            if (vulnerabilities == null || vulnerabilities.isEmpty()) {
                continue;
            }
            Collection<AnalysisLibVulnerableElement> libElements = new HashSet<>();
            for (VulnerabilityInfo vulnerability : vulnerabilities) {
                AnalysisLibVulnerableElement e = new AnalysisLibVulnerableElement(dependency.getSha1(), dependency.getArtifactId());
                e.setVulnerability(vulnerability.getName());
                e.setElements(new HashSet<>());
                libElements.add(e);
            }
            // Keyed by sha1, so dependencies that share a sha1 under different artifactIds write
            // the same key, and the last one iterated wins.
            elements.getSha1ToElements().put(dependency.getSha1(), libElements);
        }
        return elements;
    }
}
