/*
 * Output slot of a node. It adds itself to the node's out-ports and can feed many connections,
 * which all receive the same data.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

public class OutDataPort {
    final List<DataFlowConnection> connections = new ArrayList<>();

    public OutDataPort(AbstractRepresentationNode node) {
        node.getOutDataPorts().add(this);
    }

    public List<DataFlowConnection> getConnections() {
        return connections;
    }
}
