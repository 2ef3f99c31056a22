package ixtedex;

/**
 * IxteDex statistics.
 * <p>
 * A statistics object cannot be created directly using its constructor. It is
 * created from the IxteDex object by calling
 * {@link IxteDex#getStatistics()}.
 */
public class LSStatistics {

    /**
     * Parent solver.
     */
    private final IxteDex ls;

    /**
     * Associated context pointer.
     */
    private final long attrsPtr;

    /**
     * Internal constructor to initialize a statistics object.
     *
     * @param ls parent solver
     */
    LSStatistics(final IxteDex ls) {
        this.ls = ls;
        // The statistics pointer is taken once; every getter reads the native value at call time,
        // so nothing here is a snapshot.
        this.attrsPtr = EntryPoint.stats(ls.solverPtr);
    }

    /**
     * Internal constructor to initialize the statistics of a phase.
     *
     * @param ls parent solver
     * @param attrsPtr native statistics pointer
     */
    LSStatistics(final IxteDex ls, final long attrsPtr) {
        this.ls = ls;
        this.attrsPtr = attrsPtr;
    }

    /**
     * @return the parent solver
     */
    public IxteDex getIxteDex() {
        ls.checkEnv();
        return ls;
    }

    /**
     * Returns the running time in seconds.
     *
     * @return int running time in seconds
     */
    public int getRunningTime() {
        ls.checkEnv();
        // Whole seconds, read as an int.
        return EntryPoint.attrsGetInt(attrsPtr, "runningTime");
    }

    /**
     * Returns the number of iterations.
     * <p>
     * The number of iterations performed during the resolution process.
     *
     * @return long number of iterations
     */
    public long getNbIterations() {
        ls.checkEnv();
        return EntryPoint.attrsGetLong(attrsPtr, "nbIterations");
    }

    /**
     * Returns the number of moves.
     * <p>
     * The number of moves performed during the resolution process.
     *
     * @return long number of moves
     */
    @Deprecated
    public long getNbMoves() {
        ls.checkEnv();
        // Deprecated counters are still read from the native attributes by name, like the current
        // ones.
        return EntryPoint.attrsGetLong(attrsPtr, "nbMoves");
    }

    /**
     * Returns the number of accepted moves.
     * <p>
     * The number of accepted moves performed during the resolution process.
     *
     * @return long number of accepted moves
     */
    @Deprecated
    public long getNbAcceptedMoves() {
        ls.checkEnv();
        return EntryPoint.attrsGetLong(attrsPtr, "nbAcceptedMoves");
    }

    /**
     * Returns the number of improving moves.
     * <p>
     * The number of improving moves performed during the resolution process.
     *
     * @return long number of improving moves
     */
    @Deprecated
    public long getNbImprovingMoves() {
        ls.checkEnv();
        return EntryPoint.attrsGetLong(attrsPtr, "nbImprovingMoves");
    }

    /**
     * Returns the number of rejected moves.
     *
     * @return long number of rejected moves
     */
    @Deprecated
    public long getNbRejectedMoves() {
        ls.checkEnv();
        return EntryPoint.attrsGetLong(attrsPtr, "nbRejectedMoves");
    }

    /**
     * Returns the number of infeasible moves.
     * <p>
     * The number of infeasible moves performed during the resolution process.
     *
     * @return long number of infeasible moves
     */
    @Deprecated
    public long getNbInfeasibleMoves() {
        ls.checkEnv();
        return EntryPoint.attrsGetLong(attrsPtr, "nbInfeasibleMoves");
    }

    /**
     * Returns the percentage of accepted moves.
     *
     * @return double percentage of accepted moves
     */
    @Deprecated
    public double getPercentAcceptedMoves() {
        ls.checkEnv();
        // Percentages are read as stored natively; this class computes none of them from the move
        // counts.
        return EntryPoint.attrsGetDouble(attrsPtr, "percentAcceptedMoves");
    }

    /**
     * Returns the percentage of improving moves.
     *
     * @return double percentage of improving moves
     */
    @Deprecated
    public double getPercentImprovingMoves() {
        ls.checkEnv();
        return EntryPoint.attrsGetDouble(attrsPtr, "percentImprovingMoves");
    }

    /**
     * Returns the percentage of rejected moves.
     * 
     * @return double percentage of rejected moves
     * 
     */
    @Deprecated
    public double getPercentRejectedMoves() {
        ls.checkEnv();
        return EntryPoint.attrsGetDouble(attrsPtr, "percentRejectedMoves");
    }

    /**
     * Returns the percentage of infeasible moves.
     *
     * @return double percentage of infeasible moves
     */
    @Deprecated
    public double getPercentInfeasibleMoves() {
        ls.checkEnv();
        return EntryPoint.attrsGetDouble(attrsPtr, "percentInfeasibleMoves");
    }

    /**
     * @return String format of the statistics object
     */
    @Override
    public String toString() {
        ls.checkEnv();
        // Formats the native statistics attributes as they are at the time of the call.
        return EntryPoint.attrsToString(attrsPtr);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Hash depends only on the parent solver: 59 * 3 + ls.hashCode(), so 177 + h, or 177 when
        // ls is null.
        hash = 59 * hash + (ls != null ? ls.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof LSStatistics)) {
            return false;
        }
        final LSStatistics other = (LSStatistics) obj;
        // Equal when the parents are equal, that is when both wrap the same native solver pointer.
        return other.ls.equals(this.ls);
    }
}
