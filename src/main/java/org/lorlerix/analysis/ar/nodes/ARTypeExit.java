/*
 * Exit node of a type. It finds where control returns after the type has run.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.HashSet;
import java.util.Set;

public class ARTypeExit extends StubNode {

    public ARTypeExit(ARType type, Position position) {
        super(type, position);
    }

    public ARType getType() {
        return getParent();
    }

    // The successors of every caller recorded at the type's entry.
    public Set<AbstractRepresentationNode> getTargets() {
        // Built fresh on each call from the callers recorded so far. No callers yields an empty
        // set, and a successor shared by two callers appears once.
        Set<AbstractRepresentationNode> targets = new HashSet<>();
        for (ARInvocation caller : getType().getEntry().getCallers()) {
            caller.getSuccessors().forEach(s -> targets.add((AbstractRepresentationNode) s));
        }
        return targets;
    }
}
