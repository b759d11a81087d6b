/*
 * Abstract contract with two calls: setdb takes a db string, and send maps a collection of
 * dependencies plus a boolean flag to vulnerability elements.
 */
package unnamed;

import java.util.Collection;

import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

// A vulnerability server: the analysis host sets its db, then asks it for the vulnerable elements
// of a project's dependencies.
public abstract class xJ {
    public abstract void setdb(String db);

    public abstract AnalysisVulnerabilityElements send(Collection<DependencyInfo> dependencies, boolean checker);
}
