/*
 * Deserializes a JSON value by reading it as a string and looking it up in the map given at
 * construction, so an unknown string yields null rather than an error.
 */
package com.minevik.javaxsx.util.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Map;

public class EnumInterfaceDeserializer<T> implements JsonDeserializer<T> {
    private Map<String, T> map;

    public EnumInterfaceDeserializer(Map<String, T> map) {
        this.map = map;
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return map.get(json.getAsString());
    }
}
