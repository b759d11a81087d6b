/*
 * Tests DataFlowAnalyzer by building small abstract-representation graphs over empty files in a
 * temporary directory, running the analyzer from the main file's entry, and comparing the sorted
 * call sites it leaves with expected strings. The helpers create files on disk, classes, methods
 * and invocations, and each one takes its position from a shared line counter, so no two nodes
 * share a position. analyze stores its ResultMap in a field, so any assertion on result must come
 * after an analyze call.
 */
package unnamed;

import static DEMO.AnalysisExample.connect;
import static DEMO.AnalysisExample.flow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.ImportAll;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.Position;
import org.lorlerix.analysis.ar.nodes.TypeWithId;
import org.lorlerix.analysis.ar.nodes.VariableName;

import DEMO.AnalysisExample;

class DataFlowAnalyzerTest {
    @TempDir
    Path dir;
    /**
     * Collects every message the analyzer logs. It is shared by all analyze calls in one test, so
     * a test that runs several analyses sees all their messages together.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Next line handed out by next(). It starts at 1 and only grows, and JUnit makes a new
     * instance for each test method, so it restarts for each test.
     */
    private int line = 1;
    /**
     * ResultMap of the latest analyze call, and null before the first one.
     */
    private ResultMap result;

    // The call sites, sorted; a site registered twice with one target shows twice.
    private List<String> analyze(ARFile main, AnalysisContext context) {
        DataFlowAnalyzer analyzer = new DataFlowAnalyzer(log::add);
        analyzer.setTracker(new TimeoutTracker(10_000));
        // The analysis starts only at main's entry node, so another file such as a.js is reached
        // only through an import.
        result = analyzer.analyze(Collections.singleton(main.getEntry()), context);
        List<String> sites = AnalysisExample.callSites(main);
        // Sorting makes the list independent of the order in which the analyzer visited branches
        // or files.
        Collections.sort(sites);
        return sites;
    }

    private Position next() {
        // Post-increment hands out (1,1) first, then (2,1), and so on.
        return new Position(line++, 1);
    }

    private ARFile file(String name) throws IOException {
        // Writes an empty file so the path exists on disk, and builds the ARFile from that path
        // string.
        return new ARFile(Files.writeString(dir.resolve(name), "").toString());
    }

    private ARClass classWithM(ARFile file, String name) {
        return AnalysisExample.classWithM(file, name, next(), next());
    }

    private ARMethod f(ARFile file) {
        return AnalysisExample.f(file, next(), next());
    }

    private MethodInvocation call(ARFile file, String code, AbstractRepresentationNode target,
                                  AbstractRepresentationNode... arguments) {
        MethodInvocation call = new MethodInvocation(file, next(), code, target, List.of(arguments));
        // The target is connected before the arguments, which follow in their given order. The
        // WSCollection test reads port 1 on that basis.
        connect(target, call);
        for (AbstractRepresentationNode argument : arguments) connect(argument, call);
        return call;
    }

    // main.js: an import of a.js, f(x) and f(A()), where A is what the import gives.
    private ARFile importing(Function<ARFile, Import> importer) throws IOException {
        ARFile main = file("main.js");
        // The importer receives main, so the import belongs to main and takes the next position.
        Import imp = importer.apply(main);
        ARMethod f = f(main);
        MethodInvocation callA = call(main, "A()", imp);
        // The import comes first in the flow, so A is bound before A() runs, and f(A()) takes both
        // f and the result of A() as inputs.
        flow(main, imp, f, callA, call(main, "f(A())", f, callA));
        return main;
    }

    private ARFile exportingA() throws IOException {
        ARFile a = file("a.js");
        flow(a, classWithM(a, "A"));
        // Listing A as out data is what lets an importer of a.js resolve A.
        a.getOutData().add(new VariableName("A"));
        return a;
    }

    @Test
    void exampleLeavesTheCallGraph() throws IOException {
        assertEquals(List.of("f: x.m() -> A.m", "main.js: A() -> A.constructor", "main.js: f(A()) -> main.js.f",
                        "main.js: import { A } from './a.js' -> a.js"),
                analyze(AnalysisExample.buildExample(dir), new AnalysisContext()));
        // Each flow that ran leaves its summary.
        assertEquals(Set.of("main.js", "a.js", "f", "m", "constructor"),
                result.states.keySet().stream().map(ARType::getName).collect(Collectors.toSet()));
    }

    @Test
    void importAllLoadsItsFileAtOnce() throws IOException {
        ARFile a = exportingA();
        ARFile main = importing(file -> new ImportAll(file, next(), "import * from './a.js'", "./a.js"));
        assertEquals(List.of("f: x.m() -> A.m", "main.js: A() -> A.constructor", "main.js: f(A()) -> main.js.f",
                "main.js: import * from './a.js' -> a.js"), analyze(main, new AnalysisContext()));
        // The import's target is the same ARFile object that exportingA built, not a new one for
        // the same path.
        assertSame(a, main.getCallSites().values().stream().filter(t -> t instanceof ARFile).findFirst().get());
    }

