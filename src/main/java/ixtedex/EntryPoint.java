/*
 * Declares the Java side of a native solver library as static native methods, with no Java logic
 * beyond loading that library when the class is first initialized. Native state is reached only
 * through opaque long handles and int expression indexes: one call returns a handle and others
 * take it back. For example, createSolver's result feeds the solverPtr parameters, exprAttrs's
 * feeds attrsPtr, bestSolution's feeds solutionPtr and solutionBufferValue's feeds bufferPtr.
 * Callbacks, external functions and log writers are wired by pairing a handler address from one of
 * the *Handler methods with a hook from a create*Hook method. Wrapper classes such as LSExpression
 * and LSBlackBoxContext keep only these handles and indexes and route their operations through
 * here.
 */
package ixtedex;

import java.io.Writer;

/// NOT TO BE USED BY USERS (INTERNAL)
class EntryPoint {

	static {
		// Runs once, at class initialization, before any native method of this class can be
		// invoked; if the library is not found on the library path, System.loadLibrary throws
		// UnsatisfiedLinkError and the class fails to initialize.
		System.loadLibrary("ixtedex100");
	}

	/**
	 * Returns the long handle that the solverPtr parameters below take, and that deleteSolver
	 * takes back.
	 */
	public static final native long createSolver();

    public static final native void deleteSolver(long solverPtr);

    public static final native int state(long solverPtr);

    public static final native void solve(long solverPtr);

    public static final native void stop(long solverPtr);

    public static final native void saveEnvironment(long solverPtr, String filename);

    public static final native void loadEnvironment(long solverPtr, String filename);

    public static final native long stats(long solverPtr);

    public static final native long params(long solverPtr);

    /**
     * LSExpression calls this afresh on each value read or write and passes the result straight
     * into a solution* method, so it keeps no solution handle in a field.
     */
    public static final native long bestSolution(long solverPtr);

    public static final native String toString(long solverPtr);

    public static final native void computeIIS(long solverPtr);

    public static final native int iisCause(long solverPtr, int index);

    public static final native int iisNbCauses(long solverPtr);

    public static final native String iisToString(long solverPtr);

    /**
     * Registration is keyed by type, handlerPtr and hookPtr together. removeCallback takes the
     * same three values and returns a boolean result.
     */
    public static final native void addCallback(long solverPtr, int type, long handlerPtr, long hookPtr);

    public static final native boolean removeCallback(long solverPtr, int type, long handlerPtr, long hookPtr);

    /**
     * Has the same handler-and-hook shape as addCallback, plus an int log level;
     * createLogWriterHook is the hook creator that takes a Writer.
     */
    public static final native void setLogWriter(long solverPtr, long handlerPtr, long hookPtr, int logLevel);

    /**
     * addPhase and phase both return a long of the kind that the phasePtr parameters of
     * phaseParams, phaseStats and phaseToString take.
     */
    public static final native long addPhase(long solverPtr);

    public static final native long phase(long solverPtr, int index);

    public static final native int nbPhases(long solverPtr);

    public static final native long phaseParams(long phasePtr);

    public static final native long phaseStats(long phasePtr);

    public static final native String phaseToString(long phasePtr);

    /**
     * The attrs* accessors address one value by its string name within the attribute set given by
     * attrsPtr; LSBlackBoxContext gets that handle from exprAttrs and uses names such as
     * intLowerBound, doubleUpperBound, nanable and evaluationLimit. Getters and setters come in
     * bool, int, long, double and String forms.
     */
    public static final native boolean attrsIsDefined(long attrsPtr, String name);

    public static final native int attrsType(long attrsPtr, String name);

    public static final native boolean attrsGetBool(long attrsPtr, String name);

    public static final native void attrsSetBool(long attrsPtr, String name, boolean value);

    public static final native int attrsGetInt(long attrsPtr, String name);

	public static final native void attrsSetInt(long attrsPtr, String name, int value);

    public static final native long attrsGetLong(long attrsPtr, String name);

    public static final native void attrsSetLong(long attrsPtr, String name, long value);

    public static final native double attrsGetDouble(long attrsPtr, String name);

    public static final native void attrsSetDouble(long attrsPtr, String name, double value);

    public static final native String attrsGetString(long attrsPtr, String name);

    public static final native void attrsSetString(long attrsPtr, String name, String value);

    public static final native String attrsToString(long attrsPtr);

    public static final native void close(long solverPtr);

