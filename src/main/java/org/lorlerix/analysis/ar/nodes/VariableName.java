/*
 * A name in a type's out-data, equal by name, so any two VariableName("return") are equal.
 */
package org.lorlerix.analysis.ar.nodes;

public class VariableName {
    private final String name;

    public VariableName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VariableName && name.equals(((VariableName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
