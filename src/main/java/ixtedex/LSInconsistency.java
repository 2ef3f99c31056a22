/*
 * Gives access to a computed set of constraints that cannot all hold: the number of causes, each
 * cause as an expression of the model, and a text form. Every method runs the checkEnv guard and
 * then reads through the model's native solver pointer.
 */
package ixtedex;

/**
 * Inconsistency of a model: the constraints that together cannot be satisfied.
 * <p>
 * It is created from the IxteDex object by calling
 * {@link IxteDex#computeInconsistency()}.
 */
public class LSInconsistency {

    /**
     * Model whose constraints are the causes.
     */
    private final LSModel model;

    /**
     * Internal constructor to initialize an inconsistency.
     *
     * @param model the model
     */
    LSInconsistency(final LSModel model) {
        this.model = model;
    }

    /**
     * @return the number of constraints causing the inconsistency
     */
    public int getNbCauses() {
        model.ls.checkEnv();
        return EntryPoint.iisNbCauses(model.solverPtr);
    }

    /**
     * @param index index of the cause
     * @return the constraint at this index
     */
    public LSExpression getCause(final int index) {
        model.ls.checkEnv();
        // The returned expression wraps the native id together with this model, so it passes
        // checkSameModel and can go back into calls such as removeConstraint.
        return new LSExpression(model, EntryPoint.iisCause(model.solverPtr, index));
    }

    /**
     * @return string format of the inconsistency
     */
    @Override
    public String toString() {
        model.ls.checkEnv();
        return EntryPoint.iisToString(model.solverPtr);
    }
}
