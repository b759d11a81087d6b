// Stand-in for the agent's API library (not served by any registry): only the members this
// project calls.
package org.lorlerix.agent.api.dispatch;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.lorlerix.agent.api.model.VulnerabilityInfo;

public class CheckVulnerabilitiesResult {
    private Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilitiesMap = new HashMap<>();

    public Map<String, Collection<VulnerabilityInfo>> getSha1ToVulnerabilitiesMap() {
        return sha1ToVulnerabilitiesMap;
    }
}
