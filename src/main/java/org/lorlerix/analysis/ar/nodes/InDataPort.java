/*
 * Input slot of a node. It adds itself to the node's in-ports and holds at most one connection,
 * which is null until something connects to it.
 */
package org.lorlerix.analysis.ar.nodes;

public class InDataPort {
    DataFlowConnection connection;

    public InDataPort(AbstractRepresentationNode node) {
        node.getInDataPorts().add(this);
    }

    public DataFlowConnection getConnection() {
        return connection;
    }
}