    @Test
    void refusedOrMissingImportsGiveNoTargetAndTheRestResolves() throws IOException {
        // In each case below, A() gets no target because the import yields nothing, so only the
        // call to the local f resolves.
        List<String> rest = List.of("main.js: f(A()) -> main.js.f");
        exportingA();
        AnalysisContext refusing = new AnalysisContext();
        // This checker refuses only a.js, so the import stays unresolved even though a.js exports
        // A.
        refusing.checker = (state, file, node) -> file.isFile() && !file.getName().equals("a.js");
        assertEquals(rest, analyze(importing(file -> new Import(file, next(), "import { A } from './a.js'", "./a.js")), refusing));

        // b.js exists but has no out data, so importing A from it gives nothing.
        Files.writeString(dir.resolve("b.js"), "");
        assertEquals(rest, analyze(importing(file -> new Import(file, next(), "import { A } from './b.js'", "./b.js")),
                new AnalysisContext()));

        assertEquals(rest, analyze(importing(file -> new Import(file, next(), "import { A } from dynamic", null)),
                new AnalysisContext()));
        // A null path is the only case that logs anything, so after three runs the log holds just
        // this message. The HashSet ignores repeats.
        assertEquals(Set.of("Can't parse import node import { A } from dynamic"), new HashSet<>(log));
    }

    @Test
    void everyBranchOfAFlowIsAnalyzed() throws IOException {
        ARFile main = file("main.js");
        ARClass a = classWithM(main, "A");
        ARClass b = classWithM(main, "B");
        MethodInvocation callA = call(main, "A()", a);
        MethodInvocation callB = call(main, "B()", b);
        // The flow forks after B: one branch calls A(), the other B().
        flow(main, a, b, callA);
        // Giving b a second successor forks the flow. That branch runs B() and goes straight to
        // the exit without reaching A().
        b.addSuccessor(callB);
        callB.addSuccessor(main.getExit());
        assertEquals(List.of("main.js: A() -> A.constructor", "main.js: B() -> B.constructor"), analyze(main, new AnalysisContext()));
    }

    @Test
    void returnedValueCarriesItsCallSitesClassOnly() throws IOException {
        ARFile main = file("main.js");
        ARClass a = classWithM(main, "A");
        ARClass b = classWithM(main, "B");
        ARMethod f = f(main);
        MethodInvocation callA = call(main, "A()", a);
        MethodInvocation fA = call(main, "f(A())", f, callA);
        // Reads m off the value returned by f(A()). fAm then uses this member as its target and fA
        // as its second input.
        MemberExpression member = new MemberExpression(main, next(), "m");
        connect(fA, member);
        MethodInvocation fAm = call(main, "f(A()).m()", member);
        connect(fA, fAm);
        MethodInvocation callB = call(main, "B()", b);
        flow(main, a, b, f, callA, fA, member, fAm, callB, call(main, "f(B())", f, callB));

        List<String> sites = analyze(main, new AnalysisContext());
        // f is called with both A and B, so x.m() inside f resolves to both, while the value from
        // f(A()) carries A only.
        assertTrue(sites.containsAll(Set.of("f: x.m() -> A.m", "f: x.m() -> B.m", "main.js: f(A()).m() -> A.m")), sites.toString());
        assertTrue(!sites.contains("main.js: f(A()).m() -> B.m"), sites.toString());
    }

    @Test
    void returnedWSCollectionGetsAnIdPerCallSite() throws IOException {
        ARFile main = file("main.js");
        // Built directly rather than with classWithM, so its only method is add, whose flow is
        // empty.
        ARClass collection = new ARClass(main, "WSCollection", next());
        ARMethod add = new ARMethod(collection, "add", next());
        flow(collection, add);
        flow(add);
        List<AbstractRepresentationNode> nodes = new ArrayList<>(List.of(collection));
        List<ARInvocation> adds = new ArrayList<>();
        // Two separate WSCollection() calls, each followed by an add call on its own result.
        for (String name : List.of("a", "b")) {
            MethodInvocation made = call(main, "WSCollection()", collection);
            MemberExpression member = new MemberExpression(main, next(), "add");
            connect(made, member);
            MethodInvocation addCall = call(main, name + ".add()", member);
            connect(made, addCall);
            nodes.addAll(List.of(made, member, addCall));
            adds.add(addCall);
        }
        flow(main, nodes.toArray(new AbstractRepresentationNode[0]));

        Map<ARInvocation, Set<ARType>> receivers = new HashMap<>();
        AnalysisContext context = new AnalysisContext();
        context.checker = (state, file, node) -> {
            // Records what reaches port 1 of each add call, which is the WSCollection() result
            // connected after the member. All other nodes are judged by file.isFile() alone.
            if (adds.contains(node)) receivers.computeIfAbsent(node, n -> new HashSet<>()).addAll(node.getInDataPorts().get(1).getConnection().getData());
            return file.isFile();
        };
        List<String> sites = analyze(main, context);

        assertTrue(sites.containsAll(Set.of("main.js: a.add() -> WSCollection.add", "main.js: b.add() -> WSCollection.add")), sites.toString());
        ARType first = receivers.get(adds.get(0)).iterator().next();
        ARType second = receivers.get(adds.get(1)).iterator().next();
        // Each receiver set holds a single TypeWithId wrapping the WSCollection class. The two ids
        // differ, so the two creations stay apart.
        assertEquals(1, receivers.get(adds.get(0)).size());
        assertSame(collection, ((TypeWithId) first).getType());
        assertSame(collection, ((TypeWithId) second).getType());
        assertNotEquals(first, second);
    }
}
