/*
 * Method node with ordered parameter names. Every method declares "return", both in its scope and
 * as out-data 0.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

public class ARMethod extends ARType {
    private final List<String> parameters = new ArrayList<>();

    public ARMethod(ARType parent, String name, Position position) {
        super(parent, name, position);
        scope.add("return");
        // Because out-data 0 is "return", the exit's in-port 0 carries the returned values.
        outData.add(new VariableName("return"));
    }

    public List<String> getParameters() {
        return parameters;
    }

    public boolean isConstructor() {
        // Identity check: only the exact method that ARClass made as its constructor counts.
        return getParent() instanceof ARClass && ((ARClass) getParent()).getConstructor() == this;
    }

    public boolean isInstanceMethod() {
        return getParent() instanceof ARClass && !isConstructor();
    }
}
