/*
 * Replaces the JSON-walking lookup with Gson. The file at db is first parsed as a
 * CheckVulnerabilitiesResult, and if its SHA-1 map is non-empty it is handed with the dependencies
 * and u to FSAgentServer.getResult. Otherwise the same file is parsed again directly as
 * AnalysisVulnerabilityElements.
 */
package DEMO;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.FileReader;
import java.util.Collection;

import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.analysis.server.FSAgentServer;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

public class TestingSever extends DemoServerProjInfo{

    @Override
    public AnalysisVulnerabilityElements sendCheckVulnerabilities(Collection<DependencyInfo> dependencies, Utils u, boolean calculateOnly) {
        CheckVulnerabilitiesResult cves = (CheckVulnerabilitiesResult)getAnalysisVulnerabilityElements(db, CheckVulnerabilitiesResult.class);
        // A failed parse gives null, and an empty map also falls through, so in both cases the
        // file is read a second time.
        if (cves!=null&&cves.getSha1ToVulnerabilitiesMap().size()!=0){
            return FSAgentServer.getResult(dependencies, cves, u);
        }
        return (AnalysisVulnerabilityElements)getAnalysisVulnerabilityElements(this.db, AnalysisVulnerabilityElements.class);
    }

    public Object getAnalysisVulnerabilityElements(String fileIn, Class type) {
        // Any exception, from a missing file to JSON that does not fit type, is swallowed and
        // returned as null.
        try (FileReader fileReader = new FileReader(fileIn);
             JsonReader reader = new JsonReader(fileReader)) {
            Gson gson = new Gson();
            return gson.fromJson(reader, type);
        } catch (Exception e){
            return  null;
        }
    }
}
