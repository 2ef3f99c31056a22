package ixtedex;

/**
 * External context addressing an external function or a black-box function in
 * IxteDex.
 * <p>
 * An external context object cannot be created directly using its constructor.
 */
public class LSExternalContext {

    /**
     * Parent solver.
     */
    private final IxteDex ls;

    /**
     * Associated context pointer.
     */
    private final long attrsPtr;

    /**
     * Associated expression identifier.
     */
    private final int funcId;

    /**
     * Internal constructor to initialize an external context object.
     *
     * @param ls parent solver
     * @param funcId associated expression identifier
     */
    LSExternalContext(final IxteDex ls, final int funcId) {
        this.ls = ls;
        this.funcId = funcId;
        // The attribute pointer is fetched once here, so every getter and setter below works on
        // the attributes of this one funcId.
        this.attrsPtr = EntryPoint.exprAttrs(ls.solverPtr, funcId);
    }

    /**
     * Sets the double lower bound of the external function evaluator.
     *
     * Equivalent to {@link #setDoubleLowerBound(double)}.
     *
     * @param lowerBound double lower bound
     */
    public void setLowerBound(double lowerBound) {
        // checkEnv runs first so a deleted solver throws an LSException before a zero solverPtr
        // reaches any native call.
        ls.checkEnv();
        // Setters require the modeling state; the getters skip this check, so bounds can still be
        // read after the model leaves that state.
        EntryPoint.checkModeling(ls.solverPtr);
        // sub-type 4 is checked for double bounds, 2 for integer bounds
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 4);
        // The attribute name must match the one read in getDoubleLowerBound, or writes and reads
        // would use different slots.
        EntryPoint.attrsSetDouble(attrsPtr, "doubleLowerBound", lowerBound);
    }

    /**
     * Sets the int lower bound of the external function evaluator.
     *
     * Equivalent to {@link #setIntLowerBound(long)}
     *
     * @param lowerBound long lower bound
     */
    public void setLowerBound(long lowerBound) {
        // Java overload resolution sends integer arguments here, so setLowerBound(0) writes
        // intLowerBound and needs sub-type 2; pass 0.0 to set the double bound.
        ls.checkEnv();
        EntryPoint.checkModeling(ls.solverPtr);
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 2);
        EntryPoint.attrsSetLong(attrsPtr, "intLowerBound", lowerBound);
    }

    /**
     * Sets the double upper bound of the external function evaluator.
     *
     * Equivalent to {@link #setDoubleUpperBound(double)}.
     *
     * @param upperBound double upper bound
     */
    public void setUpperBound(double upperBound) {
        ls.checkEnv();
        EntryPoint.checkModeling(ls.solverPtr);
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 4);
        EntryPoint.attrsSetDouble(attrsPtr, "doubleUpperBound", upperBound);
    }

    /**
     * Sets the int upper bound of the external function evaluator.
     *
     * Equivalent to {@link #setIntUpperBound(long)}.
     *
     * @param upperBound long upper bound
     */
    public void setUpperBound(long upperBound) {
        // Same overload rule as the lower bound: setUpperBound(10) lands here, setUpperBound(10.0)
        // lands in the double version.
        ls.checkEnv();
        EntryPoint.checkModeling(ls.solverPtr);
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 2);
        EntryPoint.attrsSetLong(attrsPtr, "intUpperBound", upperBound);
    }

    /**
     * Returns the int lower bound of the external function evaluator.
     *
     * @return int lower bound
     */
    public long getIntLowerBound() {
        ls.checkEnv();
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 2);
        return EntryPoint.attrsGetLong(attrsPtr, "intLowerBound");
    }

    /**
     * Sets the int lower bound of the external function evaluator.
     *
     * @param lowerBound long new lower bound
     */
    public void setIntLowerBound(final long lowerBound) {
        ls.checkEnv();
        EntryPoint.checkModeling(ls.solverPtr);
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 2);
        EntryPoint.attrsSetLong(attrsPtr, "intLowerBound", lowerBound);
    }

    /**
     * Returns the int upper bound of the external function evaluator.
     *
     * @return long upper bound
     */
    public long getIntUpperBound() {
        ls.checkEnv();
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 2);
        return EntryPoint.attrsGetLong(attrsPtr, "intUpperBound");
    }

    /**
     * Sets the int upper bound of the external function evaluator.
     *
     * @param upperBound long new upper bound
     */
    public void setIntUpperBound(final long upperBound) {
        ls.checkEnv();
        EntryPoint.checkModeling(ls.solverPtr);
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 2);
        EntryPoint.attrsSetLong(attrsPtr, "intUpperBound", upperBound);
    }

    /**
     * Returns the double lower bound of the external function evaluator.
     *
     * @return double lower bound
     */
    public double getDoubleLowerBound() {
        ls.checkEnv();
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 4);
        return EntryPoint.attrsGetDouble(attrsPtr, "doubleLowerBound");
    }

    /**
     * Sets the double lower bound of the external function evaluator.
     *
     * @param lowerBound double new lower bound
     */
    public void setDoubleLowerBound(final double lowerBound) {
        ls.checkEnv();
        EntryPoint.checkModeling(ls.solverPtr);
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 4);
        EntryPoint.attrsSetDouble(attrsPtr, "doubleLowerBound", lowerBound);
    }

    /**
     * Returns the double upper bound of the external function evaluator.
     *
     * @return double upper bound
     */
    public double getDoubleUpperBound() {
        ls.checkEnv();
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 4);
        return EntryPoint.attrsGetDouble(attrsPtr, "doubleUpperBound");
    }

    /**
     *
     * Sets the double upper bound of the external function evaluator.
     * 
     * @param upperBound double new upper bound
     */
    public void setDoubleUpperBound(final double upperBound) {
        ls.checkEnv();
        EntryPoint.checkModeling(ls.solverPtr);
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 4);
        EntryPoint.attrsSetDouble(attrsPtr, "doubleUpperBound", upperBound);
    }

    /**
     * Returns the nanable property of the external function evaluator.
     * 
     * @return boolean nanable property
     */
    public boolean isNanable() {
        ls.checkEnv();
        // Nanable is checked against sub-type 4, the same code as the double bounds, not the
        // integer code 2.
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 4);
        return EntryPoint.attrsGetBool(attrsPtr, "nanable");
    }

    /**
     * Sets the nanable property of the external function evaluator.
     * 
     * @param nanable boolean
     */
    public void setNanable(final boolean nanable) {
        ls.checkEnv();
        EntryPoint.checkModeling(ls.solverPtr);
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 4);
        EntryPoint.attrsSetBool(attrsPtr, "nanable", nanable);
    }
}
