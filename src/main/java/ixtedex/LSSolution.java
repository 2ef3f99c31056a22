/*
 * Reads the status and objective bounds of the solver's current solution, and resets its
 * decisions, through a native solution pointer. Each call runs the checkEnv guard first; decision
 * values themselves are read on LSExpression.
 */
package ixtedex;

/**
 * IxteDex solution: the best solution found. Values of expressions are read
 * on the expressions themselves.
 * <p>
 * A solution cannot be created directly using its constructor. It is created
 * from the IxteDex object by calling {@link IxteDex#getSolution()}.
 */
public class LSSolution {

    /**
     * Parent solver.
     */
    private final IxteDex ls;

    /**
     * Associated solution pointer.
     */
    private final long solutionPtr;

    /**
     * Internal constructor to initialize a solution object.
     *
     * @param ls parent solver
     * @param solutionPtr native solution pointer
     */
    LSSolution(final IxteDex ls, final long solutionPtr) {
        this.ls = ls;
        this.solutionPtr = solutionPtr;
    }

    /**
     * @return the status of the solution
     */
    public LSSolutionStatus getStatus() {
        ls.checkEnv();
        // The native ordinal indexes LSSolutionStatus.values(), so 2 reads as Feasible and 3 as
        // Optimal.
        return LSSolutionStatus.values()[EntryPoint.solutionStatus(solutionPtr)];
    }

    /**
     * Sets every decision back to its initial value.
     */
    public void clear() {
        ls.checkEnv();
        EntryPoint.solutionClear(solutionPtr);
    }

    /**
     * Returns the bound of an int objective.
     *
     * @param objectiveIndex index of the objective
     * @return long objective bound
     */
    public long getIntObjectiveBound(final int objectiveIndex) {
        ls.checkEnv();
        // Int and double bounds have separate getters, and the index is the objective's position
        // in the model; FunctionsTest expects 0.0 for an objective whose external function has
        // lower bound 0.
        return EntryPoint.solutionIntObjectiveBound(solutionPtr, objectiveIndex);
    }

    /**
     * Returns the bound of a double objective.
     *
     * @param objectiveIndex index of the objective
     * @return double objective bound
     */
    public double getDoubleObjectiveBound(final int objectiveIndex) {
        ls.checkEnv();
        return EntryPoint.solutionDoubleObjectiveBound(solutionPtr, objectiveIndex);
    }
}
