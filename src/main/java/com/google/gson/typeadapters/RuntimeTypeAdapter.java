package com.google.gson.typeadapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a label field naming the concrete subtype and reads it back to choose the class to
 * deserialize.
 */
public final class RuntimeTypeAdapter<T> implements JsonDeserializer<T>, JsonSerializer<T> {
    private final Class<?> baseType;
    private final String typeFieldName;
    /**
     * The two maps are kept one-to-one. LinkedHashMap preserves registration order.
     */
    private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<>();
    private final Map<Class<?>, String> subtypeToLabel = new LinkedHashMap<Class<?>, String>();

    public RuntimeTypeAdapter(Class<?> baseType, String typeFieldName) {
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
    }

    /**
     * Creates a new runtime type adapter for {@code baseType} using {@code
     * typeFieldName} as the type field name. Type field names are case sensitive.
     */
    public static <T> RuntimeTypeAdapter<T> create(Class<T> baseType, String typeFieldName) {
        return new RuntimeTypeAdapter<T>(baseType, typeFieldName);
    }

    /**
     * Creates a new runtime type adapter for {@code baseType} using {@code "type"} as
     * the type field name.
     */
    public static <T> RuntimeTypeAdapter<T> create(Class<T> baseType) {
        return new RuntimeTypeAdapter<T>(baseType, "type");
    }

    /**
     * Registers {@code type} identified by {@code label}.
     *
     * @throws IllegalArgumentException if either {@code type} or {@code label}
     *     have already been registered on this type adapter.
     */
    public final RuntimeTypeAdapter<T> registerSubtype(Class<? extends T> type, String label) {
        // Both maps are checked before either is written, so a rejected call leaves them
        // unchanged.
        if (subtypeToLabel.containsKey(type) || labelToSubtype.containsKey(label)) {
            throw new IllegalArgumentException("types and labels must be unique");
        }
        labelToSubtype.put(label, type);
        subtypeToLabel.put(type, label);
        return this;
    }

    /**
     * Registers {@code type} identified by its simple name.
     *
     * @throws IllegalArgumentException if either {@code type} or its simple name
     *     have already been registered on this type adapter.
     */
    public final RuntimeTypeAdapter<T> registerSubtype(Class<? extends T> type) {
        // Classes with the same simple name in different packages collide here and throw.
        return registerSubtype(type, type.getSimpleName());
    }

    @Override
    public final JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        // The lookup uses the exact runtime class, so a subclass of a registered subtype is not
        // found.
        Class<?> srcType = src.getClass();
        String label = subtypeToLabel.get(srcType);
        if (label == null) {
            throw new IllegalArgumentException(
                    "cannot serialize " + srcType.getName() + "; did you forget to register a subtype?");
        }
        JsonElement jsonElement = context.serialize(src, srcType);
        // Throws if the subtype serializes to anything other than a JSON object.
        JsonObject jsonObject = jsonElement.getAsJsonObject();

        if (jsonObject.has(typeFieldName)) {
            throw new IllegalArgumentException("cannot serialize " + srcType.getName()
                    + " because it already defines a field named " + typeFieldName);
        }
        // Copying into a new object puts the label first, e.g. {"type":"Circle","radius":1}.
        JsonObject clone = new JsonObject();
        clone.add(typeFieldName, new JsonPrimitive(label));
        for (Map.Entry<String, JsonElement> e : jsonObject.entrySet()) {
            clone.add(e.getKey(), e.getValue());
        }
        return clone;
    }

    @Override public final T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();
        // remove mutates the caller's tree. The label is not passed to the subtype, and a second
        // pass over the same element fails here.
        JsonElement labelJsonElement = jsonObject.remove(typeFieldName);
        if (labelJsonElement == null) {
            throw new JsonParseException("cannot deserialize " + typeOfT
                    + " because it does not define a field named " + typeFieldName);
        }
        String label = labelJsonElement.getAsString();
        Class<?> subtype = labelToSubtype.get(label);
        if (subtype == null) {
            throw new JsonParseException("cannot deserialize " + baseType + " subtype named "
                    + label + "; did you forget to register a subtype?");
        }
        // Delegates with the registered subtype class rather than typeOfT.
        return context.deserialize(json, subtype);
    }
}
