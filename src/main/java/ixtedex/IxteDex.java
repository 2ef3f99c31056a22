package ixtedex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The IxteDex optimizer.
 * <p>
 * The use of IxteDex generally implies the creation of an object
 * IxteDex and the use of methods available within the object: get the
 * model using getModel, build the problem in it and solve it using solve().
 */
public class IxteDex implements AutoCloseable {
    /**
     * Keeps the hook next to the callback so removeCallback can hand the native side the same hook
     * that addCallback registered.
     */
    private class LSCallbackInfos {
        LSCallback callback;
        LSCallbackType type;
        long hook;

        public LSCallbackInfos(final LSCallback callback, final LSCallbackType type, final long hook) {
            this.callback = callback;
            this.type = type;
            this.hook = hook;
        }
    }

    /**
     * One argument wrapper per thread, because native code may call functions from several solver
     * threads and each call rewrites bufferPtr.
     */
    final ThreadLocal<LSExternalArgumentValues> threadExternalArguments = new ThreadLocal<>();
    final ThreadLocal<LSBlackBoxArgumentValues> threadBlackBoxArguments = new ThreadLocal<>();
    final List<LSCallbackInfos> callbacks = new ArrayList<>();
    /**
     * Every native hook created for this solver, including log writer hooks from LSParam; delete()
     * frees them all.
     */
    final List<Long> hooks = new ArrayList<>();

    /**
     * Internal context pointer
     */
    volatile long solverPtr = 0;

    /**
     * The IxteDex model.
     */
    private LSModel model;

    /**
     * The IxteDex solution
     */
    private LSSolution solution;

    /**
     * The IxteDex parameters.
     */
    private LSParam param;

    /**
     * The IxteDex statistics.
     */
    private LSStatistics statistics;

    /**
     * Registers the native exception handler.
     */
    static {
        // Runs once when the class loads, so the exception handler is in place before the first
        // createSolver call.
        EntryPoint.setExceptionCallback(EntryPoint.exceptionHandler(), EntryPoint.createExceptionHook());
    }

    /**
     * Internal method to make sure the Java environment is valid.
     */
    void checkEnv() {
        // Zero marks a deleted solver; public methods call this first so no native call receives a
        // zero pointer.
        if (solverPtr == 0) {
            throw new LSException(LSErrorCode.Api.ordinal(), "IxteDex", "checkEnv",
                    "Cannot call this method on a deleted environment", -1);
        }
    }

    /**
     * Builds an instance of IxteDex.
     */
    public IxteDex() {
        solverPtr = EntryPoint.createSolver();
    }

    @Override
    protected void finalize() throws Throwable {
        // delete() returns early when solverPtr is already 0, so finalizing after close() or
        // delete() does nothing more.
        delete();
        super.finalize();
    }

    /**
     * Deletes the native solver and releases all registered hooks.
     */
    public synchronized void delete() {
        if (solverPtr == 0) {
            return;
        }
        // The solver goes first, then the hooks it could call, so no hook is freed while its
        // solver still holds it.
        EntryPoint.deleteSolver(solverPtr);
        for (final Long hook : hooks) {
            EntryPoint.deleteHook(hook);
        }
        hooks.clear();
        // Zeroing last makes later calls fail in checkEnv and changes hashCode and equals, which
        // are based on this pointer.
        this.solverPtr = 0;
    }

    @Override
    public void close() {
        delete();
    }

    /**
     * Gets current state of the IxteDex solver.
     * 
     * @return state is the current state of the solver
     */
    public LSState getState() {
        checkEnv();
        final int state = EntryPoint.state(solverPtr);
        // Indexes LSState by the native state number, so LSState must declare states in the native
        // order.
        return LSState.values()[state];
    }

    /**
     * Gets the model of the solver.
     *
     * @return the model
     */
    public LSModel getModel() {
        checkEnv();
        // Model, parameters, statistics and solution are created lazily once and then reused; this
        // creation is not synchronized.
        if (model == null) {
            model = new LSModel(this);
        }
        return model;
    }

    /**
     * Gets the parameters of the IxteDex solver.
     *
     * @return params are the parameters associated with the solver
     */
    public LSParam getParam() {
        checkEnv();
        if (param == null) {
            param = new LSParam(this);
        }
        return param;
    }

    /**
     * Called to solve the model.
     */
    public void solve() {
        checkEnv();
        EntryPoint.solve(solverPtr);
    }

    /**
     * Computes an Irreducible Inconsistent Subset (IIS) between model
     * constraints. An IIS is a subset of all constraints of the model such that
     * the IIS itself is inconsistent and an IIS minus one of its constraints is
     * consistent.
     *
     * @return the computed inconsistency
     */
    public LSInconsistency computeInconsistency() {
        checkEnv();
        EntryPoint.computeIIS(solverPtr);
        return new LSInconsistency(getModel());
    }

    /**
     * Stops solving the model.
     */
    public void stop() {
        checkEnv();
        EntryPoint.stop(solverPtr);
    }

    /**
     * Creates a phase for a solver.
     *
     * @return a phase added to the solver
     */
    public LSPhase createPhase() {
        checkEnv();
        return new LSPhase(this, EntryPoint.addPhase(solverPtr));
    }

