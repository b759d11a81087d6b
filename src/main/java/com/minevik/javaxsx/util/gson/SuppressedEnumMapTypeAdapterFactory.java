/*
 * Gson factory that returns a k for EnumMap-compatible map types whose key type passes the
 * suppressAcceptSet check, built from Gson's own adapters for the key and value types.
 */
package com.minevik.javaxsx.util.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.Set;

import unnamed.k;

public class SuppressedEnumMapTypeAdapterFactory implements TypeAdapterFactory {
    private Set<Type> suppressAcceptSet;

    public SuppressedEnumMapTypeAdapterFactory(Set<Type> suppressAcceptSet) {
        this.suppressAcceptSet = suppressAcceptSet;
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {
        // Only types that EnumMap is assignable to, such as Map or EnumMap itself, go on; for
        // others, null lets Gson try the next factory.
        if (!type.getRawType().isAssignableFrom(EnumMap.class)) return null;
        final Type t = type.getType();
        Class<?> rawType = $Gson$Types.getRawType(t);
        final Type[] keyAndValueTypes = $Gson$Types.getMapKeyAndValueTypes(t, rawType);
        final TypeToken<?> keyType = TypeToken.get(keyAndValueTypes[0]);
        // An empty set accepts any enum key type; a non-empty set accepts only the key types it
        // contains. So with the set {Color.class}, an enum key Size returns null.
        if (!(suppressAcceptSet.isEmpty() && keyType.getRawType().isEnum())
                && !suppressAcceptSet.contains(keyAndValueTypes[0])) return null;
        final TypeAdapter<?> kAdapter = gson.getAdapter(TypeToken.get(keyAndValueTypes[0]));
        final TypeAdapter<?> vAdapter = gson.getAdapter(TypeToken.get(keyAndValueTypes[1]));
        return new k(keyType, kAdapter, vAdapter);
    }
}
