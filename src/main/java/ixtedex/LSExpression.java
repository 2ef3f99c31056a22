/*
 * Wraps one expression of a native model as the pair of its LSModel and its int index, holding no
 * other state. Structural queries and edits (operator, type, operands, name) go to the model
 * through the solver handle, while value reads and writes go to whatever bestSolution returns at
 * the moment of the call. Most methods first call checkEnv on the model's IxteDex. Numeric
 * operands are turned into new constant expressions before being attached. The context getters
 * check the operator before wrapping the index in an external or black-box context.
 */
package ixtedex;

import java.util.Arrays;

public class LSExpression {

    final LSModel model;
    /**
     * Two wrappers are equal when they share model and index, so the fresh wrapper getOperand
     * returns on each call still compares equal to an earlier one for the same operand.
     */
    final int exprId;

    LSExpression(LSModel model, int exprId) {
        // Runs for every wrapper created, including those getOperand builds, so reading an operand
        // also passes through checkNotRunning.
        EntryPoint.checkNotRunning(model.solverPtr);
        this.model = model;
        this.exprId = exprId;
    }

    public LSModel getModel() {
        model.ls.checkEnv();
        return model;
    }

    public IxteDex getIxteDex() {
        model.ls.checkEnv();
        return model.ls;
    }

    public LSOperator getOperator() {
        model.ls.checkEnv();
        int operator = EntryPoint.exprOperator(model.solverPtr, exprId);
        // The native operator code is used as an index into LSOperator.values(), so the enum's
        // declaration order must match the native codes; a code outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        return LSOperator.values()[operator];
    }

    public int getIndex() {
        model.ls.checkEnv();
        return exprId;
    }

    public boolean isConstant() {
        model.ls.checkEnv();
        return (EntryPoint.exprOperator(model.solverPtr, exprId) == LSOperator.Const.ordinal());
    }

    public boolean isDecision() {
        model.ls.checkEnv();
        return EntryPoint.exprIsDecision(model.solverPtr, exprId);
    }

    public boolean isConstraint() {
        model.ls.checkEnv();
        return EntryPoint.exprIsConstraint(model.solverPtr, exprId);
    }

    public boolean isObjective() {
        model.ls.checkEnv();
        return EntryPoint.exprIsObjective(model.solverPtr, exprId);
    }

    // Native type codes: 1 = bool, 2 = int, 4 = double, 8 = array, 16 = collection, 32 = function
    public boolean isDouble() {
        model.ls.checkEnv();
        return (EntryPoint.exprType(model.solverPtr, exprId) == 4);
    }

    public boolean isInt() {
        model.ls.checkEnv();
        int type = EntryPoint.exprType(model.solverPtr, exprId);
        // Type 1 is accepted as well, so a bool expression reports true from both isBool and
        // isInt.
        return (type == 1 || type == 2);
    }

    public boolean isBool() {
        model.ls.checkEnv();
        return (EntryPoint.exprType(model.solverPtr, exprId) == 1);
    }

    public boolean isArray() {
        model.ls.checkEnv();
        return (EntryPoint.exprType(model.solverPtr, exprId) == 8);
    }

    public boolean isCollection() {
        model.ls.checkEnv();
        return (EntryPoint.exprType(model.solverPtr, exprId) == 16);
    }

    public boolean isFunction() {
        model.ls.checkEnv();
        return (EntryPoint.exprType(model.solverPtr, exprId) == 32);
    }

    public void addOperand(LSExpression operand) {
        model.ls.checkEnv();
        model.checkSameModel(operand);
        EntryPoint.exprAddOperand(model.solverPtr, exprId, operand.exprId);
    }

    public void addOperand(long operand) {
        model.ls.checkEnv();
        // The long first becomes a new constant expression whose index is then attached, so
        // calling addOperand(3) twice adds two separate constants.
        EntryPoint.exprAddOperand(model.solverPtr, exprId, EntryPoint.createIntConstant(model.solverPtr, operand));
    }

    public void addOperand(double operand) {
        model.ls.checkEnv();
        EntryPoint.exprAddOperand(model.solverPtr, exprId, EntryPoint.createDoubleConstant(model.solverPtr, operand));
    }

    public void addOperands(Iterable<LSExpression> operands) {
        model.ls.checkEnv();
        // The model check runs once per operand, interleaved with the adds rather than before all
        // of them.
        for (LSExpression operand : operands) {
            model.checkSameModel(operand);
            EntryPoint.exprAddOperand(model.solverPtr, exprId, operand.exprId);
        }
    }

    public void addOperands(long... operands) {
        model.ls.checkEnv();
        for (long operand : operands)
            EntryPoint.exprAddOperand(model.solverPtr, exprId, EntryPoint.createIntConstant(model.solverPtr, operand));
    }

    public void addOperands(double... operands) {
        model.ls.checkEnv();
        for (double operand : operands)
            EntryPoint.exprAddOperand(model.solverPtr, exprId, EntryPoint.createDoubleConstant(model.solverPtr, operand));
    }

    public void addOperands(LSExpression... operands) {
        // Arrays.asList gives a fixed-size list view over the array, which the Iterable overload
        // then walks.
        addOperands(Arrays.asList(operands));
    }

