/*
 * Base of AR nodes: a parent type, a position, and ordered in-ports and out-ports. A port's index
 * carries its meaning, e.g. a call's in-port 0 is the callee, so ports must be made in that order.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

import org.lorlerix.analysis.AnalysisNode;

public abstract class AbstractRepresentationNode extends AnalysisNode {
    private final ARType parent;
    private final Position position;
    private final List<InDataPort> inDataPorts = new ArrayList<>();
    private final ArrayList<OutDataPort> outDataPorts = new ArrayList<>();

    protected AbstractRepresentationNode(ARType parent, Position position) {
        this.parent = parent;
        this.position = position;
        if (parent != null) {
            // This append is how a type learns its children. A node with a null parent, such as a
            // file or a wrapper, belongs to no tree.
            parent.children.add(this);
        }
    }

    public ARType getParent() {
        return parent;
    }

    public Position getPosition() {
        return position;
    }

    public List<InDataPort> getInDataPorts() {
        return inDataPorts;
    }

    public ArrayList<OutDataPort> getOutDataPorts() {
        return outDataPorts;
    }
}
