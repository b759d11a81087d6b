/*
 * Holds the context together with a mutable type-to-state map, which is empty on construction.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARType;

public class ResultMap {
    public final Map<ARType, AnalysisState> states = new HashMap<>();
    public final AnalysisContext context;

    public ResultMap(AnalysisContext context) {
        this.context = context;
    }
}
