/*
 * Gives the state after a node from the state before it.
 */
package org.lorlerix.analysis;

public interface Transformer {
    AnalysisState transform(AnalysisState state);
}
