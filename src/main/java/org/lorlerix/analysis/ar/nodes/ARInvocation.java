/*
 * Call-like node that keeps its source text, which call-site listings print through toCode.
 */
package org.lorlerix.analysis.ar.nodes;

public abstract class ARInvocation extends AbstractRepresentationNode {
    private final String code;

    protected ARInvocation(ARType parent, Position position, String code) {
        super(parent, position);
        this.code = code;
    }

    public String toCode() {
        return code;
    }
}
