/*
 * Reads and writes the settings of one black-box function expression, namely its integer or double
 * bounds, a nanable flag and an evaluation limit, as named values in that expression's native
 * attribute set. The attribute handle is fetched once at construction from the function's
 * expression index. Each method then calls checkEnv, runs native checks on the solver state and
 * the function's subtype, and reads or writes one named attribute.
 */
package ixtedex;

public class LSBlackBoxContext {
	
	private final IxteDex ls;
	private final long attrsPtr;
    private final int funcId;

    LSBlackBoxContext(IxteDex ls, int funcId) {
		this.ls = ls;
        this.funcId = funcId;
        // Cached for the object's lifetime, so every later call addresses the attribute set that
        // expression funcId had at construction.
        this.attrsPtr = EntryPoint.exprAttrs(ls.solverPtr, funcId);
	}

    // Native subtype codes: 2 = int, 4 = double
    public void setLowerBound(long lb) {
        ls.checkEnv();
        // Setters run checkModeling before the subtype check, while the getters skip it and run
        // only the subtype check.
        EntryPoint.checkModeling(ls.solverPtr);
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 2);
        EntryPoint.attrsSetLong(attrsPtr, "intLowerBound", lb);
    }

    public void setLowerBound(double lb) {
        ls.checkEnv();
        EntryPoint.checkModeling(ls.solverPtr);
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 4);
        EntryPoint.attrsSetDouble(attrsPtr, "doubleLowerBound", lb);
    }

    public void setUpperBound(long ub) {
        ls.checkEnv();
        EntryPoint.checkModeling(ls.solverPtr);
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 2);
        EntryPoint.attrsSetLong(attrsPtr, "intUpperBound", ub);
    }

    public void setUpperBound(double ub) {
        ls.checkEnv();
        EntryPoint.checkModeling(ls.solverPtr);
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 4);
        EntryPoint.attrsSetDouble(attrsPtr, "doubleUpperBound", ub);
    }

    public long getIntLowerBound() {
        ls.checkEnv();
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 2);
        return EntryPoint.attrsGetLong(attrsPtr, "intLowerBound");
    }

    public void setIntLowerBound(long intLowerBound) {
        ls.checkEnv();
        EntryPoint.checkModeling(ls.solverPtr);
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 2);
        EntryPoint.attrsSetLong(attrsPtr, "intLowerBound", intLowerBound);
    }

    public long getIntUpperBound() {
        ls.checkEnv();
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 2);
        return EntryPoint.attrsGetLong(attrsPtr, "intUpperBound");
    }

    public void setIntUpperBound(long intUpperBound) {
        ls.checkEnv();
        EntryPoint.checkModeling(ls.solverPtr);
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 2);
        EntryPoint.attrsSetLong(attrsPtr, "intUpperBound", intUpperBound);
    }

    public double getDoubleLowerBound() {
        ls.checkEnv();
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 4);
        return EntryPoint.attrsGetDouble(attrsPtr, "doubleLowerBound");
    }

    public void setDoubleLowerBound(double doubleLowerBound) {
        ls.checkEnv();
        EntryPoint.checkModeling(ls.solverPtr);
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 4);
        EntryPoint.attrsSetDouble(attrsPtr, "doubleLowerBound", doubleLowerBound);
    }

    public double getDoubleUpperBound() {
        ls.checkEnv();
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 4);
        return EntryPoint.attrsGetDouble(attrsPtr, "doubleUpperBound");
    }

    public void setDoubleUpperBound(double doubleUpperBound) {
        ls.checkEnv();
        EntryPoint.checkModeling(ls.solverPtr);
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 4);
        EntryPoint.attrsSetDouble(attrsPtr, "doubleUpperBound", doubleUpperBound);
    }

    /**
     * The nanable flag is handled only for double-subtype functions: both its getter and its
     * setter check subtype 4.
     */
    public boolean isNanable() {
        ls.checkEnv();
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 4);
        return EntryPoint.attrsGetBool(attrsPtr, "nanable");
    }

    public void setNanable(boolean nanable) {
        ls.checkEnv();
        EntryPoint.checkModeling(ls.solverPtr);
        EntryPoint.checkExprSubType(ls.solverPtr, funcId, 4);
        EntryPoint.attrsSetBool(attrsPtr, "nanable", nanable);
    }

    /**
     * evaluationLimit applies to both subtypes, so neither of its accessors checks the subtype.
     */
    public int getEvaluationLimit() {
        ls.checkEnv();
        return EntryPoint.attrsGetInt(attrsPtr, "evaluationLimit");
    }

    public void setEvaluationLimit(int evaluationLimit) {
        ls.checkEnv();
        // Uses checkStopped rather than the checkModeling that the bound setters run.
        EntryPoint.checkStopped(ls.solverPtr);
        EntryPoint.attrsSetInt(attrsPtr, "evaluationLimit", evaluationLimit);
    }

}
