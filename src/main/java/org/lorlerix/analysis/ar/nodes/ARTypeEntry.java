/*
 * Entry node of a type. It records the invocations that have called the type.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.LinkedHashSet;
import java.util.Set;

public class ARTypeEntry extends AbstractRepresentationNode {
    /**
     * Insertion-ordered set: a caller recorded twice is kept once, in the order it was first seen.
     */
    private final Set<ARInvocation> callers = new LinkedHashSet<>();

    public ARTypeEntry(ARType type, Position position) {
        super(type, position);
    }

    public ARType getType() {
        return getParent();
    }

    public void addCaller(ARInvocation caller) {
        callers.add(caller);
    }

    public Set<ARInvocation> getCallers() {
        return callers;
    }
}
