/*
 * Holds a type analysis's facts as a set multimap from a holder type and identifier to the ARTypes
 * they may refer to, with join, lattice ordering, equality and a cached hash over that multimap.
 * Clones are cheap: clone hands out a LazyStateClone that shares the multimap, and each mutator
 * calls activateClones before changing anything. The hash is cached and recomputed only after a
 * mutator has marked it dirty.
 */
package org.lorlerix.analysis.types.analysis;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;

import unnamed.LazyStateClone;
import unnamed.MappingKey;
import unnamed.TypeMapping;
import unnamed.TypeResolver;

public class TypeAnalysisState extends AnalysisState {

    /**
     * Guava's size() on this counts key-value pairs, not keys, and a key whose last value is
     * removed disappears.
     */
    protected SetMultimap<MappingKey, ARType> mappings;
    protected int mappingsHashCode;
    protected boolean hashCodeDirty = true;
    /**
     * Weak references let the garbage collector reclaim unused clones without this list keeping
     * them alive.
     */
    private List<WeakReference<LazyStateClone>> lazyClones = new LinkedList<>();

    protected TypeAnalysisState() {
        mappings = Multimaps.newSetMultimap(Maps.newHashMap(), Sets::newHashSet);
    }

    // Shares other's mappings: for a copy-on-write clone.
    protected TypeAnalysisState(TypeAnalysisState other) {
        mappings = other.mappings;
    }

    public static TypeAnalysisState empty() {
        return new TypeAnalysisState();
    }

    public Set<ARType> getMapping(ARType holder, String identifier) {
        // Returns a copy, so callers cannot change this state through the result.
        return Sets.newHashSet(mappings.get(createKey(holder, identifier)));
    }

    public Set<TypeMapping> getMappings(ARType holder) {
        Set<TypeMapping> result = new HashSet<>();
        // Scans every key, so the cost grows with the whole state, not just the holder's entries.
        for (Map.Entry<MappingKey, Collection<ARType>> entry : mappings.asMap().entrySet()) {
            if (entry.getKey().type.equals(holder)) {
                result.add(new TypeMapping(entry.getKey().name, Sets.newHashSet(entry.getValue())));
            }
        }
        return result;
    }

    public Set<ARType> resolveMapping(ARType holder, String identifier) {
        ARType resolved = TypeResolver.resolve(holder, identifier);
        if (resolved == null) {
            return Sets.newHashSet();
        }
        Set<ARType> mapping = getMapping(resolved, identifier);

        // With no entry for the resolved type, the lookup repeats from that type's parent; it ends
        // with an empty set once TypeResolver.resolve returns null.
        if(mapping.isEmpty())
            return resolveMapping(resolved.getParent(), identifier);
        return mapping;
    }

    public void addMapping(ARType holder, String identifier, Set<ARType> types) {
        activateClones();
        MappingKey key = createKey(holder, identifier);
        hashCodeDirty = true;

        mappings.putAll(key, types);
    }

    private MappingKey createKey(ARType holder, String identifier) {
        // Keys for a BoundedMethod use its invoked type, so the bound and unbound forms share
        // entries.
        if(holder instanceof BoundedMethod)
            holder = ((BoundedMethod) holder).getInvoked();
        return new MappingKey(holder, identifier);
    }

    @Override
    public void join(AnalysisState other) {
        activateClones();
        // A state of another class fails here with ClassCastException.
        TypeAnalysisState state = (TypeAnalysisState) other;
        hashCodeDirty = true;

        // Join is a set union: pairs already present are not duplicated.
        mappings.putAll(state.mappings);
    }

    @Override
    public TypeAnalysisState clone() {
        LazyStateClone lazyClone = new LazyStateClone(this);

        lazyClones.add(new WeakReference<>(lazyClone));
        return lazyClone;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Only the mappings are compared, matching hashCode, which is derived only from them.
        if (!(obj instanceof TypeAnalysisState)) return false;

        TypeAnalysisState that = (TypeAnalysisState) obj;

        return this.mappings.equals(that.mappings);
    }

    @Override
    public boolean isHigherInLatticeThan(AnalysisState other) {
        if (!(other instanceof TypeAnalysisState)) {
            return false;
        }

        TypeAnalysisState o = (TypeAnalysisState) other;

        // Fast exit: this can hold every pair of other only if it has at least as many. For
        // example, other holding {T, U} under one key (size 2) cannot fit under this holding {T}
        // (size 1).
        if (o.mappings.size() > mappings.size()) {
            return false;
        }

        for (Map.Entry<MappingKey, Collection<ARType>> entry : o.mappings.asMap().entrySet()) {
            if (!mappings.get(entry.getKey()).containsAll(entry.getValue())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        if (hashCodeDirty) {
            mappingsHashCode = mappings.hashCode();
            hashCodeDirty = false;
        }

        return mappingsHashCode;
    }

    public void removeMappings(ARType holder, String identifier, Set<ARType> types) {
        activateClones();
        MappingKey key = createKey(holder, identifier);
        hashCodeDirty = true;

        // The loop runs over a copy of types; removing a pair that is not present does nothing.
        for (ARType type : Sets.newHashSet(types)) {
            mappings.remove(key, type);
        }

    }

    // Lets pending lazy clones take their own copy before this state is modified.
    private void activateClones() {
        for (WeakReference<LazyStateClone> ref : lazyClones) {
            LazyStateClone lazyClone = ref.get();

            if (lazyClone != null) {
                lazyClone.activate();
            }
        }
        // A fresh list means every registered clone is activated at most once by this state.
        lazyClones = new LinkedList<>();
    }

    @Override
    public String toString() {
        return "TypeAnalysisState{" +
                "mappings=" + mappings +
                '}';
    }
}
