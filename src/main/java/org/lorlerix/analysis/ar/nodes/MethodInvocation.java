/*
 * Call node that keeps its target node and argument nodes. The values themselves arrive on its
 * in-ports.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.List;

/**
 * A call. In-port 0 carries the callee values, in-port 1 the receiver when the target is a
 * MemberExpression, and the last in-ports the arguments.
 */
public class MethodInvocation extends ARInvocation {
    private final AbstractRepresentationNode target;
    private final List<AbstractRepresentationNode> arguments;

    public MethodInvocation(ARType parent, Position position, String code, AbstractRepresentationNode target,
                            List<AbstractRepresentationNode> arguments) {
        super(parent, position, code);
        this.target = target;
        // Stored as given. In the example, f(A()) takes in-port 0 from f and in-port 1 from A(),
        // while x.m() takes in-port 0 from the member x.m and in-port 1 from x.
        this.arguments = arguments;
    }

    public AbstractRepresentationNode getTarget() {
        return target;
    }

    public List<AbstractRepresentationNode> getArguments() {
        return arguments;
    }
}
