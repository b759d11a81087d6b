/*
 * Keeps a start time in epoch milliseconds for each type. Only the first call to track stores it,
 * so later calls never reset the clock for a type.
 */
package unnamed;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.lorlerix.analysis.ar.nodes.ARType;

// When the analysis of each flow began, so that a flow running longer than timeoutMillis exits.
public class TimeoutTracker {
    public final Map<ARType, Long> startTimes = new HashMap<>();
    public final long timeoutMillis;

    public TimeoutTracker(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void track(ARType type) {
        startTimes.putIfAbsent(type, Instant.now().toEpochMilli());
    }
}
