/*
 * Property access node. The analysis fills its out-ports with the members of that name found on
 * each object value.
 */
package org.lorlerix.analysis.ar.nodes;

// object.property: in-port 0 carries the object values.
public class MemberExpression extends AbstractRepresentationNode {
    private final String property;

    public MemberExpression(ARType parent, Position position, String property) {
        super(parent, position);
        this.property = property;
    }

    public String getProperty() {
        return property;
    }
}
