/*
 * Runs a worklist-driven, context-sensitive data-flow analysis over a graph of
 * abstract-representation nodes. Each worklist item pairs a node id with the source state its flow
 * was entered under, and each poll applies that node's transformer to the state stored for the
 * pair. Ordinary nodes pass transformed copies, joined with what the successors already hold, on
 * to their successors. Invocation nodes resolve call or import targets, bind arguments and then
 * either enter the callee or reuse a stored summary. A stub node that reaches a fixed point or
 * times out sends its state back through processExitWithFlag to the matching return sites. The
 * StateStore, the Worklist and the TimeoutTracker are shared by every path, so setTracker must be
 * called before analyze reaches a stub or a call.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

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
import org.lorlerix.analysis.ar.nodes.DataFlowConnection;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.ImportAll;
import org.lorlerix.analysis.ar.nodes.InDataPort;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.OutDataPort;
import org.lorlerix.analysis.ar.nodes.Position;
import org.lorlerix.analysis.ar.nodes.StubNode;
import org.lorlerix.analysis.ar.nodes.TypeWithId;
import org.lorlerix.analysis.ar.nodes.VariableName;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public class DataFlowAnalyzer implements Analyzer {
    /**
     * Debug sink; the no-argument constructor installs a consumer that ignores every message.
     */
    private final Consumer<String> log;
    /**
     * Import nodes whose exit has already been forced into the store once; later exits through the
     * same import go through the normal change checks in propagateExit.
     */
    private Set<Import> importedNodes = new HashSet<>();
    /**
     * Rebuilt on every analyze call, but backed by the shared stateStore, which is not reset
     * between calls.
     */
    private Worklist worklist;
    private AnalysisContext context;
    private StateStore stateStore = new StateStore();
    /**
     * Holds per-flow start times and the timeout limit; read in propagateToSuccessors and written
     * in invokeTargets and processExitWithFlag.
     */
    private TimeoutTracker timeoutTracker;


    public DataFlowAnalyzer() {
        // Delegates with a logger that discards messages.
        this(debugMessage -> {

        });
        // Replaces the store made by the field initializer with another empty one.
        stateStore = new StateStore();
    }

    /**
     * @param log A callback for logging debug messages.
     */
    public DataFlowAnalyzer(Consumer<String> log) {
        this.log = log;
    }

    // Sets the given data on all outgoing connections; returns whether any connection changed.
    private static boolean propagateData(ArrayList<OutDataPort> dataPorts, Set<ARType> data) {

        boolean propagated = false;

        for (OutDataPort port : dataPorts) {
            for (DataFlowConnection connection : port.getConnections()) {

                // Connections that already hold an equal set are skipped, so the result only
                // reports real changes, as decided by setData's own return value.
                if (!connection.getData().equals(data)) {

                    // The OR keeps any earlier change, so with three connections where only the
                    // second changes the result is still true.
                    propagated |= connection.setData(data);
                }
            }
        }

        return propagated;
    }


    /**
     * Unwraps BoundedMethod layers down to the invoked method. It then records n as a caller on
     * that method's entry and records n with that target as a call site in n's parent flow. A
     * LazyARFile that is not ready ends the loop without registering anything; resolveTargets
     * gives such files this method as a callback for later. For example,
     * BoundedMethod(BoundedMethod(m)) unwraps twice and registers m.
     */
    private static void registerCallSite(ARInvocation n, ARType target) {

        while (target instanceof LazyARFile == false || ((LazyARFile) target).ready()) {

            if (!(target instanceof BoundedMethod)) {
                target.getEntry().addCaller(n);
                n.getParent().addCallSite(n, target);
                break;
            }

            target = ((BoundedMethod) target).getInvoked();
        }

    }

    /**
     * Argument ports are the last argCount in-ports, after the callee port (index 0) and any
     * receiver port. For example, 4 in-ports with 2 arguments gives subList(2, 4). Each port's
     * connection data becomes one set, in argument order. Invocations that are not method calls
     * have no arguments.
     */
    private static List<Set<ARType>> getArgumentTypes(ARInvocation n) {

        List<InDataPort> indata = new ArrayList<>(n.getInDataPorts());

        if (n instanceof MethodInvocation) {
            int argCount = ((MethodInvocation) n).getArguments().size();
            int size = indata.size();
            List<InDataPort> argPorts = indata.subList(size - argCount, size);
            return argPorts.stream().map(dp -> dp.getConnection().getData()).collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    @Override
    public final ResultMap analyze(Set<ARTypeEntry> entryPoints, AnalysisContext context) {

        this.context = context;
        worklist = new Worklist(stateStore);

        AnalysisState initialState = context.initialState();

        entryPoints.forEach(entry -> {
            // For a root, the source half of the pair is the initial state itself, and the same
            // state is recorded as the state at the root.
            StatePair<Integer, AnalysisState> rootPair = new StatePair<>(entry.getType().getAnalysisRoot().getId(), initialState);
            worklist.add(rootPair);
            recordState(initialState, rootPair);
        });
        // Flows whose nodes already have transformers; transformers are attached lazily, the first
        // time any node of a flow is polled.
        Set<ARType> initializedFlows = new HashSet<>();

        while (!(worklist.queue.isEmpty())) {

            StatePair<Integer, AnalysisState> current = worklist.queue.poll();
            ARType root = getNode(current.first).getParent();


            if (!initializedFlows.contains(root)) {

                // Class roots are marked as initialized without walking their nodes.
                if (!(root instanceof ARClass)) {
                    initTransformers(root.getEntry());
                }

                initializedFlows.add(root);
            }

            AnalysisState source = current.second;
            // State stored by recordState for this node and source; each enqueued pair is recorded
            // either just before or just after it is added.
            AnalysisState prevState = stateStore.getState(current);

            assert prevState != null;

            AbstractRepresentationNode n = getNode(current.first);

            Transformer transformer = n.getTransformer();

            // Snapshot of the out-connection data before the transformer runs.
            List<Set<ARType>> predOutData = getOutTypes(n);

            assert transformer != null;

            // Queue length before transforming, used to detect whether the transformer enqueued
            // work.
            int size = worklist.queue.size();

            // Transform the state.
            AnalysisState transformed = transformer.transform(prevState);

            // If transforming an invocation added pairs to the worklist, target resolution for
            // this pair is skipped in this round.
            if (n instanceof ARInvocation && worklist.queue.size() > size) {
                continue;
            }

            if (n instanceof ARInvocation) {

                    // Target resolution and binding work on a clone, cast to the type-analysis
                    // state that binding needs.
                    TypeAnalysisState invocationState = (TypeAnalysisState) transformed.clone();

                    Set<ARType> targets;

                    try {

                        // resolveTargets throws UnsupportedOperationException for invocations
                        // other than method calls and imports. Any exception is logged and treated
                        // as an empty target set, which invokeTargets turns into plain forwarding
                        // to the successors.
                        targets = resolveTargets((ARInvocation) n, invocationState, current, source);

                    } catch (Exception e) {

                        String m = "missing target in invokePossibleTargets " + e.getMessage() + "  ,Invocation:"
                                + ((ARInvocation) n).toCode();
 
                        log.accept(m);

                        targets = new HashSet<>();
                    }


                invokeTargets(invocationState, (ARInvocation) n, source, current, targets);

            } else {

                List<Set<ARType>> outTypes = getOutTypes(n);

                boolean outChanged = !(predOutData.equals(outTypes));

                // Successors keep the same source state, so the caller context stays attached to
                // the whole flow.
                propagateToSuccessors(source, n, transformed, n.getSuccessors());

            }

        }

        ResultMap result = new ResultMap(context);

        // The store entries are the summaries written by storeState, keyed by an entry node and
        // the state that flow was entered with.
        stateStore.entries().forEach(pair -> {

            AnalysisState state = stateStore.stateOf(pair);

            // Every summary key is an ARTypeEntry, so its type is the key of the result.
            ARType type = ((ARTypeEntry) pair.first).getType();

            if (state != null) {

                    // A type entered under several source states ends with the join of all its
                    // summaries; its first summary is joined with the initial state.
                    state.join( !result.states.containsKey(type) ? result.context.initialState() : result.states.get(type));
                    result.states.put(type, state);


            }

        });

        return result;
    }

    @Override
    public final void setTracker(TimeoutTracker tracker) {
        this.timeoutTracker = tracker;
    }

    /**
     * Worklist pairs carry ids; this resolves them through the global id-to-node registry.
     */
    private static AbstractRepresentationNode getNode(Integer node) {
        return (AbstractRepresentationNode) AnalysisNode.idToNode.get(node);
    }

    /**
     * Flattens every connection of every out-port, in port order, so a port with two connections
     * adds two sets.
     */
    private static List<Set<ARType>> getOutTypes(AnalysisNode node) {
        AbstractRepresentationNode n = (AbstractRepresentationNode) node;

        return n.getOutDataPorts().stream()
                .flatMap(dp -> dp.getConnections().stream())
                .map(DataFlowConnection::getData)
                .collect(Collectors.toList());

    }

    /**
     * Union of the predecessors of all given nodes; processExitWithFlag uses it to turn exit
     * targets into return sites.
     */
    private static Set<AbstractRepresentationNode> getPredecessors(Set<AbstractRepresentationNode> nodes) {
        return nodes.stream()
                .flatMap(n -> n.getPredecessors().stream())
                .map(n -> (AbstractRepresentationNode) n)
                .collect(Collectors.toSet());
    }

    /**
     * Interns both states to integer ids, maps the node and source id to the stored state's id,
     * and adds the pair to the node's set, so statesOf can list every source a node was reached
     * under. For example, storing T at node 7 under source S, with S at index 0 and T at index 3,
     * maps (7, 0) to 3. successorIndex is read back by hasMatchingState.
     */
    private void recordState(AnalysisState prevState, StatePair<Integer, AnalysisState> in) {
        StateStore store = this.stateStore;

        int sourceIndex = store.stateIndex.indexOrAdd(in.second);
        int targetIndex = store.stateIndex.indexOrAdd(prevState);
        store.stateByKey.put(new StatePair<>(in.first, sourceIndex), targetIndex);
        // The set is created before get, so the first pair for a node has somewhere to go.
        store.pairsByNode.putIfAbsent(in.first, new HashSet<>());
        store.pairsByNode.get(in.first).add(in);
        store.successorIndex.put(new StatePair<>(in.first, sourceIndex), targetIndex);
    }

    /**
     * The root gets its transformer first and starts as visited, so a back edge to it neither
     * resets it nor queues it again.
     */
    private void initTransformers(ARTypeEntry type) {

        AnalysisNode entry = type.getType().getAnalysisRoot();
        entry.setTransformer(context.transformerFor(entry));

        // Visits every node reachable from the root once, so each branch of the flow gets a
        // transformer.
        LinkedList<AnalysisNode> pending = new LinkedList<>(entry.getSuccessors());
        Set<AnalysisNode> visited = new HashSet<>(Collections.singleton(entry));
        while (!pending.isEmpty()) {
            AnalysisNode n = pending.poll();
            if (visited.add(n)) {
                n.setTransformer(context.transformerFor(n));
                pending.addAll(n.getSuccessors());
            }
        }

    }

    /**
     * Targets callable through one callee value: a method targets itself, and a class targets its
     * constructor bound to that class. Whatever context.targetsOf returns is added too. For
     * example, class C gives BoundedMethod(constructor of C, C) plus targetsOf(C).
     */
    private Set<ARType> collectTargets(ARType pre) {

        Set<ARType> targets = new HashSet<>();

        if(pre instanceof ARMethod){
            targets.add(pre);
        }

        if (pre instanceof ARClass) {
            targets.add(new BoundedMethod(((ARClass) pre).getConstructor(), pre));
        }

        targets.addAll(context.targetsOf(pre));

        return targets;
    }

    /**
     * Sends a clone of the transformed state to each successor under the unchanged source state. A
     * stub node can instead end its flow, either when the joined state equals what the successor
     * already holds (a fixed point) or when the flow has run past the timeout.
     */
    private void propagateToSuccessors(AnalysisState source, AbstractRepresentationNode node, AnalysisState transformed, Collection<AnalysisNode> successors) {

        for (AnalysisNode o : successors) {

            AnalysisState t = transformed.clone();

                boolean exitFlow = false;


                StatePair<Integer, AnalysisState> successor = new StatePair<>(o.getId(), source);

                // Joining with the existing state (or the initial state when there is none) makes
                // a stored state only grow between visits.
                t.join(stateStore.stateOrDefault(successor, context.initialState()));

                if (node instanceof StubNode) {
                    if (stateStore.hasState(successor) && stateStore.getState(successor).equals(t)) {
                        exitFlow = true;
                    }
                }

                if (node instanceof StubNode && !exitFlow) {
                    // Start times are keyed by the unbound invoked method in invokeTargets; a flow
                    // with no start time never times out. For example, with a 1000 ms limit, a
                    // flow started 1500 ms ago exits.
                    Long startTime = timeoutTracker.startTimes.get(node.getParent());
                    exitFlow = startTime != null
                            && Instant.now().toEpochMilli() - startTime.longValue() > timeoutTracker.timeoutMillis;
                }

                if (exitFlow) {
                    // File-level flows exit with priority, and forceNonMatch makes the callers'
                    // successors get recorded and enqueued even when their states look unchanged.
                    processExitWithFlag(node.getParent() instanceof ARFile, source, t, node.getParent(), true);
                    // Cleared only after the exit has pushed values to the callers' out-ports, and
                    // the exiting pair is not enqueued again.
                    node.getParent().clearOutData();
                    continue;
                }

                recordState(t, successor);

                worklist.add(successor);

        }

    }


    /**
     * Process a flow exit. The analysis state should be the state at the call site.
     *
     * @param prevState The state at the call site (before applying ARInvocation).
     * @param transformed Transformed state at the invocation site.
     * @param subject The flow that is exited.
     */
    private void processExit(boolean prioritize, AnalysisState prevState, AnalysisState transformed, ARType subject) {
        // A normal exit leaves forceNonMatch false, so return-site successors are only requeued
        // when something changed.
        processExitWithFlag(prioritize, prevState, transformed, subject, false);
    }



    /**
     * Builds a summary of subject: constructor extras are applied, and the state is scoped to
     * subject. The return sites, found as the predecessors of the exit node's targets, are then
     * visited with every source they were reached under. Propagations are collected first and run
     * afterwards, and the summary is finally stored under subject's entry and prevState.
     */
    private void processExitWithFlag(boolean prioritize, AnalysisState prevState, AnalysisState transformed, ARType subject, boolean forceNonMatch) {

        // If subject is the constructor, extend the origin state by the extra mappings.
        initConstructor(transformed, subject.getEntry());

        // Drops parameter and local mappings that no descendant shares, so the summary only holds
        // what escapes subject.
        TypeAnalysisState resultState = scopeState((TypeAnalysisState) transformed, subject);


        ARTypeExit exitNode = subject.getExit();

        Set<AbstractRepresentationNode> returnSites = getPredecessors(exitNode.getTargets());


        // The callbacks run only after all sites have been examined; since they sit in a HashSet,
        // their order is not fixed.
        Set<Consumer<Void>> successorExtensionMethods = new HashSet<>();
        // File paths already given an import propagation in this exit; with prioritize, later
        // successors in the same file are skipped.
        Set<String> files = new HashSet<>();

        for (AbstractRepresentationNode siteNode : returnSites) {

            // A site that has never been reached has no pairs and gets nothing.
            Set<StatePair<Integer, AnalysisState>> pairs = this.stateStore.statesOf(siteNode.getId());

            if (pairs == null) {
                continue;
            }


            for (StatePair<Integer, AnalysisState> callSite : pairs) {

                if (siteNode instanceof Import) {

                    for (AnalysisNode succ : siteNode.getSuccessors()) {

                        ARFile file = ((AbstractRepresentationNode) succ).getParent().getARFile();

                        if (prioritize && files.contains(file.getFilepath())) {
                            continue;
                        }

                        successorExtensionMethods.add(unused -> {


                            boolean record = true;

                            if (siteNode instanceof Import) {
                                // Checked when the callback runs, so only the first callback for a
                                // given import forces recording.
                                if (importedNodes.contains(siteNode)) {
                                    record = false;
                                } else {
                                    importedNodes.add((Import) siteNode);
                                }
                            }

                            // Argument order: this exit's forceNonMatch goes in as propagateExit's
                            // prioritize, and record goes in as its forceNonMatch.
                            propagateExit(forceNonMatch, resultState, exitNode, siteNode, callSite, (AbstractRepresentationNode) succ, prevState, record);
                        });

                        files.add(file.getFilepath());

                    }

                }

                // Only a call site whose stored state, bound to subject, equals prevState receives
                // the result; the cast means return sites are taken to be invocations.
                if (hasMatchingState(prevState, subject, (ARInvocation) siteNode, callSite)){

                    // The caller's flow is registered with the timeout tracker as it resumes.
                    timeoutTracker.track(siteNode.getParent());

                    Collection<AnalysisNode> successors = siteNode.getSuccessors();
                    successorExtensionMethods.add(unused -> {
                        // Ordinary returns are neither prioritized nor forced.
                        successors.forEach(ns -> propagateExit(false, resultState, exitNode, siteNode, callSite, (AbstractRepresentationNode) ns, prevState, false));
                    });

                }
            }
        }

        successorExtensionMethods.forEach(c -> c.accept(null));

        // Uses the same key that invokeTargets looks up to reuse a summary: the entry and the
        // state the flow was entered with.
        storeState(prevState, resultState, subject.getEntry());
    }

    /**
     * Finds the states stored at the call site under its source and binds each of them to subject
     * again. If any result equals prevState, this call site is the one that entered subject with
     * prevState. For example, if stored state S1, bound to f, gives exactly f's entry state, the
     * site matches.
     */
    private boolean hasMatchingState(AnalysisState prevState, ARType subject, ARInvocation siteNode, StatePair<Integer, AnalysisState> callSite) {

        if (stateStore.hasState(callSite)) {

            StateStore store = this.stateStore;
            // Null when the source state was never interned, in which case no stored ids are
            // looked up.
            Integer idx = store.stateIndex.indexOf(callSite.second);
            Collection<Integer> ids = idx != null ? store.successorIndex.get(new StatePair<>(callSite.first, idx)) : null;

            Collection<AnalysisState> statesBySuccessorState = null;

            if (ids != null) {
                statesBySuccessorState = new LinkedList<>();

                for (Integer stateId : ids) {
                    statesBySuccessorState.add(store.stateIndex.stateAt(stateId));
                }
            }

            for (AnalysisState aa : statesBySuccessorState) {
                AnalysisState aas = aa.clone();
                AnalysisState mapped = bindArguments((TypeAnalysisState) aas, siteNode, subject);

                if (mapped.equals(prevState)) {
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * Copies the summary, moves the callee's out-data values onto the site's out-ports and removes
     * the callee's mappings for them. It then records and enqueues the successor under the call
     * site's source unless nothing changed.
     */
    private void propagateExit(boolean prioritize, AnalysisState resultState, ARTypeExit exitNode, AbstractRepresentationNode siteNode, StatePair<Integer, AnalysisState> callSite, AbstractRepresentationNode successor, AnalysisState prevState, boolean forceNonMatch) {


        AnalysisState finalState = resultState.clone();


        // Keying by the call site's source returns the caller to the context it was in before the
        // call.
        StatePair<Integer, AnalysisState> successorPair = new StatePair<>(successor.getId(), callSite.second);

        // Map the data flow back to the variables in the caller.
        TypeAnalysisState typeState = (TypeAnalysisState) finalState;

        boolean dataflow = false;

        List<VariableName> outData = exitNode.getType().getOutData();
        ArrayList<OutDataPort> outDataPorts = siteNode.getOutDataPorts();

        for (int i = 0; i < outData.size(); i++) {

            VariableName name = outData.get(i);

            // Copied into a mutable set because the WSCollection step below replaces elements.
            Set<ARType> values = Sets.newHashSet(typeState.resolveMapping(exitNode.getType(), name.getName()));

            // Unless the exiting type is the site's own flow, the callee's mappings for the name
            // are dropped from the caller state.
            if (!exitNode.getType().equals(siteNode.getParent())) {
                typeState.removeMappings(exitNode.getType(), name.getName(), values);
            }

            Position position = siteNode.getPosition();

            // Give a ready WSCollection type an identity bound to the call site.
            values.stream().filter(type -> {
                // Only a ready, named WSCollection that is not already a TypeWithId qualifies.
                if (type instanceof LazyARFile && !((LazyARFile) type).ready() || type.getName() == null
                        || !type.getName().equals("WSCollection") || type instanceof TypeWithId) {
                    return false;
                }
                return true;
            }).findFirst().ifPresent(type -> {
                values.remove(type);
                // Only the first match is wrapped, with an id from the call position's hash, so
                // one collection returned at two positions gets two identities.
                values.add(new TypeWithId(type, position.hashCode()));
            });

            dataflow |= propagateData(outDataPorts, values);
        }

        // Ignore unchanged flows, unless values flow out of the flow.
        boolean unchanged = prevState.equals(callSite.second)
                && finalState.equals(this.stateStore.getState(successorPair))
                && !dataflow
                && (finalState.equals(this.stateStore.getState(successorPair)) || !siteNode.getOutDataPorts().isEmpty());

        // Imports are only continued if the recorded state is not already higher in the lattice.
        boolean recorded = siteNode instanceof Import
                && this.stateStore.stateOrDefault(successorPair, context.initialState()).isHigherInLatticeThan(finalState);

        // Records and enqueues when forced, or when the context, the successor state or the
        // out-data changed and, for an import, the stored state is not already higher. For
        // example, with the same source, an equal successor state and no data change, nothing is
        // queued.
        if (forceNonMatch || !unchanged && !recorded) {
            recordState(finalState, successorPair);

            // Prioritized exits go to the front of the worklist, ahead of work already pending.
            if (prioritize) {
                worklist.addFirst(successorPair);
                return;
            }

            worklist.add(successorPair);
        }

    }

    /**
     * Constructs a state to be used an input to flow summaries.
     *
     * @param state Original state.
     * @param type The type that will have a flow summary.
     *
     * @return A state that only has mappings in scope of type and its descendants.
     */
    private TypeAnalysisState scopeState(TypeAnalysisState state, ARType type) {
        // The caller's state is cloned first; parameters are pruned first, then the other scope
        // names.
        TypeAnalysisState pruned = state.clone();
        pruneParameters(type, pruned);
        pruneScope(type, pruned);
        return pruned;
    }

    /**
     * Only methods have parameters to prune. A parameter mapping is kept when a descendant uses
     * the same name and resolves it to m.
     */
    private static void pruneParameters(ARType type, TypeAnalysisState state) {
        if (type instanceof ARMethod) {
            ARMethod m = (ARMethod) type;
            for (String param : m.getParameters()) {

                if (!isNameSharedWithDescendants(m, param)) {
                    // Remove mapping for parameter.
                    state.removeMappings(m, param, state.resolveMapping(m, param));
                }

            }
        }
    }

    /**
     * Null types and files keep every mapping. Otherwise each scope name that is neither out-data
     * nor shared with descendants loses its mappings; for example, a local x that is not returned
     * and not used by a nested function is removed.
     */
    private void pruneScope(ARType type, TypeAnalysisState state) {

        if (type == null)
            return;

        if (type instanceof ARFile)
            return;


        Set<String> scope = type.getScope();


        scope.stream().filter(name ->
                !type.getOutData().contains(new VariableName(name))).filter(s ->
                !isNameSharedWithDescendants(type, s))
                .forEach(name -> state.removeMappings(type, name, state.resolveMapping(type, name)));
    }

    /**
     * Check whether name of a variable is shared\reused in one of the descendants.
     * @param type The flow to check against.
     * @param name The variable.
     * @return Returns true if name is shared among descendants.
     */
    private static boolean isNameSharedWithDescendants(ARType type, String name) {

        // Only ARType descendants count, and the name must resolve to type itself, so a nested
        // type that declares its own x does not count.
        for (ARType t : type.getDescendants().stream()
                .filter(d -> d instanceof ARType)
                .map(d -> (ARType) d)
                .collect(Collectors.toList())) {

            for (String nested : t.getNamesUsedInType()) {

                if (name.equals(nested)) {

                    ARType owner = TypeResolver.resolveOwner(t, nested);

                    if (type.equals(owner)) {
                        return true;
                    }
                }

            }

        }

        return false;
    }

    /**
     * Keyed by the entry and the state the flow was entered with, which is what result building
     * and summary reuse look up.
     */
    private void storeState(AnalysisState prevState, AnalysisState value, ARTypeEntry key) {

        this.stateStore.putState(new StatePair<>(key, prevState), value);

    }

    /**
     * Changes prevState in place, and only for constructor methods.
     */
    private void initConstructor(AnalysisState prevState, ARTypeEntry entry) {
        if (entry.getType() instanceof ARMethod && ((ARMethod) entry.getType()).isConstructor()) {
            context.applyConstructor(prevState, (ARMethod) entry.getType());
        }
    }

    /**
     * Applies flow functions and stores the data.
     */
    private void invokeTargets(TypeAnalysisState prev,
                               ARInvocation n, AnalysisState sourceState, StatePair<Integer, AnalysisState> current, Set<ARType> targets) {
        // With no resolved targets, the state goes unchanged to every successor, so the flow
        // continues past calls that cannot be resolved.
        if (targets.isEmpty()) {
            propagateSuccessors(prev, n, sourceState);
            return;
        }

        targets.forEach(method -> {

            boolean applyFlow = true;

            boolean checkResult = false;


            try {
                // The cast and the check are inside the try, so any Throwable leaves checkResult
                // false.
                checkResult = ((ImportChecker) context).checker.check(
                        prev,
                        new File(method.getFilepath()),
                        n);

                // A lazy file that is not ready always counts as a failed check.
                if (method instanceof LazyARFile) {
                    if (((LazyARFile) method).ready() == false) {

                        checkResult = false;
                    }
                }

            } catch (Throwable e) {

            }

            // The flow is skipped only for an Import whose target is a lazy file that is not ready
            // and whose check failed; a method call or a ready file always applies it.
            applyFlow = applyFlow &&
                    ((
                            (n instanceof Import &&
                                    method instanceof LazyARFile &&
                                    ((LazyARFile) method).ready() == false)
                                    && !checkResult) == false);

            if (applyFlow == false) {

                // In that case the unready file itself becomes the import's out value, and
                // successors receive prev under the same source.
                propagateData(n.getOutDataPorts(),
                        Collections.singleton(method));

                // Propagate the data flow to successors.
                for (AnalysisNode succ : n.getSuccessors()) {

                    StatePair<Integer, AnalysisState> p = new StatePair<>(succ.getId(), sourceState);

                    // A state is only re-recorded when it differs, but the successor is enqueued
                    // either way.
                    if (!stateStore.hasState(p)
                            ||
                            !stateStore.getState(p).equals(prev)) {

                        recordState(prev, p);
                    }

                    worklist.add(p);

                }

                return;

            }


            TypeAnalysisState copy = prev.clone();

                // Bound state; it is also the key for an existing summary of this call.
                TypeAnalysisState mapped = bindArguments(copy, n, method);

                registerCallSite(n, method);

                StatePair<ARTypeEntry, AnalysisState> methodInitial = new StatePair<>(method.getEntry(), mapped);

                StatePair<ARTypeEntry, AnalysisState> importInitial = new StatePair<>(method.getEntry(), context.initialState());

                // Imports look up a summary entered with the initial state; calls look up one
                // entered with this exact bound state.
                if (n instanceof Import ? stateStore.isRecorded(importInitial) : stateStore.isRecorded(methodInitial)) {

                        TypeAnalysisState resultState;

                        if (n instanceof Import) {


                                resultState = (TypeAnalysisState) stateStore.stateOf(importInitial);
                                // An import's stored summary is extended with the bound state
                                // before it is sent back.
                                resultState.join(methodInitial.second);


                        } else {
                            resultState = (TypeAnalysisState) stateStore.stateOf(methodInitial);
                        }

                        TypeAnalysisState finalizedResult = resultState.clone();

                        for (AnalysisNode succ : n.getSuccessors()) {
                            StatePair<Integer, AnalysisState> callSite = new StatePair<>(n.getId(), sourceState);
                            // forceNonMatch is true here, so a reused summary is always recorded
                            // and enqueued for each successor.
                            propagateExit(false, finalizedResult, method.getExit(),
                                    n, callSite, (AbstractRepresentationNode) succ, sourceState, true);
                        }


                    return;
                } else {

                    // Lazy files get no timer; a bound method is timed under its invoked method,
                    // and putIfAbsent keeps the first start time.
                    if (!(method instanceof LazyARFile)) {

                        ARType methodDecl = method;

                        if (method instanceof BoundedMethod) {
                            methodDecl = ((BoundedMethod) method).getInvoked();
                        }

                        TimeoutTracker tracker = this.timeoutTracker;

                        tracker.startTimes.putIfAbsent(methodDecl, Instant.now().toEpochMilli());

                    }

                    TypeAnalysisState state = bindArguments(copy, n, method);

                    // The callee root is keyed by the bound state as its source, which the stub
                    // exit later passes to processExitWithFlag as prevState.
                    StatePair<Integer, AnalysisState> calleePair = new StatePair<>(method.getAnalysisRoot().getId(),
                            state);

                    File importedFile = new File(method.getARFile().getFilepath());

                    // When the import check rejects the target, the callee is not entered and the
                    // successors continue from the state before the call.
                    boolean check = context.checkImport(state, importedFile, n);


                    if (check) {

                            // A root already analyzed under this exact state is not run again; its
                            // summary is sent back through processExit.
                            if (stateStore.hasState(calleePair) && stateStore.getState(calleePair).equals(state)) {
                                // We can reuse the data flow through the import.
                                // Clear the data of all outgoing connections.
                                n.getOutDataPorts().forEach(dp ->
                                        dp.getConnections().forEach(dc ->
                                            dc.clearData()
                                        ));

                                // Imports exit with priority. current.second is the call-site state
                                // used to match return sites.
                                processExit(n instanceof Import, current.second,
                                        state, method);

                            } else {
                                recordState(state, calleePair);

                                // New callee flows go to the front of the worklist, so the callee
                                // is explored before the caller continues.
                                worklist.addFirst(calleePair);
                            }


                        return;
                    }

                    AnalysisState source = current.second;

                    // copy stays unbound, because bindArguments clones, so successors receive the
                    // state from before the call.
                    Consumer<AnalysisNode> propagate = successor -> {
                        StatePair<Integer, AnalysisState> callSite = new StatePair<>(successor.getId(), source);
                        worklist.add(callSite);
                        recordState(copy, callSite);
                    };

                    n.getSuccessors().forEach(propagate);

                }

        });

    }

    /**
     * Records prev for each successor under sourceState and enqueues it, whether or not a state
     * was already there.
     */
    private void propagateSuccessors(TypeAnalysisState prev,
                                     AbstractRepresentationNode n, AnalysisState sourceState) {


        n.getSuccessors().forEach(s -> {
            StatePair<Integer, AnalysisState> successor = new StatePair<>(s.getId(), sourceState);
            recordState(prev, successor);
            worklist.add(successor);
        });
    }

    /**
     * Resolve the possible targets of an ARInvocation: the methods of the invoked values, or the imported file.
     *
     * @return ARTypes set with resolved targets; throws UnsupportedOperationException for other invocations.
     */
    private Set<ARType> resolveTargets(ARInvocation n, AnalysisState invocationState, StatePair<Integer, AnalysisState> current, AnalysisState source) {

        // For calls, in-port 0 carries the callee values; each one is expanded by collectTargets,
        // and the sets are combined with Guava union views.
        if (n instanceof MethodInvocation) {
            return ((MethodInvocation) n)
                    .getInDataPorts()
                    .get(0)
                    .getConnection()
                    .getData()
                    .stream()
                    .map(DataFlowAnalyzer.this::collectTargets)
                    .reduce(Sets.newHashSet(), (a, b) -> Sets.union(a, b));
        } else if (n instanceof Import) {

                    String importedFilepath;
                    try {
                        importedFilepath = ((Import) n).getImportedFilepath();
                        // A missing or empty path, or a file that does not exist, yields no
                        // targets.
                        if (Strings.isNullOrEmpty(importedFilepath) || !Files.exists(Paths.get(importedFilepath))) {
                            return Collections.emptySet();
                        }
                        ARType retVal;
                        // Wildcard imports load their file at once; other imports get a LazyARFile
                        // with callbacks.
                        if (n instanceof ImportAll) {
                            retVal = this.context.loadFile(((ImportAll) n).getImportedFilepath());
                        } else {
                                retVal = new LazyARFile(
                                        Paths.get(importedFilepath),
                                        context,
                                        subject -> {
                                            if (((ImportGuard) this.context).checker.check((TypeAnalysisState) invocationState, new File(importedFilepath), n)) {
                                                // When the file is ready and the guard passes,
                                                // targets are applied again, starting from the
                                                // initial state with the captured source and current
                                                // pair.
                                                invokeTargets((TypeAnalysisState) this.context.initialState(), n, source, current, Sets.newHashSet(subject));
                                            }
                                        },
                                        subject -> registerCallSite(n, subject),
                                        ()-> {
                                            boolean check = true;
                                            try {
                                                check = ((ImportGuard)this.context).checker.check((TypeAnalysisState)invocationState, new File(importedFilepath), n);
                                            } catch (AbstractMethodError ex) {

                                            }
                                            // Stays true when the guard throws
                                            // AbstractMethodError.
                                            return check;
                                        },
                                        (Import) n
                                        );
                        }

                        return Collections.singleton(retVal);
                    } catch (ImportParseException e) {

                        // Unparseable imports are logged and resolve to nothing; file access
                        // failures resolve to nothing without a log message.
                        log.accept("Can't parse import node " + n.toCode());

                        return Collections.emptySet();
                    } catch (FileAccessException e) {

                        return Collections.emptySet();
                    }
        } else {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Binds the given arguments to the given method.
     *
     * @param transformed Transformed state of the analysis.
     * @param invocation Invocation to be processed.
     * @param method The method call site.
     *
     * @return The state transformed by the bounding the arguments to the method signature.
     */
    private TypeAnalysisState bindArguments(TypeAnalysisState transformed, ARInvocation invocation, ARType method) {
        // Always returns a clone; imports come back unchanged. For calls, the receiver values are
        // prepended to the argument sets, and each mapping from context.mappingsFor is added. For
        // example, obj.f(a) with receiver {C} and argument {A} passes [{C}, {A}].
        TypeAnalysisState state = transformed.clone();
        if (invocation instanceof MethodInvocation) {

            List<Set<ARType>> args = getArgumentTypes(invocation);

            /***
             * Add mapping for the instance method types(e.g. fields).
             */
            Set<ARType> instanceObject = resolveReceivers((MethodInvocation) invocation, (ARMethod) method);

            // With no receiver, the argument list is not shifted.
            if (instanceObject != null) {
                args.add(0, instanceObject);
            }

            /**
             * Add mapping for the parameters and instance.
             */
            context.mappingsFor((ARMethod) method, (MethodInvocation) invocation, args).forEach(e -> {

                    state.addMapping(e.owner, e.variable, e.values);


            });
        }

        return state;
    }

    /**
     * Search for call site of a given invocation, which represents the bound
     * with ARType origin.
     *
     * @param invocation The invocation.
     * @param method The method
     */
    private Set<ARType> resolveReceivers(MethodInvocation invocation, ARMethod method) {

        // A constructor's receiver is the class that owns it.
        if (method.isConstructor()) {
            return Collections.singleton(method.getParent());
        }

        // An unbound instance method reached through a member expression takes its receiver from
        // in-port 1.
        if (method.isInstanceMethod() && invocation.getTarget() instanceof MemberExpression
                && !(method instanceof BoundedMethod)) {
            return invocation.getInDataPorts().get(1).getConnection().getData();
        }

        // Otherwise the callee values are searched for bound wrappers of the same method, and
        // their bound objects become the receivers; finding none yields null.
        Set<BoundedMethod> bounded = findBoundedMethods(invocation, unbound(method));

        if (!bounded.isEmpty()) {
            return bounded
                    .stream()
                    .map(BoundedMethod::getBounding)
                    .collect(Collectors.toSet());
        } else {
            return null;
        }

    }

    /**
     * Expands the callee values the same way resolveTargets does, then keeps only the
     * BoundedMethods whose invoked method equals origin.
     */
    private Set<BoundedMethod> findBoundedMethods(MethodInvocation invocation, ARMethod origin) {

        return invocation
                .getInDataPorts()
                .get(0)
                .getConnection()
                .getData()
                .stream()
                .map(DataFlowAnalyzer.this::collectTargets)
                .reduce(new HashSet<>(), (a, b) -> Sets.union(a, b))
                .stream()
                .filter(m -> m instanceof BoundedMethod)
                .map(o -> (BoundedMethod) o)
                .filter(m -> m.getInvoked().equals(origin))
                .collect(Collectors.toSet());
    }

    /**
     * Removes a single binding layer.
     */
    private static ARMethod unbound(ARMethod method) {
        if (method instanceof BoundedMethod) {
            return ((BoundedMethod) method).getInvoked();
        } else {
            return method;
        }
    }

}