    public static final native void open(long solverPtr);

    public static final native boolean isClosed(long solverPtr);

    /**
     * Both constant creators return an int expression index of the kind exprAddOperand and
     * exprSetOperand accept as operands; LSExpression passes the result straight in, so each call
     * adds a new constant to the model.
     */
    public static final native int createIntConstant(long solverPtr, long value);

    public static final native int createDoubleConstant(long solverPtr, double value);

    /**
     * Each external or black-box function creator takes a handler address and a hook handle and
     * returns an int expression index, as the other create* methods do.
     */
    public static final native int createIntExternalFunction(long solverPtr, long intExternalFunctionHandlerPtr, long hookPtr);

    public static final native int createDoubleExternalFunction(long solverPtr, long doubleExternalFunctionHandlerPtr, long hookPtr);

    public static final native int createIntBlackBoxFunction(long solverPtr, long intBlackBoxFunctionHandlerPtr, long hookPtr);

    public static final native int createDoubleBlackBoxFunction(long solverPtr, long doubleBlackBoxFunctionHandlerPtr, long hookPtr);

    /**
     * createExpression, createExpression1, createExpression2 and createExpression3 take zero to
     * three operand indexes directly; createExpressionN takes an array plus a separate count
     * argument.
     */
    public static final native int createExpression(long solverPtr, int operator);

    public static final native int createExpression1(long solverPtr, int operator, int e1);

    public static final native int createExpression2(long solverPtr, int operator, int e1, int e2);

    public static final native int createExpression3(long solverPtr, int operator, int e1, int e2, int e3);

    public static final native int createExpressionN(long solverPtr, int operator, int[] exprs, int count);

    public static final native int nbExpressions(long solverPtr);

    public static final native int nbConstraints(long solverPtr);

    public static final native int nbObjectives(long solverPtr);

    public static final native int nbDecisions(long solverPtr);

    public static final native int nbOperands(long solverPtr);

    public static final native int constraint(long solverPtr, int index);

    public static final native void addConstraint(long solverPtr, int e);

    public static final native void removeConstraint(long solverPtr, int c);

    public static final native void removeConstraintWithExpr(long solverPtr, int e);

    public static final native int objective(long solverPtr, int index);

    public static final native int objectiveDirection(long solverPtr, int index);

    public static final native void addObjective(long solverPtr, int e, int dir);

    public static final native void removeObjective(long solverPtr, int o);

    public static final native int decision(long solverPtr, int index);

    public static final native int expressionWithName(long solverPtr, String name);

    public static final native boolean exprIsObjective(long solverPtr, int expr);

    public static final native boolean exprIsDecision(long solverPtr, int expr);

    public static final native boolean exprIsConstraint(long solverPtr, int expr);

    /**
     * LSExpression uses the returned int as an index into LSOperator.values(), so it is read as an
     * LSOperator ordinal.
     */
    public static final native int exprOperator(long solverPtr, int expr);

    public static final native int exprType(long solverPtr, int expr);

    public static final native int exprSubType(long solverPtr, int expr);

    /**
     * LSBlackBoxContext fetches this handle once in its constructor and reuses it for every later
     * attribute read and write.
     */
    public static final native long exprAttrs(long solverPtr, int expr);

    public static final native int exprNbOperands(long solverPtr, int expr);

    public static final native int exprOperand(long solverPtr, int expr, int index);

    public static final native void exprSetOperand(long solverPtr, int expr, int index, int opexpr);

    public static final native void exprAddOperand(long solverPtr, int expr, int opexpr);

    public static final native void exprAddOperands(long solverPtr, int expr, int[] opexprs, int count);

    public static final native String exprName(long solverPtr, int expr);

    public static final native void exprSetName(long solverPtr, int expr, String name);

    public static final native String exprToString(long solverPtr, int expr);

    public static final native String modelToString(long solverPtr);

    public static final native long intObjectiveThreshold(long solverPtr, int objectiveIndex);

    public static final native double doubleObjectiveThreshold(long solverPtr, int objectiveIndex);

    public static final native void setIntObjectiveThreshold(long solverPtr, int index, long threshold);

    public static final native void setDoubleObjectiveThreshold(long solverPtr, int index, double threshold);

    /**
     * The solution* methods take the handle from bestSolution; their expressionIndex parameters
     * receive the same int that LSExpression passes as expr to the model methods.
     */
    public static final native int solutionStatus(long solutionPtr);

