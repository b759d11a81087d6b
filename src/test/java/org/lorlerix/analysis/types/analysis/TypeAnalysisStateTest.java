/*
 * Tests TypeAnalysisState on classes A and B declared in one file. It checks that clones are
 * isolated in both directions, that resolveMapping walks scopes outward from a method to its file,
 * and that the lattice order compares mappings by containment.
 */
package org.lorlerix.analysis.types.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Position;

class TypeAnalysisStateTest {
    private final ARFile file = new ARFile("state.js");
    private final ARType a = new ARClass(file, "A", new Position(1, 1));
    private final ARType b = new ARClass(file, "B", new Position(2, 1));

    @Test
    void lazyClonesAndTheirSourceDoNotSeeEachOthersChanges() {
        TypeAnalysisState source = TypeAnalysisState.empty();
        source.addMapping(file, "A", Set.of(a));
        // cloneOfClone is taken before any change, so the source's later addMapping must stay
        // invisible at both clone levels.
        TypeAnalysisState clone = source.clone();
        TypeAnalysisState cloneOfClone = clone.clone();

        source.addMapping(file, "B", Set.of(b));
        assertEquals(Set.of(), clone.getMapping(file, "B"));
        assertEquals(Set.of(), cloneOfClone.getMapping(file, "B"));
        assertEquals(Set.of(a), clone.getMapping(file, "A"));

        // Changing the clone must leave both the source and the clone taken from it untouched.
        clone.removeMappings(file, "A", Set.of(a));
        assertEquals(Set.of(a), source.getMapping(file, "A"));
        assertEquals(Set.of(a), cloneOfClone.getMapping(file, "A"));
    }

    @Test
    void resolveMappingWalksUpTheParents() {
        ARMethod method = new ARMethod(file, "g", new Position(3, 1));
        method.getScope().add("x");
        file.getScope().add("x");
        TypeAnalysisState state = TypeAnalysisState.empty();
        state.addMapping(file, "x", Set.of(a));

        // x is declared in both scopes but mapped only on the file, so the method must see the
        // file's mapping. Once the method maps x to b, the method's mapping wins.
        assertEquals(Set.of(a), state.resolveMapping(method, "x"));
        assertEquals(Set.of(), state.resolveMapping(method, "unknown"));
        state.addMapping(method, "x", Set.of(b));
        assertEquals(Set.of(b), state.resolveMapping(method, "x"));
    }

    @Test
    void higherInLatticeContainsEveryMappingOfTheOther() {
        TypeAnalysisState small = TypeAnalysisState.empty();
        small.addMapping(file, "x", Set.of(a));
        TypeAnalysisState big = small.clone();
        big.addMapping(file, "x", Set.of(b));
        TypeAnalysisState other = TypeAnalysisState.empty();
        other.addMapping(file, "y", Set.of(a));

        assertTrue(big.isHigherInLatticeThan(small));
        assertFalse(small.isHigherInLatticeThan(big));
        // other maps a different name, so containment fails and other is not higher than small.
        assertFalse(other.isHigherInLatticeThan(small));
    }
}
