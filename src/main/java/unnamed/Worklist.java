/*
 * A FIFO queue of (node id, state) pairs. add appends only when no equal pair is already queued,
 * which costs a linear scan. addFirst pushes to the front without that check, so duplicates can
 * occur.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;

import org.lorlerix.analysis.AnalysisState;

public class Worklist {
    public final Deque<StatePair<Integer, AnalysisState>> queue = new ArrayDeque<>();

    // The analyzer hands its store over; the queue itself needs nothing from it.
    public Worklist(StateStore store) {
    }

    // Adds at the back, unless the pair is queued already.
    public void add(StatePair<Integer, AnalysisState> pair) {
        if (!queue.contains(pair)) {
            queue.addLast(pair);
        }
    }

    public void addFirst(StatePair<Integer, AnalysisState> pair) {
        queue.addFirst(pair);
    }
}
