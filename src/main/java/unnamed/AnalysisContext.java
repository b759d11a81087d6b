/*
 * Every transformer first loads any lazy file reaching its node, then works on a copy of the
 * state. Port data is written to every connection of an out-port, and downstream nodes read it
 * from their in-ports. membersOf and targetsOf unwrap TypeWithId, and instance methods and
 * constructors come back wrapped in BoundedMethod. loadFile finds imported files among the nodes
 * already built.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARTypeEntry;
import org.lorlerix.analysis.ar.nodes.ARTypeExit;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;
import org.lorlerix.analysis.ar.nodes.InDataPort;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.OutDataPort;
import org.lorlerix.analysis.ar.nodes.TypeWithId;
import org.lorlerix.analysis.ar.nodes.VariableName;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * The semantics of the type analysis: the transformer of each kind of node, call targets,
 * argument bindings and file loading.
 */
public class AnalysisContext extends ImportGuard {

    // One parameter binding of a call.
    public static class Binding {
        public final ARType owner;
        public final String variable;
        /**
         * Kept as given, not copied.
         */
        public final Set<ARType> values;

        public Binding(ARType owner, String variable, Set<ARType> values) {
            this.owner = owner;
            this.variable = variable;
            this.values = values;
        }
    }

    public AnalysisState initialState() {
        return TypeAnalysisState.empty();
    }

    // The returned transformer never changes the state it is given.
    public Transformer transformerFor(AnalysisNode node) {
        AbstractRepresentationNode n = (AbstractRepresentationNode) node;
        return state -> {
            // Runs for every node kind before any port is read, so a lazy file arriving on any
            // in-port is loaded before membersOf or a mapping uses it.
            loadLazyFiles(n);
            TypeAnalysisState s = (TypeAnalysisState) state.clone();
            if (n instanceof ARTypeEntry) {
                ARType type = ((ARTypeEntry) n).getType();
                if (type instanceof ARMethod) {
                    List<String> parameters = ((ARMethod) type).getParameters();
                    // Out-port i carries parameter i, and the loop stops at the shorter list. For
                    // f, out-port 0 gets the values of x. Entries of files and classes set no
                    // data.
                    for (int i = 0; i < parameters.size() && i < n.getOutDataPorts().size(); i++) {
                        setData(n.getOutDataPorts().get(i), s.resolveMapping(type, parameters.get(i)));
                    }
                }
            } else if (n instanceof ARTypeExit) {
                ARType type = ((ARTypeExit) n).getType();
                List<VariableName> outData = type.getOutData();
                for (int i = 0; i < outData.size() && i < n.getInDataPorts().size(); i++) {
                    // In-port i supplies the values of out-data i, so for a method in-port 0 is
                    // "return". Every exit in-port must be connected, or this line fails.
                    s.addMapping(type, outData.get(i).getName(), n.getInDataPorts().get(i).getConnection().getData());
                }
            } else if (n instanceof ARType) {
                ARType type = (ARType) n;
                // A declaration reached in its parent's flow binds its name in the parent to
                // itself. Reaching f in main.js maps (main.js, "f") to {f} and sends {f} to
                // callF's in-port 0.
                s.addMapping(type.getParent(), type.getName(), Collections.singleton(type));
                n.getOutDataPorts().forEach(port -> setData(port, Collections.singleton(type)));
            } else if (n instanceof MemberExpression) {
                Set<ARType> members = new HashSet<>();
                // Takes the union over every object value, so no object values give no members.
                for (ARType object : n.getInDataPorts().get(0).getConnection().getData()) {
                    members.addAll(membersOf(object, ((MemberExpression) n).getProperty()));
                }
                n.getOutDataPorts().forEach(port -> setData(port, members));
            }
            // Other node kinds, such as invocations and imports, return the copied state and set
            // no port data here.
            return s;
        };
    }

    // Loads the unloaded lazy files that reach the node; a file that cannot be loaded stays unloaded.
    private void loadLazyFiles(AbstractRepresentationNode n) {
        for (InDataPort port : n.getInDataPorts()) {
            // Iterates a copy, so the loop is not affected by whatever the load callbacks do to
            // this connection's data. Every in-port must be connected.
            for (ARType value : new ArrayList<>(port.getConnection().getData())) {
                // A file whose check fails or whose load throws stays unready and is tried again
                // the next time this node is transformed. Until then membersOf finds nothing in
                // it.
                if (value instanceof LazyARFile && !((LazyARFile) value).ready()) {
                    try {
                        ((LazyARFile) value).load();
                    } catch (FileAccessException e) {
                        // No AR for that file: nothing flows out of it.
                    }
                }
            }
        }
    }

