/*
 * Class node that always owns a method built as its constructor.
 */
package org.lorlerix.analysis.ar.nodes;

public class ARClass extends ARType {
    private final ARMethod constructor;

    // The constructor has no body of its own: its flow goes straight from entry to exit.
    public ARClass(ARType parent, String name, Position position) {
        super(parent, name, position);
        // The constructor is made as a child of the class, so it appears in getDescendants and
        // "constructor" joins the class's scope.
        constructor = new ARMethod(this, "constructor", position);
        constructor.getEntry().addSuccessor(constructor.getExit());
    }

    public ARMethod getConstructor() {
        return constructor;
    }
}
