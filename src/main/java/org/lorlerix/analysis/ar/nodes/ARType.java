/*
 * Files, classes and methods each own the nodes built under them, plus an entry, an exit, the
 * names declared in them, their out-data names and the call sites found in them. The analysis
 * reads scope and out-data at entries and exits and writes call sites back here. Wrapping
 * subclasses override the getters, so the fields hold only this object's own parts.
 */
package org.lorlerix.analysis.ar.nodes;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A file, class or method. Its code is a flow from its entry to its exit, whose only successor is
 * the entry again; the type itself is a node (its declaration) in its parent's flow.
 */
public class ARType extends AbstractRepresentationNode {
    /**
     * Filled in construction order by AbstractRepresentationNode's constructor, which is why this
     * field is package-visible.
     */
    final List<AbstractRepresentationNode> children = new ArrayList<>();
    private final String name;
    private final ARTypeEntry entry;
    private final ARTypeExit exit;
    /**
     * Every nested type adds its name here when it is constructed, e.g. "f" in main.js's scope.
     */
    final Set<String> scope = new HashSet<>();
    final List<VariableName> outData = new ArrayList<>();
    private final Set<String> namesUsedInType = new HashSet<>();
    /**
     * Insertion-ordered. A repeated site and target pair is stored once, and one site can have
     * several targets.
     */
    private final SetMultimap<ARInvocation, ARType> callSites = LinkedHashMultimap.create();

    // Uses fields only: subclasses that delegate their getters are not set up yet here.
    public ARType(ARType parent, String name, Position position) {
        super(parent, position);
        this.name = name;
        if (parent != null) {
            parent.scope.add(name);
        }
        entry = new ARTypeEntry(this, position);
        exit = new ARTypeExit(this, position);
        // Return edges back to callers are not successors; ARTypeExit.getTargets computes them
        // from the recorded callers.
        exit.addSuccessor(entry);
    }

    public String getName() {
        return name;
    }

    public ARTypeEntry getEntry() {
        return entry;
    }

    public ARTypeEntry getAnalysisRoot() {
        return getEntry();
    }

    public ARTypeExit getExit() {
        return exit;
    }

    // The nearest enclosing file, this type included.
    public ARFile getARFile() {
        // Walks getParent, so wrappers' overridden parents are followed. It returns null when no
        // file encloses the type, and getFilepath then fails.
        for (ARType t = this; t != null; t = t.getParent()) {
            if (t instanceof ARFile) return (ARFile) t;
        }
        return null;
    }

    public String getFilepath() {
        return getARFile().getFilepath();
    }

    public Set<String> getScope() {
        return scope;
    }

    public List<VariableName> getOutData() {
        return outData;
    }

    public Set<String> getNamesUsedInType() {
        return namesUsedInType;
    }

    public List<AbstractRepresentationNode> getDescendants() {
        List<AbstractRepresentationNode> descendants = new ArrayList<>();
        // Pre-order: each child comes before its own descendants. Entries, exits and other plain
        // nodes are included, not only types.
        for (AbstractRepresentationNode child : children) {
            descendants.add(child);
            if (child instanceof ARType) descendants.addAll(((ARType) child).getDescendants());
        }
        return descendants;
    }

    // Clears the connections leaving the nodes of this type's own flow.
    public void clearOutData() {
        // Clears only direct children, so nodes of nested types keep their data unless their own
        // type is cleared. The entry is a child, so parameter data is cleared too.
        for (AbstractRepresentationNode child : children) {
            child.getOutDataPorts().forEach(port -> port.getConnections().forEach(DataFlowConnection::clearData));
        }
    }

    public void addCallSite(ARInvocation site, ARType target) {
        callSites.put(site, target);
    }

    public SetMultimap<ARInvocation, ARType> getCallSites() {
        return callSites;
    }
}
