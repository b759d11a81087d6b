/*
 * Holds a replaceable Checker predicate that is consulted with the state, the target file and the
 * invocation node. Because the default uses isFile, it rejects directories as well as missing
 * paths.
 */
package unnamed;

import java.io.File;

import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public class ImportChecker {

    public interface Checker {
        // Whether the analysis follows a call or import into file.
        boolean check(TypeAnalysisState state, File file, ARInvocation node);
    }

    // By default the analysis follows files that exist.
    public Checker checker = (state, file, node) -> file.isFile();
}
