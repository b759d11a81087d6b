/*
 * Analyzer contract: analyze entry points within a context into a ResultMap, with a settable
 * timeout tracker.
 */
package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARTypeEntry;

public interface Analyzer {
    ResultMap analyze(Set<ARTypeEntry> entryPoints, AnalysisContext context);

    void setTracker(TimeoutTracker tracker);
}
