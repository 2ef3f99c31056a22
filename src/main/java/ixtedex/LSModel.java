/*
 * Builds and inspects a problem in the native solver. Every method calls the parent's checkEnv
 * guard and forwards to EntryPoint with the solver pointer taken from the parent at construction.
 * Expressions are handled by integer ids wrapped in LSExpression objects tied to this model, and
 * methods that take expressions first check with checkSameModel that each one belongs here. Enums
 * cross the boundary as ordinals, so the order of their constants is part of the contract.
 * External and black-box functions add a native hook to the parent's hooks list before the
 * function expression is created.
 */
package ixtedex;

/**
 * IxteDex model: the expressions, constraints and objectives of a problem.
 * <p>
 * A model cannot be created directly using its constructor. It is created
 * from the IxteDex object by calling {@link IxteDex#getModel()}.
 */
public class LSModel {

    /**
     * Parent solver.
     */
    final IxteDex ls;

    /**
     * Native solver pointer, read by the expressions of this model.
     */
    final long solverPtr;

    /**
     * Internal constructor to initialize a model.
     *
     * @param ls parent solver
     */
    LSModel(final IxteDex ls) {
        this.ls = ls;
        // The pointer is copied once, so this model keeps addressing the native solver its parent
        // had when this model was built.
        this.solverPtr = ls.solverPtr;
    }

    /**
     * Throws an Api error when the expression belongs to another model.
     */
    void checkSameModel(final LSExpression expr) {
        // This is an identity comparison: an expression counts as foreign unless it was wrapped
        // with this very model object.
        if (expr.model != this) {
            // The resulting message reads "The expression belongs to another model (file LSModel,
            // function checkSameModel, line -1)".
            throw new LSException(LSErrorCode.Api.ordinal(), "LSModel", "checkSameModel",
                    "The expression belongs to another model", -1);
        }
    }

    /**
     * Creates an int constant.
     *
     * @param value long value of the constant
     * @return the constant expression
     */
    public LSExpression createConstant(final long value) {
        ls.checkEnv();
        return new LSExpression(this, EntryPoint.createIntConstant(solverPtr, value));
    }

    /**
     * Creates a double constant.
     *
     * @param value double value of the constant
     * @return the constant expression
     */
    public LSExpression createConstant(final double value) {
        ls.checkEnv();
        return new LSExpression(this, EntryPoint.createDoubleConstant(solverPtr, value));
    }

    /**
     * Creates an expression of the given operator on the given operands.
     *
     * @param operator operator of the expression
     * @param operands operands of the expression
     * @return the new expression
     */
    public LSExpression createExpression(final LSOperator operator, final LSExpression... operands) {
        ls.checkEnv();
        // All operands are checked and their ids gathered before any native call, so a foreign
        // operand throws before anything is created in the model.
        final int[] ids = new int[operands.length];
        for (int i = 0; i < ids.length; i++) {
            checkSameModel(operands[i]);
            ids[i] = operands[i].exprId;
        }
        // The operator crosses as its ordinal, so the position of each constant in LSOperator is
        // what the native side receives.
        final int op = operator.ordinal();
        // Zero to three operands use fixed-arity entry points; four or more pass the id array with
        // its length, so Sum of x, y, z and w goes through createExpressionN with length 4.
        switch (ids.length) {
            case 0:
                return new LSExpression(this, EntryPoint.createExpression(solverPtr, op));
            case 1:
                return new LSExpression(this, EntryPoint.createExpression1(solverPtr, op, ids[0]));
            case 2:
                return new LSExpression(this, EntryPoint.createExpression2(solverPtr, op, ids[0], ids[1]));
            case 3:
                return new LSExpression(this, EntryPoint.createExpression3(solverPtr, op, ids[0], ids[1], ids[2]));
            default:
                return new LSExpression(this, EntryPoint.createExpressionN(solverPtr, op, ids, ids.length));
        }
    }

    /**
     * Creates an int external function, called with its arguments wherever the model calls it.
     *
     * @param function the function
     * @return the function expression
     */
    public LSExpression createIntExternalFunction(final LSIntExternalFunction function) {
        ls.checkEnv();
        // The hook ties the Java function to this solver, and adding it to ls.hooks keeps a record
        // of every hook handed to the native side.
        final long hook = EntryPoint.createIntExternalFunctionHook(ls, function);
        ls.hooks.add(hook);
        return new LSExpression(this, EntryPoint.createIntExternalFunction(solverPtr,
                EntryPoint.intExternalFunctionHandler(), hook));
    }

    /**
     * Creates a double external function, called with its arguments wherever the model calls it.
     *
     * @param function the function
     * @return the function expression
     */
    public LSExpression createDoubleExternalFunction(final LSDoubleExternalFunction function) {
        ls.checkEnv();
        final long hook = EntryPoint.createDoubleExternalFunctionHook(ls, function);
        // Same hook pattern as the int version, using the double hook factory and the double
        // handler.
        ls.hooks.add(hook);
        return new LSExpression(this, EntryPoint.createDoubleExternalFunction(solverPtr,
                EntryPoint.doubleExternalFunctionHandler(), hook));
    }

    /**
     * Creates a double black-box function, called with its arguments wherever the model calls it.
     *
     * @param function the function
     * @return the function expression
     */
    public LSExpression createDoubleBlackBoxFunction(final LSDoubleBlackBoxFunction function) {
        ls.checkEnv();
        // Black-box functions follow the same hook pattern; their evaluation limit and bounds are
        // then set through the expression's black-box context.
        final long hook = EntryPoint.createDoubleBlackBoxFunctionHook(ls, function);
        ls.hooks.add(hook);
        return new LSExpression(this, EntryPoint.createDoubleBlackBoxFunction(solverPtr,
                EntryPoint.doubleBlackBoxFunctionHandler(), hook));
    }

