/*
 * Gson TypeAdapter for EnumMap. write turns each key into a string through the key adapter's JSON
 * tree, and read parses each name back through the same adapter. When keyType is an enum, the
 * map's class comes from it. Otherwise the map is built on the first non-null key, so an object
 * with no usable keys reads as null rather than as an empty map.
 */
package unnamed;

import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Writes an EnumMap as a JSON object whose names are its keys as the key adapter writes them.
 * When the key type is not an enum (an interface that enums implement), the enum class is taken
 * from the first key read.
 */
@SuppressWarnings("unchecked")
public class k<E extends Enum<E>, V> extends TypeAdapter<EnumMap<E, V>> {
    private final TypeToken<?> keyType;
    private final TypeAdapter<E> keyAdapter;
    private final TypeAdapter<V> valueAdapter;

    public k(TypeToken<?> keyType, TypeAdapter<?> keyAdapter, TypeAdapter<?> valueAdapter) {
        this.keyType = keyType;
        this.keyAdapter = (TypeAdapter<E>) keyAdapter;
        this.valueAdapter = (TypeAdapter<V>) valueAdapter;
    }

    @Override
    public void write(JsonWriter out, EnumMap<E, V> map) throws IOException {
        if (map == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        for (Map.Entry<E, V> entry : map.entrySet()) {
            // getAsString needs the key adapter to produce a JSON primitive. The value is then
            // written straight to the stream after its name.
            out.name(keyAdapter.toJsonTree(entry.getKey()).getAsString());
            valueAdapter.write(out, entry.getValue());
        }
        out.endObject();
    }

    @Override
    public EnumMap<E, V> read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        EnumMap<E, V> map = keyType.getRawType().isEnum() ? new EnumMap<>((Class<E>) keyType.getRawType()) : null;
        in.beginObject();
        while (in.hasNext()) {
            E key = keyAdapter.fromJsonTree(new JsonPrimitive(in.nextName()));
            // The value is read even when its key is dropped, so the reader moves on to the next
            // name.
            V value = valueAdapter.read(in);
            // An EnumMap holds no null key: a name the key adapter does not know is dropped.
            if (key == null) continue;
            if (map == null) map = new EnumMap<>(key.getDeclaringClass());
            map.put(key, value);
        }
        in.endObject();
        return map;
    }
}
