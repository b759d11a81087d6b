/*
 * Node with no behaviour of its own, which ARTypeExit extends.
 */
package org.lorlerix.analysis.ar.nodes;

public class StubNode extends AbstractRepresentationNode {

    public StubNode(ARType parent, Position position) {
        super(parent, position);
    }
}
