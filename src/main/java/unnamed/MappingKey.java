/*
 * Pairs a holder type with a name for use as a hash key. equals and hashCode both go through
 * Objects, so either field may be null and equal keys always hash alike.
 */
package unnamed;

import java.util.Objects;

import org.lorlerix.analysis.ar.nodes.ARType;

public class MappingKey {
    public final ARType type;
    public final String name;

    public MappingKey(ARType type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MappingKey)) return false;
        MappingKey that = (MappingKey) o;
        return Objects.equals(type, that.type) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }
}
