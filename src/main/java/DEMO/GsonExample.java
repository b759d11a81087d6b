/*
 * Builds one Gson with adapters for a polymorphic field, an interface-typed field, and enum map
 * and set fields. It then writes an Alert to JSON, reads it back and writes it again. The
 * read-back line prints runtime classes, so one can see whether each field came back with the
 * right concrete type.
 */
package DEMO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapter;
import com.minevik.javaxsx.util.gson.EnumInterfaceDeserializer;
import com.minevik.javaxsx.util.gson.SuppressedEnumMapTypeAdapterFactory;
import com.minevik.javaxsx.util.gson.SuppressedEnumSetTypeAdapterFactory;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

// Registers the Gson adapters on one GsonBuilder and round-trips one small value through each.
public class GsonExample {

    public interface Level {
    }

    public enum Severity implements Level { LOW, HIGH }

    public static class Finding {
        String name;

        Finding(String name) {
            this.name = name;
        }
    }

    public static class Cve extends Finding {
        double score;

        Cve(String name, double score) {
            super(name);
            this.score = score;
        }
    }

    // One value with a field for each adapter.
    public static class Alert {
        /**
         * This field is declared as Finding but holds a Cve. The Finding adapter is registered
         * with Cve as a subtype.
         */
        Finding finding = new Cve("CVE-2021-44228", 10.0);
        /**
         * Gson cannot build an interface by reflection. So the Level adapter, given each
         * constant's name and value, is what reads this field back.
         */
        Level level = Severity.HIGH;
        /**
         * EnumMap's copy constructor needs a non-empty source when that source is not an EnumMap.
         * Map.of has no fixed order, but the EnumMap iterates in ordinal order, LOW then HIGH.
         */
        EnumMap<Severity, Integer> counts = new EnumMap<>(Map.of(Severity.LOW, 3, Severity.HIGH, 1));
        EnumSet<Severity> seen = EnumSet.of(Severity.HIGH);
    }

    public static void main(String[] args) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Finding.class, RuntimeTypeAdapter.create(Finding.class).registerSubtype(Cve.class))
                .registerTypeAdapter(Level.class, new EnumInterfaceDeserializer<Level>(Map.of("LOW", Severity.LOW, "HIGH", Severity.HIGH)))
                .registerTypeAdapterFactory(new SuppressedEnumMapTypeAdapterFactory(Collections.emptySet()))
                .registerTypeAdapterFactory(new SuppressedEnumSetTypeAdapterFactory(Collections.emptySet()))
                .create();

        String json = gson.toJson(new Alert());
        System.out.println(json);
        Alert back = gson.fromJson(json, Alert.class);
        System.out.println("read back: finding " + back.finding.getClass().getSimpleName() + ", level "
                + back.level + ", counts " + back.counts.getClass().getSimpleName() + " " + back.counts + ", seen "
                + back.seen.getClass().getSuperclass().getSimpleName() + " " + back.seen);
        // Writing the read-back value again lets the two JSON strings be compared.
        System.out.println("written again: " + gson.toJson(back));
    }
}