    /**
     * Gets a solver's phase.
     *
     * @param index the index of the phase
     * @return the phase at the given index
     */
    public LSPhase getPhase(final int index) {
        checkEnv();
        return new LSPhase(this, EntryPoint.phase(solverPtr, index));
    }

    /**
     * Gets the number of phases of a solver.
     *
     * @return the number of phases of the solver
     */
    public int getNbPhases() {
        checkEnv();
        return EntryPoint.nbPhases(solverPtr);
    }

    /**
     * Gets the IxteDex solution.
     *
     * @return solution corresponds to the solution object associated with the
     *         solve
     */
    public LSSolution getSolution() {
        checkEnv();
        if (solution == null) {
            // The best-solution pointer is captured once and kept in the cached LSSolution.
            solution = new LSSolution(this, EntryPoint.bestSolution(solverPtr));
        }
        return solution;
    }

    /**
     * Gets the IxteDex statistics about a solver.
     *
     * @return statistics are the statistics related to the local search
     *         resolution process
     */
    public LSStatistics getStatistics() {
        checkEnv();
        if (statistics == null) {
            statistics = new LSStatistics(this);
        }
        return statistics;
    }

    /**
     * Display information about a solver
     *
     * @return a string representing the solver
     */
    @Override
    public String toString() {
        checkEnv();
        return EntryPoint.toString(solverPtr);
    }

    /**
     * Called to save the environment in a file.
     *
     * @param path path of the file
     */
    public void saveEnvironment(final String path) {
        checkEnv();
        EntryPoint.saveEnvironment(solverPtr, path);
    }

    /**
     * Called to load the environment from a file.
     *
     * @param path path of the file
     */
    public void loadEnvironment(final String path) {
        checkEnv();
        EntryPoint.loadEnvironment(solverPtr, path);
    }

    /**
     * Adds callback that will be called at certain points during the solving
     * process.
     *
     * @param type type of callback
     * @param callback callback object to add
     */
    public void addCallback(final LSCallbackType type, final LSCallback callback) {
        checkEnv();
        final long handler = EntryPoint.callbackHandler();
        final long hook = EntryPoint.createCallbackHook(this, type, callback);
        // The callback type crosses to native code as its ordinal, so LSCallbackType order must
        // match the native numbering.
        EntryPoint.addCallback(solverPtr, type.ordinal(), handler, hook);
        callbacks.add(new LSCallbackInfos(callback, type, hook));
        hooks.add(hook);
    }

    /**
     * Removes a callback to be called at certain points during the solving
     * process, with the same signature.
     *
     * @param type type of callback
     * @param callback callback object to remove
     * @return true if at least one callback has been removed
     */
    public boolean removeCallback(final LSCallbackType type, final LSCallback callback) {
        checkEnv();
        int removed = 0;
        final long handler = EntryPoint.callbackHandler();
        final Iterator<LSCallbackInfos> iter = callbacks.iterator();
        while (iter.hasNext()) {
            final LSCallbackInfos infos = iter.next();
            // Matching is by reference, not equals(), and every registration of the same pair is
            // removed, not just the first.
            if (infos.callback == callback && infos.type == type) {
                iter.remove();
                // The hook itself stays in hooks and is freed only by delete().
                EntryPoint.removeCallback(solverPtr, type.ordinal(), handler, infos.hook);
                ++removed;
            }
        }
        return (removed > 0);
    }

    @Override
    public int hashCode() {
        final int prime = 89;
        // Folds the 64-bit pointer into an int: 89 * 3 = 267 plus high word xor low word, so
        // 0x1_0000_0002 gives 267 + 3 = 270.
        return prime * 3 + (int) (solverPtr ^ (solverPtr >>> 32));
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof IxteDex)) {
            return false;
        }
        final IxteDex other = (IxteDex) obj;
        return other.solverPtr == solverPtr;
    }

    /**
     * Functions to make external functions hooks for double and int arrays.
     */
    double externalFunctionHook(final long argsPtr, final LSDoubleExternalFunction function) {
        if (threadExternalArguments.get() == null) {
            threadExternalArguments.set(new LSExternalArgumentValues(this));
        }
        final LSExternalArgumentValues args = threadExternalArguments.get();
        // The pointer is replaced on the next call from this thread, so function implementations
        // must not keep args after returning.
        args.bufferPtr = argsPtr;
        return function.call(args);
    }

    long externalFunctionHook(final long argsPtr, final LSIntExternalFunction function) {
        if (threadExternalArguments.get() == null) {
            threadExternalArguments.set(new LSExternalArgumentValues(this));
        }
        final LSExternalArgumentValues args = threadExternalArguments.get();
        args.bufferPtr = argsPtr;
        return function.call(args);
    }

    /**
     * Function to make black box functions hook for double arrays.
     */
    double blackBoxFunctionHook(final long argsPtr, final LSDoubleBlackBoxFunction function) {
        // Black-box functions get their own per-thread wrapper, separate from the
        // external-function one.
        if (threadBlackBoxArguments.get() == null) {
            threadBlackBoxArguments.set(new LSBlackBoxArgumentValues(this));
        }
        final LSBlackBoxArgumentValues args = threadBlackBoxArguments.get();
        args.bufferPtr = argsPtr;
        return function.call(args);
    }
}
