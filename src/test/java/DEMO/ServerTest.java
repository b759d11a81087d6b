/*
 * Runs ServerExample's main end to end on sample files under examples/ and checks the JSON it
 * prints. serve swaps System.out for an in-memory stream and returns the sha1ToElements object.
 * elements flattens a library's array into sorted strings, so sets compare regardless of order.
 * The tests cover a db-backed server, a testing mode that reads a check result or saved elements,
 * and a missing db file.
 */
package DEMO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTest {
    private static final String COMMONS_TEXT = "ba6ac8c2807490944a0a27f6f8e68fb5ed2e80e2";
    private static final String LOG4J = "9141212b8507ab50a45525b545b39d224614528b";

    // Runs ServerExample on the sample files and returns the elements it prints, by sha1.
    private static JsonObject serve(String... args) throws Exception {
        // The original stream is kept so that the finally block restores it even if main throws;
        // otherwise later tests would print into a discarded buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // An explicit UTF-8 charset matches the decoding below, so non-ASCII output parses
        // correctly.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            ServerExample.main(args);
        } finally {
            System.setOut(out);
        }
        return JsonParser.parseString(printed.toString("UTF-8")).getAsJsonObject().getAsJsonObject("sha1ToElements");
    }

    // "vulnerability startLine-endLine name" for each element of a library.
    private static Set<String> elements(JsonArray library) {
        Set<String> result = new TreeSet<>();
        // startLine and endLine are added through the JsonElement's toString: 120 and 148 give
        // 120-148, and -1 and -1 give -1--1.
        library.forEach(e -> e.getAsJsonObject().getAsJsonArray("elements").forEach(v -> result.add(
                e.getAsJsonObject().get("vulnerability").getAsString() + " " + v.getAsJsonObject().get("startLine") + "-"
                        + v.getAsJsonObject().get("endLine") + " " + v.getAsJsonObject().get("name").getAsString())));
        return result;
    }

    @Test
    void demoServerAnswersFromItsDbFile(@TempDir Path dir) throws Exception {
        JsonObject elements = serve("examples/db.json", "examples/deps.json");

        // gson's version is not listed in the db, so it gets no entry.
        assertEquals(Set.of(COMMONS_TEXT, LOG4J), elements.keySet());
        assertEquals(Set.of("CVE-2022-42889 120-148 org.apache.commons.text.StringSubstitutor.replace",
                        "CVE-2022-42889-lookup -1--1 org.apache.commons.text.lookup.ScriptStringLookup.lookup"),
                elements(elements.getAsJsonArray(COMMONS_TEXT)));
        // The db name "log4j" is part of the dependency's name "log4j-core".
        assertEquals(Set.of("CVE-2021-44228 200-230 org.apache.logging.log4j.core.lookup.JndiLookup.lookup"),
                elements(elements.getAsJsonArray(LOG4J)));

        // 2.8 is only part of the listed version 2.8.8, so it is not vulnerable.
        Path deps = Files.writeString(dir.resolve("deps.json"),
                "[{\"artifactId\": \"gson\", \"version\": \"2.8\", \"sha1\": \"b3add478d4382b78ea20b1671390a858002feb6c\"}]");
        // A single-dependency file written to the temp directory, whose version matches no entry,
        // must yield an empty sha1ToElements object.
        assertEquals(Set.of(), serve("examples/db.json", deps.toString()).keySet());
    }

    @Test
    void testingServerReadsACheckResultOrSavedElements() throws Exception {
        // With "testing" as a third argument, the same dependency file is matched against a
        // check-result file instead of a db.
        JsonObject checked = serve("examples/check-result.json", "examples/deps.json", "testing");
        // The sha1 that is no dependency gets no entry; each vulnerability is one element naming no function.
        assertEquals(Set.of(COMMONS_TEXT, LOG4J), checked.keySet());
        assertEquals(2, checked.getAsJsonArray(LOG4J).size());
        assertEquals(0, checked.getAsJsonArray(LOG4J).get(0).getAsJsonObject().getAsJsonArray("elements").size());
        assertEquals("CVE-2022-42889", checked.getAsJsonArray(COMMONS_TEXT).get(0).getAsJsonObject().get("vulnerability").getAsString());

        JsonObject saved = serve("examples/elements.json", "examples/deps.json", "testing");
        assertEquals(Set.of("CVE-2021-44228 200-230 org.apache.logging.log4j.core.lookup.JndiLookup.lookup"),
                elements(saved.getAsJsonArray(LOG4J)));

        TestingSever server = new TestingSever();
        server.setdb("examples/missing.json");
        // A db path that does not exist must make send return null rather than throw, even for an
        // empty dependency list.
        assertNull(server.send(List.of(), false));
    }
}
