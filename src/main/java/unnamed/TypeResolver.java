/*
 * Finds the innermost enclosing type whose scope contains the identifier by walking getParent
 * until it reaches null. resolveOwner is the same lookup under another name.
 */
package unnamed;

import org.lorlerix.analysis.ar.nodes.ARType;

public class TypeResolver {

    // The nearest type from holder up the parents whose scope declares identifier, or null.
    public static ARType resolve(ARType holder, String identifier) {
        for (ARType type = holder; type != null; type = type.getParent()) {
            if (type.getScope().contains(identifier)) {
                return type;
            }
        }
        return null;
    }

    public static ARType resolveOwner(ARType type, String name) {
        return resolve(type, name);
    }
}