    /**
     * Gets an expression by its index.
     *
     * @param index index of the expression
     * @return the expression
     */
    public LSExpression getExpression(final int index) {
        ls.checkEnv();
        // The index is validated natively first and then used directly as the expression id, so
        // getExpression(3) wraps id 3.
        EntryPoint.checkExprIndex(solverPtr, index);
        return new LSExpression(this, index);
    }

    /**
     * Gets an expression by its name.
     *
     * @param name name of the expression
     * @return the expression
     */
    public LSExpression getExpression(final String name) {
        ls.checkEnv();
        // No Java-side check is made here; an unknown name is left to the native lookup.
        return new LSExpression(this, EntryPoint.expressionWithName(solverPtr, name));
    }

    /**
     * @return the number of expressions in the model
     */
    public int getNbExpressions() {
        ls.checkEnv();
        return EntryPoint.nbExpressions(solverPtr);
    }

    /**
     * @return the number of operands of all the expressions of the model
     */
    public int getNbOperands() {
        ls.checkEnv();
        return EntryPoint.nbOperands(solverPtr);
    }

    /**
     * @return the number of decisions in the model
     */
    public int getNbDecisions() {
        ls.checkEnv();
        return EntryPoint.nbDecisions(solverPtr);
    }

    /**
     * Gets a decision by its position among the decisions.
     *
     * @param index index of the decision
     * @return the decision
     */
    public LSExpression getDecision(final int index) {
        ls.checkEnv();
        // The index counts among decisions only, not among all expressions, so it need not equal
        // the id of the expression it wraps.
        return new LSExpression(this, EntryPoint.decision(solverPtr, index));
    }

    /**
     * Adds a constraint: the expression must be true in a feasible solution.
     *
     * @param expr boolean expression
     */
    public void addConstraint(final LSExpression expr) {
        ls.checkEnv();
        checkSameModel(expr);
        // Only the id crosses; whether the expression is boolean is left to the native side.
        EntryPoint.addConstraint(solverPtr, expr.exprId);
    }

    /**
     * Removes the constraint at the given position among the constraints.
     *
     * @param index index of the constraint
     */
    public void removeConstraint(final int index) {
        ls.checkEnv();
        // Removal by position takes no expression, so no model check is made and the index is
        // passed on as given.
        EntryPoint.removeConstraint(solverPtr, index);
    }

    /**
     * Removes the given constraint.
     *
     * @param expr the constraint expression
     */
    public void removeConstraint(final LSExpression expr) {
        ls.checkEnv();
        checkSameModel(expr);
        // Removal by expression finds the constraint by its id, as EnvironmentTest does after
        // reopening the model.
        EntryPoint.removeConstraintWithExpr(solverPtr, expr.exprId);
    }

    /**
     * @return the number of constraints in the model
     */
    public int getNbConstraints() {
        ls.checkEnv();
        return EntryPoint.nbConstraints(solverPtr);
    }

    /**
     * Gets a constraint by its position among the constraints.
     *
     * @param index index of the constraint
     * @return the constraint expression
     */
    public LSExpression getConstraint(final int index) {
        ls.checkEnv();
        return new LSExpression(this, EntryPoint.constraint(solverPtr, index));
    }

    /**
     * Adds an objective, optimized in the given direction after the objectives already added.
     *
     * @param expr the objective expression
     * @param direction Minimize or Maximize
     */
    public void addObjective(final LSExpression expr, final LSObjectiveDirection direction) {
        ls.checkEnv();
        checkSameModel(expr);
        // Objectives are ranked in the order they are added, and the direction crosses as its
        // ordinal: Minimize is 0 and Maximize is 1.
        EntryPoint.addObjective(solverPtr, expr.exprId, direction.ordinal());
    }

    /**
     * Removes the objective at the given position among the objectives.
     *
     * @param index index of the objective
     */
    public void removeObjective(final int index) {
        ls.checkEnv();
        EntryPoint.removeObjective(solverPtr, index);
    }

    /**
     * @return the number of objectives in the model
     */
    public int getNbObjectives() {
        ls.checkEnv();
        return EntryPoint.nbObjectives(solverPtr);
    }

    /**
     * Gets an objective by its position among the objectives.
     *
     * @param index index of the objective
     * @return the objective expression
     */
    public LSExpression getObjective(final int index) {
        ls.checkEnv();
        return new LSExpression(this, EntryPoint.objective(solverPtr, index));
    }

    /**
     * Gets the direction of an objective.
     *
     * @param index index of the objective
     * @return Minimize or Maximize
     */
    public LSObjectiveDirection getObjectiveDirection(final int index) {
        ls.checkEnv();
        // The native ordinal indexes LSObjectiveDirection.values(), so 1 reads back as Maximize; a
        // value outside the enum throws ArrayIndexOutOfBoundsException.
        return LSObjectiveDirection.values()[EntryPoint.objectiveDirection(solverPtr, index)];
    }

    /**
     * Closes the model; it can be solved but no longer changed.
     */
    public void close() {
        ls.checkEnv();
        // Throughout the tests the model is closed before solve and before values are read, and is
        // reopened with open before any further change.
        EntryPoint.close(solverPtr);
    }

    /**
     * Opens the model again for changes.
     */
    public void open() {
        ls.checkEnv();
        EntryPoint.open(solverPtr);
    }

    /**
     * @return true if the model is closed
     */
    public boolean isClosed() {
        ls.checkEnv();
        return EntryPoint.isClosed(solverPtr);
    }

    /**
     * @return string format of the model
     */
    @Override
    public String toString() {
        ls.checkEnv();
        return EntryPoint.modelToString(solverPtr);
    }
}
