/*
 * Gson TypeAdapter for EnumSet: write passes each element to the element adapter inside a JSON
 * array, and read collects the elements back. When elementType is an enum, the set is created
 * empty before reading. Otherwise it is created from the first non-null element's declaring class,
 * so an empty or all-unknown array reads as null, not as an empty set.
 */
package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Writes an EnumSet as a JSON array of its elements. When the element type is not an enum (an
 * interface that enums implement), the enum class is taken from the first element read.
 */
@SuppressWarnings("unchecked")
public class l<E extends Enum<E>> extends TypeAdapter<EnumSet<E>> {
    private final TypeToken<?> elementType;
    private final TypeAdapter<E> elementAdapter;

    public l(TypeToken<?> elementType, TypeAdapter<?> elementAdapter) {
        this.elementType = elementType;
        this.elementAdapter = (TypeAdapter<E>) elementAdapter;
    }

    @Override
    public void write(JsonWriter out, EnumSet<E> set) throws IOException {
        if (set == null) {
            out.nullValue();
            return;
        }
        out.beginArray();
        for (E element : set) {
            elementAdapter.write(out, element);
        }
        out.endArray();
    }

    @Override
    public EnumSet<E> read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        EnumSet<E> set = elementType.getRawType().isEnum() ? EnumSet.noneOf((Class<E>) elementType.getRawType()) : null;
        in.beginArray();
        while (in.hasNext()) {
            E element = elementAdapter.read(in);
            // An EnumSet holds no null: an element the adapter does not know is dropped.
            if (element == null) continue;
            // With an interface element type and input ["LOW","HIGH"], the first element fixes the
            // enum class and both elements are then added.
            if (set == null) set = EnumSet.noneOf(element.getDeclaringClass());
            set.add(element);
        }
        in.endArray();
        return set;
    }
}
