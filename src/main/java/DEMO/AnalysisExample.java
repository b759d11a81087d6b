/*
 * Each node registers itself in the static AnalysisNode.idToNode when it is constructed, and that
 * is how AnalysisContext.loadFile later finds a.js for main.js's import. flow sets the control
 * order inside a type. connect sets data edges, and the order of connect calls into a node fixes
 * which in-port means what. main must build the whole AR before analysis starts, then reads the
 * call sites left on main.js's own types.
 */
package DEMO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.DataFlowConnection;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.InDataPort;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.OutDataPort;
import org.lorlerix.analysis.ar.nodes.Position;
import org.lorlerix.analysis.ar.nodes.VariableName;

import unnamed.AnalysisContext;
import unnamed.DataFlowAnalyzer;
import unnamed.TimeoutTracker;

// Builds by hand, as a front end would, the AR of two small files, runs the type analysis and
// prints the call graph it leaves.
public class AnalysisExample {

    public static void main(String[] args) throws Exception {
        // buildExample has to run before analyze, because loadFile only searches nodes that
        // already exist, so a.js's AR must be built first.
        ARFile mainFile = buildExample(Files.createTempDirectory("analysis-example"));
        DataFlowAnalyzer analyzer = new DataFlowAnalyzer(System.out::println);
        analyzer.setTracker(new TimeoutTracker(10_000));
        // Only main.js's entry is a root, and a.js is reached through its import. The
        // AnalysisContext is new, but AnalysisNode.idToNode is static and still holds every node
        // built above.
        analyzer.analyze(Collections.singleton(mainFile.getEntry()), new AnalysisContext());
        callSites(mainFile).forEach(System.out::println);
    }

    /**
     * Writes main.js and a.js to dir and builds their AR; returns main.js, the entry point.
     */
    public static ARFile buildExample(Path dir) throws IOException {
        // The files are written only so their paths exist, and nothing here parses their text. For
        // example, "./a.js" resolved beside dir/main.js normalizes to dir/a.js, which equals
        // aFile's path.
        Path main = Files.writeString(dir.resolve("main.js"),
                "import { A } from './a.js';\nfunction f(x) { x.m(); return x; }\nf(A());\n");
        Path a = Files.writeString(dir.resolve("a.js"), "export class A { m() {} }\n");

        // a.js: class A with an instance method m; A is what the file exports.
        ARFile aFile = new ARFile(a.toString());
        // Columns are 1-based: in "export class A { m() {} }" the word class starts at column 8
        // and m at column 18.
        flow(aFile, classWithM(aFile, "A", new Position(1, 8), new Position(1, 18)));
        aFile.getOutData().add(new VariableName("A"));

        // main.js: the lazy import, f(x) { x.m(); return x; } and f(A()).
        ARFile mainFile = new ARFile(main.toString());
        Import importA = new Import(mainFile, new Position(1, 1), "import { A } from './a.js'", "./a.js");
        ARMethod f = f(mainFile, new Position(2, 1), new Position(2, 17));
        MethodInvocation callA = new MethodInvocation(mainFile, new Position(3, 3), "A()", importA, Collections.emptyList());
        // The argument list is kept as given. The value of A() actually reaches f through the
        // connection made below.
        MethodInvocation callF = new MethodInvocation(mainFile, new Position(3, 1), "f(A())", f, Arrays.asList(callA));
        connect(importA, callA);
        // In-port order matters here. f is connected to callF before callA is, so callF's in-port
        // 0 carries the callee {f} and in-port 1 carries the argument, as MethodInvocation
        // expects.
        connect(f, callF);
        connect(callA, callF);
        // Control order is import, declaration of f, A(), then f(A()), so both in-ports of callF
        // are filled before it runs.
        flow(mainFile, importA, f, callA, callF);
        return mainFile;
    }

    // class name { m() {} }
    public static ARClass classWithM(ARFile file, String name, Position position, Position mPosition) {
        ARClass type = new ARClass(file, name, position);
        ARMethod m = new ARMethod(type, "m", mPosition);
        // The class's flow is entry, the declaration of m, then exit. The constructor that ARClass
        // made needs no flow here.
        flow(type, m);
        // With no nodes given, flow links m's entry straight to its exit, which gives an empty
        // body.
        flow(m);
        return type;
    }

    // function f(x) { x.m(); return x; }
    public static ARMethod f(ARFile file, Position position, Position callPosition) {
        ARMethod f = new ARMethod(file, "f", position);
        f.getParameters().add("x");
        f.getScope().add("x");
        MemberExpression xm = new MemberExpression(f, callPosition, "m");
        MethodInvocation callM = new MethodInvocation(f, callPosition, "x.m()", xm, Collections.emptyList());
        // f's entry gets a single out-port here, and the next connects reuse it. The transformer
        // fills that port with parameter 0, x. So the values of x reach xm's in-port 0 (the
        // object), callM's in-port 1 (the receiver) and the exit's in-port 0. The exit's in-port 0
        // pairs with out-data 0, "return", so x is returned.
        connect(f.getEntry(), xm);
        connect(xm, callM);
        connect(f.getEntry(), callM);
        connect(f.getEntry(), f.getExit());
        flow(f, xm, callM);
        return f;
    }

    // Every call site of the file and the types in it, as "type: code -> target".
    public static List<String> callSites(ARFile file) {
        List<String> lines = new ArrayList<>();
        // The list starts with the file, then adds every ARType nested in it in pre-order. a.js's
        // types are not children of main.js, so their call sites are not listed.
        List<ARType> types = new ArrayList<>(Collections.singleton(file));
        file.getDescendants().stream().filter(d -> d instanceof ARType).forEach(d -> types.add((ARType) d));
        for (ARType type : types) {
            // A target with a parent is qualified by it: a site x.m() in f whose target is method
            // m of class A prints as "f: x.m() -> A.m". A target with no parent prints its bare
            // name.
            type.getCallSites().forEach((site, target) -> lines.add(type.getName() + ": " + site.toCode() + " -> "
                    + (target.getParent() == null ? target.getName() : target.getParent().getName() + "." + target.getName())));
        }
        return lines;
    }

    // Chains the nodes from the type's entry to its exit.
    public static void flow(ARType type, AbstractRepresentationNode... nodes) {
        // Successors are appended, so calling flow twice for one type adds a second path rather
        // than replacing the first.
        AbstractRepresentationNode last = type.getEntry();
        for (AbstractRepresentationNode node : nodes) {
            last.addSuccessor(node);
            last = node;
        }
        last.addSuccessor(type.getExit());
    }

    // Values flow from a new out-port of from to a new in-port of to.
    public static void connect(AbstractRepresentationNode from, AbstractRepresentationNode to) {
        // An existing out-port 0 is reused, so one node fans its values out through a single port.
        // A new in-port is always made, so each connect into a node takes the next in-port index.
        // The connection registers itself on both ports, so it need not be kept.
        new DataFlowConnection(from.getOutDataPorts().isEmpty() ? new OutDataPort(from) : from.getOutDataPorts().get(0), new InDataPort(to));
    }
}
