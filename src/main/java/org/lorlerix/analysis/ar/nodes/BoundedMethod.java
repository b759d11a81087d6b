/*
 * Entry, exit, scope, parameters, out-data and descendants all come from the invoked method, so
 * analysing a bound method runs the invoked method's own nodes. Only the receiver it was reached
 * through is its own. Equality by method and receiver keeps sets of targets and values from
 * growing when the same binding is made again.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A method bound to a receiver. Apart from its binding, it is the invoked method.
 */
public class BoundedMethod extends ARMethod {
    private final ARMethod invoked;
    private final ARType bounding;

    public BoundedMethod(ARMethod invoked, ARType bounding) {
        // A null parent keeps it out of any type's children. Even so, this builds its own unused
        // entry and exit, and all three are registered in AnalysisNode.idToNode.
        super(null, invoked.getName(), invoked.getPosition());
        this.invoked = invoked;
        this.bounding = bounding;
    }

    public ARMethod getInvoked() {
        return invoked;
    }

    public ARType getBounding() {
        return bounding;
    }

    @Override
    public ARType getParent() {
        return invoked.getParent();
    }

    @Override
    public ARTypeEntry getEntry() {
        return invoked.getEntry();
    }

    @Override
    public ARTypeExit getExit() {
        return invoked.getExit();
    }

    @Override
    public List<String> getParameters() {
        return invoked.getParameters();
    }

    @Override
    public Set<String> getScope() {
        return invoked.getScope();
    }

    @Override
    public List<VariableName> getOutData() {
        return invoked.getOutData();
    }

    @Override
    public Set<String> getNamesUsedInType() {
        return invoked.getNamesUsedInType();
    }

    @Override
    public List<AbstractRepresentationNode> getDescendants() {
        return invoked.getDescendants();
    }

    @Override
    public boolean isConstructor() {
        return invoked.isConstructor();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BoundedMethod)) return false;
        BoundedMethod that = (BoundedMethod) o;
        // Wrappers made anew on each pass are equal here, so BoundedMethod(m, A) made twice counts
        // once in a set.
        return invoked.equals(that.invoked) && Objects.equals(bounding, that.bounding);
    }

    @Override
    public int hashCode() {
        return Objects.hash(invoked, bounding);
    }
}
