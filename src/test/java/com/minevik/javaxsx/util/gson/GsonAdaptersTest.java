/*
 * Builds one Gson with an EnumInterfaceDeserializer for Level and the suppressed EnumMap and
 * EnumSet factories sharing an accept set. It then checks how enum maps, enum sets and
 * interface-typed fields round-trip. An empty accept set lets the factories handle plain enum
 * fields; a non-empty set limits them to the key types it lists.
 */
package com.minevik.javaxsx.util.gson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GsonAdaptersTest {
    interface Level {
    }

    enum Severity implements Level { LOW, HIGH }

    static class Counts {
        EnumMap<Severity, Integer> byEnum;
        Map<Severity, Integer> byMap;
        EnumSet<Severity> set;
    }

    static class ByLevel {
        Map<Level, Integer> counts;
        Set<Level> levels;
        Level level;
    }

    private static Gson gson(Set<Type> accept) {
        // serializeNulls is why the unset byEnum field appears as null in the expected JSON.
        return new GsonBuilder().serializeNulls()
                .registerTypeAdapter(Level.class, new EnumInterfaceDeserializer<Level>(Map.of("LOW", Severity.LOW, "HIGH", Severity.HIGH)))
                .registerTypeAdapterFactory(new SuppressedEnumMapTypeAdapterFactory(accept))
                .registerTypeAdapterFactory(new SuppressedEnumSetTypeAdapterFactory(accept))
                .create();
    }

    @Test
    void enumMapAndEnumSetFieldsRoundTrip() {
        Gson gson = gson(Set.of());
        Counts counts = new Counts();
        counts.byMap = new EnumMap<>(Map.of(Severity.HIGH, 2, Severity.LOW, 1));
        counts.set = EnumSet.of(Severity.LOW);

        String json = gson.toJson(counts);
        // HIGH was given first, yet LOW prints first because an EnumMap iterates in ordinal order.
        assertEquals("{\"byEnum\":null,\"byMap\":{\"LOW\":1,\"HIGH\":2},\"set\":[\"LOW\"]}", json);
        Counts back = gson.fromJson(json, Counts.class);
        assertNull(back.byEnum);
        assertEquals(EnumMap.class, back.byMap.getClass());
        assertEquals(counts.byMap, back.byMap);
        assertEquals(counts.set, back.set);
    }

    @Test
    void keyTypeOutsideANonEmptyAcceptSetIsLeftToGson() {
        Counts back = gson(Set.of(Level.class)).fromJson("{\"byMap\":{\"LOW\":1}}", Counts.class);
        // Severity is not in the accept set, so Gson's own map handling reads the field and
        // produces a LinkedHashMap.
        assertEquals(LinkedHashMap.class, back.byMap.getClass());
    }

    @Test
    void interfaceTypesInTheAcceptSetReadAsTheEnumThatWasRead() {
        ByLevel back = gson(Set.of(Level.class)).fromJson(
                "{\"counts\":{\"HIGH\":1},\"levels\":[\"LOW\",\"HIGH\"],\"level\":\"NONE\"}", ByLevel.class);
        assertEquals(new EnumMap<>(Map.of(Severity.HIGH, 1)), back.counts);
        assertEquals(EnumMap.class, back.counts.getClass());
        assertEquals(EnumSet.of(Severity.LOW, Severity.HIGH), back.levels);
        // EnumSet.noneOf returns a subclass of EnumSet, so the class check looks one level up.
        assertEquals(EnumSet.class, back.levels.getClass().getSuperclass());
        // A name the deserializer does not know reads as null.
        assertNull(back.level);
    }
}
