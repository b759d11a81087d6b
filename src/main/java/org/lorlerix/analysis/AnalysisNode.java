/*
 * Base of every analysis graph node. Each node gets a sequential id, an entry in a global
 * registry, control-flow links in both directions and a transformer slot.
 */
package org.lorlerix.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AnalysisNode {
    /**
     * Every node made, by its id.
     */
    public static Map<Integer, AnalysisNode> idToNode = new HashMap<>();
    private static int nextId = 0;

    private final int id;
    private final List<AnalysisNode> successors = new ArrayList<>();
    private final List<AnalysisNode> predecessors = new ArrayList<>();
    /**
     * This is null until setTransformer is called.
     */
    private Transformer transformer;

    protected AnalysisNode() {
        // Ids start at 0 and follow construction order across all subclasses.
        id = nextId++;
        idToNode.put(id, this);
    }

    public int getId() {
        return id;
    }

    public List<AnalysisNode> getSuccessors() {
        return successors;
    }

    public List<AnalysisNode> getPredecessors() {
        return predecessors;
    }

    // Links both sides: node becomes a successor of this, and this a predecessor of node.
    public void addSuccessor(AnalysisNode node) {
        // The lists allow duplicates, so adding the same successor twice links it twice.
        successors.add(node);
        node.predecessors.add(this);
    }

    public Transformer getTransformer() {
        return transformer;
    }

    public void setTransformer(Transformer transformer) {
        this.transformer = transformer;
    }
}
