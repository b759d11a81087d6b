/*
 * Gson factory that returns an l for EnumSet-compatible collection types whose element type passes
 * the suppressAcceptSet check, using Gson's adapter for that element type.
 */
package com.minevik.javaxsx.util.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.Set;

import unnamed.l;

public class SuppressedEnumSetTypeAdapterFactory implements TypeAdapterFactory {
    private Set<Type> suppressAcceptSet;

    public SuppressedEnumSetTypeAdapterFactory(Set<Type> suppressAcceptSet) {
        this.suppressAcceptSet = suppressAcceptSet;
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {
        Class<?> rawType = type.getRawType();
        // Only types that EnumSet is assignable to, such as Set or Collection, go on; null defers
        // to other factories.
        if (!rawType.isAssignableFrom(EnumSet.class)) return null;
        final Type t = type.getType();
        final TypeToken<?> elementType = TypeToken.get($Gson$Types.getCollectionElementType(t, rawType));
        // An empty set accepts any enum element type; a non-empty set accepts only the types it
        // contains, even when the element is an enum.
        if (!(suppressAcceptSet.isEmpty() && elementType.getRawType().isEnum())
                && !suppressAcceptSet.contains(elementType.getType())) return null;
        final TypeAdapter<?> elementAdapter = gson.getAdapter(elementType);
        return new l(elementType, elementAdapter);
    }
}
