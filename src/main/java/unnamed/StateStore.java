/*
 * Interns analysis states through StateIndex so that node records can refer to them by integer.
 * stateByKey maps (node id, source-state index) to the index of the recorded state, and getState
 * resolves a (node id, state) pair through both maps. Flow summaries sit in a separate map keyed
 * directly by (entry, state). States are HashMap keys, so their equals and hashCode must stay
 * stable while stored.
 */
package unnamed;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARTypeEntry;

/**
 * The states recorded at nodes, keyed by (node id, index of the source state), and the flow
 * summaries keyed by (entry, state).
 */
public class StateStore {

    // Numbers distinct states.
    public static class StateIndex {
        private final Map<AnalysisState, Integer> indices = new HashMap<>();
        private final List<AnalysisState> states = new ArrayList<>();

        /**
         * Indices are dense and follow first-seen order: the first new state gets 0 and the next
         * gets 1. An equal state seen again returns its old index, so stateAt gives back the first
         * equal state that was stored.
         */
        public int indexOrAdd(AnalysisState state) {
            Integer index = indices.get(state);
            if (index == null) {
                index = states.size();
                states.add(state);
                indices.put(state, index);
            }
            return index;
        }

        public Integer indexOf(AnalysisState state) {
            return indices.get(state);
        }

        public AnalysisState stateAt(int index) {
            return states.get(index);
        }
    }

    public final StateIndex stateIndex = new StateIndex();
    public final Map<StatePair<Integer, Integer>, Integer> stateByKey = new HashMap<>();
    public final Map<Integer, Set<StatePair<Integer, AnalysisState>>> pairsByNode = new HashMap<>();
    public final SetMultimap<StatePair<Integer, Integer>, Integer> successorIndex = HashMultimap.create();
    private final Map<StatePair<ARTypeEntry, AnalysisState>, AnalysisState> summaries = new HashMap<>();

    // The state recorded for (node id, source state), or null.
    public AnalysisState getState(StatePair<Integer, AnalysisState> pair) {
        Integer sourceIndex = stateIndex.indexOf(pair.second);
        // Both an unknown source state and a missing key yield null. For example, node 4 with its
        // source state at index 2 reads stateByKey at (4, 2).
        Integer index = sourceIndex == null ? null : stateByKey.get(new StatePair<>(pair.first, sourceIndex));
        return index == null ? null : stateIndex.stateAt(index);
    }

    public boolean hasState(StatePair<Integer, AnalysisState> pair) {
        return getState(pair) != null;
    }

    public AnalysisState stateOrDefault(StatePair<Integer, AnalysisState> pair, AnalysisState defaultState) {
        AnalysisState state = getState(pair);
        return state != null ? state : defaultState;
    }

    /**
     * Returns null, not an empty set, for a node that has no entry.
     */
    public Set<StatePair<Integer, AnalysisState>> statesOf(int nodeId) {
        return pairsByNode.get(nodeId);
    }

    public void putState(StatePair<ARTypeEntry, AnalysisState> key, AnalysisState state) {
        summaries.put(key, state);
    }

    public boolean isRecorded(StatePair<ARTypeEntry, AnalysisState> key) {
        return summaries.containsKey(key);
    }

    public AnalysisState stateOf(StatePair<ARTypeEntry, AnalysisState> key) {
        return summaries.get(key);
    }

    public Set<StatePair<ARTypeEntry, AnalysisState>> entries() {
        return summaries.keySet();
    }
}
