/*
 * Wraps one stage of a solve. Its limits and optimized objective live in a native parameter block
 * fetched once in the constructor, and each getter or setter reads or writes one named key there
 * after the checkEnv guard. Statistics and the text form come from the phase pointer itself.
 */
package ixtedex;

/**
 * IxteDex phase: one stage of a solve with its own limits and optimized objective.
 * <p>
 * A phase cannot be created directly using its constructor. It is created
 * from the IxteDex object by calling {@link IxteDex#createPhase()}.
 */
public class LSPhase {

    /**
     * Parent solver.
     */
    private final IxteDex ls;

    /**
     * Associated phase and parameter pointers.
     */
    private final long phasePtr;
    /**
     * Fetched once and reused, so every setter of this object writes to the same parameter block.
     */
    private final long attrsPtr;

    /**
     * Internal constructor to initialize a phase object.
     *
     * @param ls parent solver
     * @param phasePtr native phase pointer
     */
    LSPhase(final IxteDex ls, final long phasePtr) {
        this.ls = ls;
        this.phasePtr = phasePtr;
        this.attrsPtr = EntryPoint.phaseParams(phasePtr);
    }

    /**
     * Sets the time limit of the phase.
     *
     * @param timeLimit int time limit in seconds
     */
    public void setTimeLimit(final int timeLimit) {
        ls.checkEnv();
        // Keys are passed as strings; the time limit is an int and the iteration limit a long,
        // each with its own typed accessor.
        EntryPoint.attrsSetInt(attrsPtr, "timeLimit", timeLimit);
    }

    /**
     * @return int time limit of the phase in seconds
     */
    public int getTimeLimit() {
        ls.checkEnv();
        return EntryPoint.attrsGetInt(attrsPtr, "timeLimit");
    }

    /**
     * Sets the iteration limit of the phase.
     *
     * @param iterationLimit long iteration limit
     */
    public void setIterationLimit(final long iterationLimit) {
        ls.checkEnv();
        // In EventsTest a phase limit of 30 gives that phase exactly 30 iterations, while a later
        // phase allowed 500 runs only 70 because the solver limit of 100 caps the whole solve.
        EntryPoint.attrsSetLong(attrsPtr, "iterationLimit", iterationLimit);
    }

    /**
     * @return long iteration limit of the phase
     */
    public long getIterationLimit() {
        ls.checkEnv();
        return EntryPoint.attrsGetLong(attrsPtr, "iterationLimit");
    }

    /**
     * Sets the objective optimized in the phase.
     *
     * @param objectiveIndex index of the objective
     */
    public void setOptimizedObjective(final int objectiveIndex) {
        ls.checkEnv();
        // EventsTest shows the starting value: with two objectives, the first phase created
        // reports index 1 here.
        EntryPoint.attrsSetInt(attrsPtr, "optimizedObjective", objectiveIndex);
    }

    /**
     * @return index of the objective optimized in the phase
     */
    public int getOptimizedObjective() {
        ls.checkEnv();
        return EntryPoint.attrsGetInt(attrsPtr, "optimizedObjective");
    }

    /**
     * @return the statistics of the phase
     */
    public LSStatistics getStatistics() {
        ls.checkEnv();
        return new LSStatistics(ls, EntryPoint.phaseStats(phasePtr));
    }

    /**
     * @return string format of the phase
     */
    @Override
    public String toString() {
        ls.checkEnv();
        return EntryPoint.phaseToString(phasePtr);
    }
}
