/*
 * Builds an AnalysisVulnerabilityElements from a JSON file whose path is held in db, so db must be
 * set before send is called. send makes a new Utils and passes it to sendCheckVulnerabilities.
 * That method calls u.b with the dependencies, takes the map from u.a, and re-reads the file on
 * every call. Each top-level JSON key is matched by substring, in either direction, against each
 * dependency key. For a match whose version is null or listed, each entry of the library's
 * "elements" array becomes one AnalysisLibVulnerableElement, and the set is stored under the
 * dependency's SHA-1.
 */
package DEMO;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.lorlerix.agent.api.model.DependencyInfo;

import unnamed.xJ;

import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

// 这个代码演示如何根据json文件中的漏洞信息建立AnalysisVulnerabilityElements，来修改或者替代同一构件的漏洞信息
public class DemoServerProjInfo extends xJ {
    public String db;// 用于存储漏洞信息的json文件路径

    // 读取json文件中的漏洞信息，文件不存在时返回null
    protected JSONObject getVulnerabilitiesList(String path) {
        // A missing or unreadable file lands in the catch and yields null. Malformed JSON throws
        // JSONException, a runtime exception that is not caught here and reaches the caller.
        try (FileInputStream in = new FileInputStream(path)) {
            return new JSONObject(new JSONTokener(in));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void setdb(String db) {
        this.db = db;
    }

    // 使用db文件中的漏洞信息
    @Override
    public AnalysisVulnerabilityElements send(Collection<DependencyInfo> scannerBaseCoordinates, boolean checker) {
        Utils u = new Utils();
        return sendCheckVulnerabilities(scannerBaseCoordinates, u, checker);
    }

    public AnalysisVulnerabilityElements sendCheckVulnerabilities(Collection<DependencyInfo> scannerBaseCoordinates, Utils u, boolean checker) {
        // Order matters: u.a is read only after u.b has been given this call's coordinates.
        u.b(scannerBaseCoordinates);
        Map<String, DependencyInfo> dependencyInfoMap = u.a;
        JSONObject vulnerabilitiesList = getVulnerabilitiesList(db);
        // Null, not an empty result, tells the caller the file could not be read.
        if (vulnerabilitiesList == null) return null;
        AnalysisVulnerabilityElements elements = new AnalysisVulnerabilityElements();
        for (Iterator<String> it = vulnerabilitiesList.keys(); it.hasNext(); ) {
            // A fresh iterator is needed for each JSON key because the inner loop exhausts it.
            Iterator<String> keys = dependencyInfoMap.keySet().iterator();
            String key = it.next();
            String dependencyKey;
            while (keys.hasNext()) {
                // Example: JSON key "abc" matches dependency keys "abc-core" and "xabc", and also
                // "ab" because "abc" contains it, so one entry can apply to several dependencies.
                dependencyKey = keys.next();
                // 若：依赖的键包含漏洞信息的名字，或漏洞信息的名字包含依赖的键，则进入构件层漏洞信息设置
                if (dependencyKey.contains(key) || key.contains(dependencyKey)) {
                    DependencyInfo dependencyInfo = dependencyInfoMap.get(dependencyKey);
                    JSONObject libraryEntry = (JSONObject) vulnerabilitiesList.get(key);
                    // 若：构件版本存在且不在漏洞版本中，则跳过
                    String thisVersion = dependencyInfo.getVersion();
                    // The version must equal one listed in "versions". A null version is never
                    // skipped.
                    if (thisVersion != null && !libraryEntry.getJSONArray("versions").toList().contains(thisVersion)) {
                        // This skips only the current dependency key. toList yields Java values,
                        // so a version written as a JSON number never equals the String version.
                        // With ["1.0","1.1"], "1.1" is kept and "1.2" is skipped.
                        continue;
                    }

                    // "elements" must be present and an array, or get throws JSONException or the
                    // cast throws ClassCastException.
                    JSONArray elementsArray = (JSONArray) libraryEntry.get("elements");
                    Iterator<Object> elementsArrayIt = elementsArray.iterator();

                    Collection<AnalysisLibVulnerableElement> analysisLibVulnerableElements = new HashSet<>();
                    while (elementsArrayIt.hasNext()) {
                        JSONObject element = (JSONObject) elementsArrayIt.next();
                        String elementTypeIn = element.getString("type");
                        String elementStartLine = null;
                        if (element.has("startLine")) elementStartLine = element.getString("startLine");
                        String elementEndLine = null;
                        if (element.has("endLine")) elementEndLine = element.getString("endLine");
                        Object elementSet = element.get("elements");
                        // These asserts check only when the JVM runs with assertions enabled
                        // (-ea).
                        assert dependencyInfo.getSha1() != null;
                        assert !"".equals(dependencyInfo.getSha1());
                        assert (elementSet instanceof JSONArray);
                        Iterator<Object> elementSetIt = ((JSONArray) elementSet).iterator();
                        AnalysisLibVulnerableElement e = new AnalysisLibVulnerableElement(dependencyInfo.getSha1(), dependencyInfo.getArtifactId());
                        e.setVulnerability(elementTypeIn);
                        HashSet<VulnerableElement> eSet = new HashSet<>();
                        while (elementSetIt.hasNext()) {
                            String elementName = (String) elementSetIt.next();
                            // Line numbers are used only when both are present. startLine "10" and
                            // endLine "20" give (10, 20, name), while a lone startLine gives (-1,
                            // -1, name). Non-numeric text makes Integer.valueOf throw
                            // NumberFormatException.
                            if (elementStartLine != null && elementEndLine != null) {
                                eSet.add(new VulnerableElement(Integer.valueOf(elementStartLine), Integer.valueOf(elementEndLine), elementName));
                            } else {
                                eSet.add(new VulnerableElement(-1, -1, elementName));    // 没有行号时使用-1
                            }
                        }
                        e.setElements(eSet);
                        analysisLibVulnerableElements.add(e);
                    }
                    assert (dependencyInfo.getSha1() != null);
                    // Each matching JSON key puts a newly built set under the same SHA-1, so
                    // matches for one dependency are not merged here.
                    elements.getSha1ToElements().put(dependencyInfo.getSha1(), analysisLibVulnerableElements);
                }
            }
        }
        return elements;
    }
}
