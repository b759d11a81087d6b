/*
 * Edge from an out-port to an in-port that carries a set of types.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.HashSet;
import java.util.Set;

/**
 * Carries the set of types that may flow from an out-port to an in-port.
 */
public class DataFlowConnection {
    private Set<ARType> data = new HashSet<>();

    public DataFlowConnection(OutDataPort from, InDataPort to) {
        from.connections.add(this);
        // An in-port holds one connection, so a later connection to the same in-port replaces this
        // one there. An out-port keeps a list.
        to.connection = this;
    }

    public Set<ARType> getData() {
        return data;
    }

    // Returns whether the data changed.
    public boolean setData(Set<ARType> data) {
        // Compares contents. A change is stored as a copy, so later edits to the caller's set do
        // not reach this connection.
        if (this.data.equals(data)) {
            return false;
        }
        this.data = new HashSet<>(data);
        return true;
    }

    public void clearData() {
        // A new set replaces the old one, so a set returned by getData earlier keeps its contents.
        data = new HashSet<>();
    }
}