    // The members named property that object declares; an instance method of a class is bound to object.
    private static Set<ARType> membersOf(ARType object, String property) {
        // A TypeWithId is searched through its wrapped type but bound as itself, so the receiver
        // keeps its id.
        ARType holder = object instanceof TypeWithId ? ((TypeWithId) object).getType() : object;
        Set<ARType> members = new HashSet<>();
        if (holder instanceof LazyARFile && !((LazyARFile) holder).ready()) {
            return members;
        }
        // For class A and "m", the descendants include the constructor, m and their entries and
        // exits. Only m is an ARType named "m" whose parent is A, and same-named types nested
        // deeper are skipped.
        for (AbstractRepresentationNode d : holder.getDescendants()) {
            // A lazy file's entry is the loaded file's, so this finds the loaded file's own members.
            if (d instanceof ARType && d.getParent().getEntry() == holder.getEntry()
                    && property.equals(((ARType) d).getName())) {
                ARType member = (ARType) d;
                // Only instance methods are bound, so m becomes BoundedMethod(m, A). The
                // constructor is returned unbound, and members of files and methods are never
                // bound.
                if (holder instanceof ARClass && member instanceof ARMethod && ((ARMethod) member).isInstanceMethod()) {
                    member = new BoundedMethod((ARMethod) member, object);
                }
                members.add(member);
            }
        }
        return members;
    }

    private static void setData(OutDataPort port, Set<ARType> data) {
        // Each connection copies the set and reports whether it changed, but that result is
        // ignored here.
        port.getConnections().forEach(connection -> connection.setData(data));
    }

    // The call targets of a value that the analyzer does not find itself. Never a bare class.
    public Collection<ARType> targetsOf(ARType type) {
        // A wrapped method is returned unwrapped, dropping the id. A wrapped class yields its
        // constructor bound to the bare class, e.g. TypeWithId(A, 1) gives BoundedMethod(A's
        // constructor, A). Anything else, including a plain ARMethod, gives the empty set.
        if (type instanceof TypeWithId) {
            ARType wrapped = ((TypeWithId) type).getType();
            if (wrapped instanceof ARMethod) {
                return Collections.singleton(wrapped);
            }
            if (wrapped instanceof ARClass) {
                return Collections.singleton(new BoundedMethod(((ARClass) wrapped).getConstructor(), wrapped));
            }
        }
        return Collections.emptySet();
    }

    /**
     * The file already built for path. Building AR from source text is the front end's work.
     */
    public ARFile loadFile(String path) throws FileAccessException {
        // Scans every node ever built and compares absolute normalized paths, so "dir/./a.js"
        // matches "dir/a.js". Lazy files are skipped because they carry the same path as the real
        // file. If two built files share a path, HashMap iteration order decides which one is
        // returned.
        for (AnalysisNode node : AnalysisNode.idToNode.values()) {
            if (node instanceof ARFile && !(node instanceof LazyARFile)
                    && Paths.get(((ARFile) node).getFilepath()).toAbsolutePath().normalize()
                    .equals(Paths.get(path).toAbsolutePath().normalize())) {
                return (ARFile) node;
            }
        }
        throw new FileAccessException("no AR built for " + path);
    }

    public boolean checkImport(TypeAnalysisState state, File file, ARInvocation node) {
        // Passes straight to the inherited checker.
        return checker.check(state, file, node);
    }

    // One binding per parameter, in order; the receiver, when there is one, is the first argument.
    public List<Binding> mappingsFor(ARMethod method, MethodInvocation invocation, List<Set<ARType>> arguments) {
        List<Binding> bindings = new ArrayList<>();
        List<String> parameters = method.getParameters();
        // Pairs parameter i with argument i and stops at the shorter list, so extra arguments are
        // dropped and unmatched parameters get no binding. For f(A()), parameters [x] and one
        // argument give one Binding(f, "x", values of A()).
        for (int i = 0; i < parameters.size() && i < arguments.size(); i++) {
            bindings.add(new Binding(method, parameters.get(i), arguments.get(i)));
        }
        return bindings;
    }

    public void applyConstructor(AnalysisState state, ARMethod constructor) {
        // Maps every out-data name, by default only "return", to a set holding the constructor's
        // parent. For a BoundedMethod that parent is the invoked method's class, not the binding,
        // so A's constructor maps "return" to {A}.
        for (VariableName name : constructor.getOutData()) {
            ((TypeAnalysisState) state).addMapping(constructor, name.getName(), Sets.newHashSet(constructor.getParent()));
        }
    }
}
