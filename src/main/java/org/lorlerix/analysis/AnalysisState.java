/*
 * Analysis state in a lattice: states can be joined, copied and compared by lattice order.
 */
package org.lorlerix.analysis;

public abstract class AnalysisState {

    public abstract void join(AnalysisState other);

    @Override
    public abstract AnalysisState clone();

    public abstract boolean isHigherInLatticeThan(AnalysisState other);
}
