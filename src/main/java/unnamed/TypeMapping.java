/*
 * Pairs a name with its set of types; the set is stored as given.
 */
package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARType;

// The types one name of a holder maps to.
public class TypeMapping {
    public final String name;
    public final Set<ARType> types;

    public TypeMapping(String name, Set<ARType> types) {
        this.name = name;
        this.types = types;
    }
}
