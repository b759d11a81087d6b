/*
 * A clone starts out sharing its source's mappings object, and every mutating override first calls
 * activate. On the first call only, activate copies mappings into a fresh HashMultimap and clears
 * shared, so later writes touch only this clone.
 */
package unnamed;

import com.google.common.collect.HashMultimap;

import java.util.Set;

import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * A copy-on-write clone: it shares its source's mappings until {@link #activate} gives it its own
 * copy. The source activates it before changing; it activates itself before its own changes.
 */
public class LazyStateClone extends TypeAnalysisState {
    private final TypeAnalysisState source;
    private boolean shared = true;

    public LazyStateClone(TypeAnalysisState source) {
        super(source);
        this.source = source;
    }

    public void activate() {
        if (shared) {
            mappings = HashMultimap.create(mappings);
            shared = false;
        }
    }

    @Override
    public void addMapping(ARType holder, String identifier, Set<ARType> types) {
        // activate must run before the super call, or the write would land in the map that is
        // still shared with the source and its other clones.
        activate();
        super.addMapping(holder, identifier, types);
    }

    @Override
    public void removeMappings(ARType holder, String identifier, Set<ARType> types) {
        activate();
        super.removeMappings(holder, identifier, types);
    }

    @Override
    public void join(AnalysisState other) {
        activate();
        super.join(other);
    }

    // While still shared, the source clones, so that it is the source that activates the new clone.
    @Override
    public TypeAnalysisState clone() {
        // A still-shared clone has the same mappings as its source, so cloning the source gives an
        // equal copy. Once activated, the superclass clones this object's own copy.
        return shared ? source.clone() : super.clone();
    }
}