    public static final native void solutionClear(long solutionPtr);

    public static final native boolean solutionIsViolated(long solutionPtr, int expressionIndex);

    public static final native boolean solutionIsUndefined(long solutionPtr, int expressionIndex);

    public static final native long solutionIntObjectiveBound(long solutionPtr, int objectiveIndex);

    public static final native double solutionDoubleObjectiveBound(long solutionPtr, int objectiveIndex);

    public static final native long solutionIntValue(long solutionPtr, int expressionIndex);

    public static final native double solutionDoubleValue(long solutionPtr, int expressionIndex);

    /**
     * Returns a buffer handle rather than a value; LSExpression wraps it in an LSCollection or
     * LSArray, and the buffer* methods below read it.
     */
    public static final native long solutionBufferValue(long solutionPtr, int expressionIndex);

    public static final native void solutionSetIntValue(long solutionPtr, int expressionIndex, long value);

    public static final native void solutionSetDoubleValue(long solutionPtr, int expressionIndex, double value);

    public static final native void solutionCollectionClear(long solutionPtr, int expressionIndex);

    public static final native void solutionCollectionAdd(long solutionPtr, int expressionIndex, long value);

    /**
     * The buffer* methods take a bufferPtr such as the one LSBlackBoxArgumentValues holds, where
     * bufferType's result is compared with the codes 1, 2 and 4.
     */
    public static final native int bufferCount(long bufferPtr);

    public static final native int bufferType(long bufferPtr, int index);

    public static final native long bufferGetInt(long bufferPtr, int index);

    public static final native double bufferGetDouble(long bufferPtr, int index);

    public static final native long bufferGetBuffer(long bufferPtr, int index);

    public static final native boolean bufferContainsInt(long bufferPtr, long value);

    public static final native boolean bufferContainsDouble(long bufferPtr, double value);

    /**
     * The copy methods take the destination array and a count separately; LSBlackBoxArgumentValues
     * passes the array's own length as the count.
     */
    public static final native void bufferCopyInt(long bufferPtr, long[] output, int count);

    public static final native void bufferCopyDouble(long bufferPtr, double[] output, int count);

    public static final native String bufferToString(long bufferPtr);

    public static final native int versionCode();

	public static final native long globals();

	/**
	 * Each check* method returns a boolean; the shown callers invoke them as statements placed
	 * before the operation they guard.
	 */
	public static final native boolean checkPausedOrStopped(long solverPtr);

	public static final native boolean checkNotRunning(long solverPtr);

	public static final native boolean checkModeling(long solverPtr);

	public static final native boolean checkStopped(long solverPtr);

    public static final native boolean checkExprIndex(long solverPtr, int expr);

    public static final native boolean checkExprType(long solverPtr, int expr, int type);

    public static final native boolean checkExprSubType(long solverPtr, int expr, int subtype);

    public static final native boolean checkBufferType(long bufferPtr, int index, int type);

    public static final native boolean checkOperator(long solverPtr, int expr, int operator);

	/**
	 * Unlike addCallback, this takes no solver handle, so it is set without reference to any one
	 * solver.
	 */
	public static final native void setExceptionCallback(long handlerPtr, long hookPtr);

    /**
     * These return native handler addresses, which the handler parameters above take.
     */
    public static final native long exceptionHandler();
	
	public static final native long callbackHandler();

	public static final native long intExternalFunctionHandler();

	public static final native long doubleExternalFunctionHandler();

	public static final native long intBlackBoxFunctionHandler();

	public static final native long doubleBlackBoxFunctionHandler();

    public static final native long logWriterHandler();
	
	/**
	 * The create*Hook methods return long hook handles; all but createExceptionHook take the
	 * IxteDex instance together with a Java callback, function or Writer object.
	 */
	public static final native long createExceptionHook();
	
	public static final native long createCallbackHook(IxteDex ls, LSCallbackType type, LSCallback callback);

	public static final native long createIntExternalFunctionHook(IxteDex ls, LSIntExternalFunction func);

	public static final native long createDoubleExternalFunctionHook(IxteDex ls, LSDoubleExternalFunction func);

	public static final native long createDoubleBlackBoxFunctionHook(IxteDex ls, LSDoubleBlackBoxFunction func);

    public static final native long createLogWriterHook(IxteDex ls, Writer writer);

	/**
	 * Takes back a hook handle returned by one of the create*Hook methods.
	 */
	public static final native void deleteHook(long hookPtr);
	
}
