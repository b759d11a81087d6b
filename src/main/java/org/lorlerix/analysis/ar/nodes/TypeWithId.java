/*
 * Pairs a type with an int id so that one type can appear as distinct values. Everything beyond
 * name, position and parent is this object's own, including a new entry and exit. For that reason
 * membersOf and targetsOf unwrap it with getType.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Objects;

/**
 * A type given an identity by a call site. Its name and parent are the type's.
 */
public class TypeWithId extends ARType {
    private final ARType type;
    private final int id;

    public TypeWithId(ARType type, int id) {
        super(null, type.getName(), type.getPosition());
        this.type = type;
        this.id = id;
    }

    public ARType getType() {
        return type;
    }

    @Override
    public ARType getParent() {
        return type.getParent();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TypeWithId)) return false;
        TypeWithId that = (TypeWithId) o;
        // Equal only for the same type and the same id, so TypeWithId(A, 1) and TypeWithId(A, 2)
        // differ.
        return id == that.id && type.equals(that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }
}