    public LSExpression getOperand(int index) {
        model.ls.checkEnv();
        return new LSExpression(model, EntryPoint.exprOperand(model.solverPtr, exprId, index));
    }

    public void setOperand(int index, LSExpression operand) {
        model.ls.checkEnv();
        model.checkSameModel(operand);
        EntryPoint.exprSetOperand(model.solverPtr, exprId, index, operand.exprId);
    }

    public void setOperand(int index, long operand) {
        model.ls.checkEnv();
        EntryPoint.exprSetOperand(model.solverPtr, exprId, index, EntryPoint.createIntConstant(model.solverPtr, operand));
    }

    public void setOperand(int index, double operand) {
        model.ls.checkEnv();
        EntryPoint.exprSetOperand(model.solverPtr, exprId, index, EntryPoint.createDoubleConstant(model.solverPtr, operand));
    }

    public int getNbOperands() {
        model.ls.checkEnv();
        return EntryPoint.exprNbOperands(model.solverPtr, exprId);
    }

    public void setValue(long value) {
        model.ls.checkEnv();
        // setValue(long) and setIntValue make the same write, as do setValue(double) and
        // setDoubleValue; each fetches the best-solution handle at call time.
        EntryPoint.solutionSetIntValue(EntryPoint.bestSolution(model.solverPtr), exprId, value);
    }

    public void setValue(double value) {
        model.ls.checkEnv();
        EntryPoint.solutionSetDoubleValue(EntryPoint.bestSolution(model.solverPtr), exprId, value);
    }

    public void setIntValue(long value) {
        model.ls.checkEnv();
        EntryPoint.solutionSetIntValue(EntryPoint.bestSolution(model.solverPtr), exprId, value);
    }

    public void setDoubleValue(double value) {
        model.ls.checkEnv();
        EntryPoint.solutionSetDoubleValue(EntryPoint.bestSolution(model.solverPtr), exprId, value);
    }

    public long getValue() {
        model.ls.checkEnv();
        // Same read as getIntValue, returning the long form.
        return EntryPoint.solutionIntValue(EntryPoint.bestSolution(model.solverPtr), exprId);
    }

    public long getIntValue() {
        model.ls.checkEnv();
        return EntryPoint.solutionIntValue(EntryPoint.bestSolution(model.solverPtr), exprId);
    }

    public double getDoubleValue() {
        model.ls.checkEnv();
        return EntryPoint.solutionDoubleValue(EntryPoint.bestSolution(model.solverPtr), exprId);
    }

    public LSCollection getCollectionValue() {
        model.ls.checkEnv();
        // Type code 16 is checked first; unlike getArrayValue, this passes the solution handle and
        // the expression index into the LSCollection along with the buffer.
        EntryPoint.checkExprType(model.solverPtr, exprId, 16);
        long sol = EntryPoint.bestSolution(model.solverPtr);
        long value = EntryPoint.solutionBufferValue(sol, exprId);
        return new LSCollection(model.ls, value, sol, exprId);
    }

    public LSArray getArrayValue() {
        model.ls.checkEnv();
        EntryPoint.checkExprType(model.solverPtr, exprId, 8);
        long value = EntryPoint.solutionBufferValue(EntryPoint.bestSolution(model.solverPtr), exprId);
        return new LSArray(model.ls, value);
    }

    public LSExternalContext getExternalContext() {
        model.ls.checkEnv();
        // Compares against the LSOperator ordinal, the same mapping getOperator applies in the
        // other direction.
        EntryPoint.checkOperator(model.solverPtr, exprId, LSOperator.ExternalFunction.ordinal());
        return new LSExternalContext(model.ls, exprId);
    }

    public LSBlackBoxContext getBlackBoxContext() {
        model.ls.checkEnv();
        EntryPoint.checkOperator(model.solverPtr, exprId, LSOperator.BlackBoxFunction.ordinal());
        return new LSBlackBoxContext(model.ls, exprId);
    }

    public boolean isViolated() {
        model.ls.checkEnv();
        return EntryPoint.solutionIsViolated(EntryPoint.bestSolution(model.solverPtr), exprId);
    }

    public boolean isUndefined() {
        model.ls.checkEnv();
        return EntryPoint.solutionIsUndefined(EntryPoint.bestSolution(model.solverPtr), exprId);
    }

    public void setName(String name) {
        model.ls.checkEnv();
        EntryPoint.exprSetName(model.solverPtr, exprId, name);
    }

    public boolean isNamed() {
        model.ls.checkEnv();
        String name = EntryPoint.exprName(model.solverPtr, exprId);
        // A null name and an empty name both count as unnamed.
        return (name != null && name.length() > 0);
    }

    public String getName() {
        model.ls.checkEnv();
        return EntryPoint.exprName(model.solverPtr, exprId);
    }

    @Override
    public String toString() {
        model.ls.checkEnv();
        return EntryPoint.exprToString(model.solverPtr, exprId);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 47 * hash + (this.model != null ? this.model.hashCode() : 0);
        // Uses the same two fields that equals compares, so equal wrappers get equal hashes.
        hash = 47 * hash + this.exprId;
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (!(other instanceof LSExpression))
            return false;
        return ((LSExpression) other).model.equals(model) && ((LSExpression) other).exprId == exprId;
    }

}
