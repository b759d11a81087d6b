/*
 * Reads a JSON list of dependencies from the file named by the second argument and passes the
 * first argument to setdb. It then sends the list and pretty-prints the result as JSON.
 */
package DEMO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.FileReader;
import java.io.Reader;
import java.util.List;

import org.lorlerix.agent.api.model.DependencyInfo;

import unnamed.xJ;

// Does the analysis host's part: asks a server for the vulnerable elements of the dependencies.
// Usage: ServerExample <db-file> <dependencies-file> [testing]
public class ServerExample {

    public static void main(String[] args) throws Exception {
        List<DependencyInfo> dependencies;
        try (Reader reader = new FileReader(args[1])) {
            // The anonymous TypeToken subclass keeps the element type, which erasure would lose
            // with a plain List.class.
            dependencies = new Gson().fromJson(reader, new TypeToken<List<DependencyInfo>>() { }.getType());
        }
        // Only an exact third argument "testing" picks TestingSever. Any other value, or no third
        // argument, picks DemoServerProjInfo.
        xJ server = args.length > 2 && args[2].equals("testing") ? new TestingSever() : new DemoServerProjInfo();
        server.setdb(args[0]);
        System.out.println(new GsonBuilder().setPrettyPrinting().create().toJson(server.send(dependencies, false)));
    }
}
