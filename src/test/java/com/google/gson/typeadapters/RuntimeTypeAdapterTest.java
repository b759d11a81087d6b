/*
 * Exercises RuntimeTypeAdapter on a small Shape hierarchy registered for the base class.
 * Serialization must write the type label before the subtype's fields, and deserialization must
 * accept the label in any position. Misuse must fail with the exceptions listed.
 */
package com.google.gson.typeadapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.junit.jupiter.api.Test;

class RuntimeTypeAdapterTest {
    static class Shape {
    }

    static class Circle extends Shape {
        int radius = 1;
    }

    static class Square extends Shape {
        int side = 2;
    }

    private static Gson gson(RuntimeTypeAdapter<Shape> adapter) {
        return new GsonBuilder().registerTypeAdapter(Shape.class, adapter).create();
    }

    @Test
    void writesTheLabelFirstAndReadsEachLabelBack() {
        // Circle is registered without a label and is expected to appear as its simple class name,
        // while Square uses the explicit label sq.
        Gson gson = gson(RuntimeTypeAdapter.create(Shape.class).registerSubtype(Circle.class).registerSubtype(Square.class, "sq"));
        assertEquals("{\"type\":\"Circle\",\"radius\":1}", gson.toJson(new Circle(), Shape.class));
        // The label follows radius here, so reading must not depend on the label coming first.
        assertEquals(Circle.class, gson.fromJson("{\"radius\":3,\"type\":\"Circle\"}", Shape.class).getClass());
        assertEquals(Square.class, gson.fromJson(gson.toJson(new Square(), Shape.class), Shape.class).getClass());
    }

    @Test
    void rejectsUnregisteredSubtypesMissingLabelsAndLabelsRegisteredTwice() {
        RuntimeTypeAdapter<Shape> adapter = RuntimeTypeAdapter.create(Shape.class).registerSubtype(Circle.class);
        Gson gson = gson(adapter);
        assertThrows(IllegalArgumentException.class, () -> gson.toJson(new Square(), Shape.class));
        assertThrows(JsonParseException.class, () -> gson.fromJson("{\"type\":\"Square\"}", Shape.class));
        assertThrows(JsonParseException.class, () -> gson.fromJson("{\"radius\":1}", Shape.class));
        // Reusing a label that is already registered must fail at registration time, not when
        // serializing.
        assertThrows(IllegalArgumentException.class, () -> adapter.registerSubtype(Square.class, "Circle"));
    }
}
