package ixtedex;

import java.io.Writer;

/**
 * IxteDex parameter.
 * <p>
 * A parameter object cannot be created directly using its constructor. It is
 * created from the IxteDex object by calling
 * {@link IxteDex#getParam()}.
 */
public class LSParam {

    /**
     * Parent solver.
     */
    private final IxteDex ls;

    /**
     * Associated context pointer.
     */
    private final long attrsPtr;

    /**
     * Stream where IxteDex logs will be redirected.
     */
    private Writer logWriter;

    /**
     * Internal constructor to initialize a parameter object.
     *
     * @param ls parent solver
     */
    LSParam(final IxteDex ls) {
        this.ls = ls;
        // Fetched once; all attribute accessors here use this pointer, while objective thresholds
        // go through solverPtr instead.
        this.attrsPtr = EntryPoint.params(ls.solverPtr);
    }

    /**
     * @return the parent solver
     */
    public IxteDex getIxteDex() {
        // checkEnv keeps the parent from being handed out through this object once the solver is
        // deleted.
        ls.checkEnv();
        return ls;
    }

    /**
     * Sets the seed.
     * <p>
     * The seed is used to initialize the random number generator.
     *
     * @param seed int seed
     */
    public void setSeed(final int seed) {
        ls.checkEnv();
        EntryPoint.attrsSetInt(attrsPtr, "seed", seed);
    }

    /**
     * Returns the seed.
     * <p>
     * The seed is used to initialize the random number generator.
     *
     * @return int seed
     */
    public int getSeed() {
        ls.checkEnv();
        return EntryPoint.attrsGetInt(attrsPtr, "seed");
    }

    /**
     * Sets the number of threads.
     * <p>
     * Specifies the number of threads that IxteDex can use in parallel.
     *
     * @param nbThreads int number of threads
     */
    public void setNbThreads(final int nbThreads) {
        ls.checkEnv();
        EntryPoint.attrsSetInt(attrsPtr, "nbThreads", nbThreads);
    }

    /**
     * Returns the number of threads.
     *
     * @return int number of threads
     */
    public int getNbThreads() {
        ls.checkEnv();
        return EntryPoint.attrsGetInt(attrsPtr, "nbThreads");
    }

    /**
     * Sets the time limit.
     * <p>
     * The time limit is the maximum resolution time in seconds before stopping
     * the solve.
     *
     * @param timeLimit int time limit in seconds
     */
    public void setTimeLimit(final int timeLimit) {
        ls.checkEnv();
        EntryPoint.attrsSetInt(attrsPtr, "timeLimit", timeLimit);
    }

    /**
     * Returns the time limit.
     * <p>
     * The time limit is the maximum resolution time in seconds before stopping
     * the solve.
     *
     * @return int time limit in seconds
     */
    public int getTimeLimit() {
        ls.checkEnv();
        return EntryPoint.attrsGetInt(attrsPtr, "timeLimit");
    }

    /**
     * Sets the iteration limit.
     *
     * @param iterationLimit long iteration limit
     */
    public void setIterationLimit(final long iterationLimit) {
        ls.checkEnv();
        EntryPoint.attrsSetLong(attrsPtr, "iterationLimit", iterationLimit);
    }

    /**
     * Returns the iteration limit.
     *
     * @return long iteration limit
     */
    public long getIterationLimit() {
        ls.checkEnv();
        return EntryPoint.attrsGetLong(attrsPtr, "iterationLimit");
    }

    /**
     * Sets the annealing level.
     *
     * @param annealingLevel int annealing level
     */
    @Deprecated
    public void setAnnealingLevel(final int annealingLevel) {
        ls.checkEnv();
        EntryPoint.attrsSetInt(attrsPtr, "annealingLevel", annealingLevel);
    }

    /**
     * Returns the annealing level.
     *
     * @return int annealing level
     */
    @Deprecated
    public int getAnnealingLevel() {
        ls.checkEnv();
        return EntryPoint.attrsGetInt(attrsPtr, "annealingLevel");
    }

    /**
     * Sets the verbosity level.
     * <p>
     * The verbosity level is used to activate run logging information during
     * solving process. The higher this level, the more verbose IxteDex is.
     *
     * @param verbosity int verbosity level
     */
    public void setVerbosity(final int verbosity) {
        ls.checkEnv();
        EntryPoint.attrsSetInt(attrsPtr, "verbosity", verbosity);
    }

    /**
     * Returns the verbosity level.
     * <p>
     * The verbosity level is used to activate run logging information during
     * solving process. The higher this level, the more verbose IxteDex is.
     *
     * @return int verbosity level
     */
    public int getVerbosity() {
        ls.checkEnv();
        return EntryPoint.attrsGetInt(attrsPtr, "verbosity");
    }

    /**
     * Sets the time between displays of verbosity logs.
     * <p>
     * The time between two consecutive displays of verbosity information
     * during optimization.
     *
     * @param inter int time between two consecutive displays in seconds
     */
    public void setTimeBetweenDisplays(final int inter) {
        ls.checkEnv();
        EntryPoint.attrsSetInt(attrsPtr, "timeBetweenDisplays", inter);
    }

    /**
     * Returns the time between displays of verbosity logs.
     * <p>
     * The time between two consecutive displays of verbosity information
     * during optimization.
     *
     * @return int time between two consecutive displays in seconds
     */
    public int getTimeBetweenDisplays() {
        ls.checkEnv();
        return EntryPoint.attrsGetInt(attrsPtr, "timeBetweenDisplays");
    }

    /**
     * Sets the time between ticks.
     * <p>
     * The time between two ticks of the internal clock.
     *
     * @param inter int time between two consecutive ticks in milliseconds
     */
    public void setTimeBetweenTicks(final int inter) {
        ls.checkEnv();
        EntryPoint.attrsSetInt(attrsPtr, "timeBetweenTicks", inter);
    }

    /**
     * Returns the time between ticks.
     * <p>
     * The time between two ticks of the internal clock.
     *
     * @return int time between two consecutive ticks in milliseconds
     */
    public int getTimeBetweenTicks() {
        ls.checkEnv();
        return EntryPoint.attrsGetInt(attrsPtr, "timeBetweenTicks");
    }

    /**
     * Sets the iterations between ticks.
     * <p>
     * The iterations between two ticks of the internal clock.
     *
     * @param inter long number of iterations between two consecutive ticks
     */
    public void setIterationBetweenTicks(final long inter) {
        ls.checkEnv();
        EntryPoint.attrsSetLong(attrsPtr, "iterationBetweenTicks", inter);
    }

    /**
     * Returns the iterations between ticks.
     * <p>
     * The iterations between two ticks of the internal clock.
     *
     * @return long number of iterations between two consecutive ticks
     */
    public long getIterationBetweenTicks() {
        ls.checkEnv();
        return EntryPoint.attrsGetLong(attrsPtr, "iterationBetweenTicks");
    }

    /**
     * Sets the log file.
     * <p>
     * The file where IxteDex writes log information when a solve is
     * performed.
     *
     * @param logFile name string of log file
     */
    public void setLogFile(final String logFile) {
        // The file name is stored in the native attributes, and getLogFile reads it back from
        // there, unlike the log writer.
        ls.checkEnv();
        EntryPoint.attrsSetString(attrsPtr, "logFile", logFile);
    }

    /**
     * Sets the log writer.
     * <p>
     * The output stream where IxteDex writes log information when a solve
     * is performed. Passing null removes the current log writer.
     *
     * @param logWriter writer output stream
     */
    public void setLogWriter(final Writer logWriter) {
        ls.checkEnv();
        if (logWriter == null) {
            // A zero handler and hook detach native logging; nothing is released here, and earlier
            // hooks stay in ls.hooks until IxteDex.delete().
            EntryPoint.setLogWriter(ls.solverPtr, 0L, 0L, -1);
        } else {
            final long hook = EntryPoint.createLogWriterHook(ls, logWriter);
            // Registering the hook in ls.hooks is what lets IxteDex.delete() free it; each
            // non-null call adds one more hook.
            ls.hooks.add(hook);
            EntryPoint.setLogWriter(ls.solverPtr, EntryPoint.logWriterHandler(), hook, 0);
        }
        // The writer is kept only on the Java side; getLogWriter returns this field and does not
        // ask the native side.
        this.logWriter = logWriter;
    }

    /**
     * Gets the log writer.
     * <p>
     * The output stream where IxteDex writes log information when a solve
     * is performed.
     * 
     * @return log writer
     */
    public Writer getLogWriter() {
        ls.checkEnv();
        return logWriter;
    }

    /**
     * Gets the log file.
     * <p>
     * The file where IxteDex writes log information when a solve is
     * performed.
     *
     * @return name string of log file
     */
    public String getLogFile() {
        ls.checkEnv();
        return EntryPoint.attrsGetString(attrsPtr, "logFile");
    }

    /**
     * Setting an objective threshold.
     * <p>
     * Equivalent to {@link #setIntObjectiveThreshold(int, long)}.
     *
     * @param objectiveIndex index of the objective
     * @param threshold long objective threshold
     */
    public void setObjectiveThreshold(final int objectiveIndex, final long threshold) {
        ls.checkEnv();
        // With an int argument such as setObjectiveThreshold(0, 10), Java picks this long
        // overload, so the integer threshold is set; pass 10.0 to set the double one.
        EntryPoint.setIntObjectiveThreshold(ls.solverPtr, objectiveIndex, threshold);
    }

    /**
     * Setting an objective threshold.
     * <p>
     * Equivalent to {@link #setDoubleObjectiveThreshold(int, double)}.
     *
     * @param objectiveIndex index of the objective
     * @param threshold double objective threshold
     */
    public void setObjectiveThreshold(final int objectiveIndex, final double threshold) {
        ls.checkEnv();
        EntryPoint.setDoubleObjectiveThreshold(ls.solverPtr, objectiveIndex, threshold);
    }

    /**
     * Setting an int objective threshold.
     *
     * @param objectiveIndex index of the objective
     * @param threshold long objective threshold
     */
    public void setIntObjectiveThreshold(final int objectiveIndex, final long threshold) {
        ls.checkEnv();
        EntryPoint.setIntObjectiveThreshold(ls.solverPtr, objectiveIndex, threshold);
    }

    /**
     * Setting a double objective threshold.
     *
     * @param objectiveIndex index of the objective
     * @param threshold double objective threshold
     */
    public void setDoubleObjectiveThreshold(final int objectiveIndex, final double threshold) {
        ls.checkEnv();
        EntryPoint.setDoubleObjectiveThreshold(ls.solverPtr, objectiveIndex, threshold);
    }

    /**
     * Returns an objective threshold.
     * <p>
     * Equivalent to {@link #getIntObjectiveThreshold(int)}.
     *
     * @param objectiveIndex index of the objective
     * @return long objective threshold
     */
    public long getObjectiveThreshold(final int objectiveIndex) {
        ls.checkEnv();
        // Only the integer threshold has an untyped getter; a double threshold must be read with
        // getDoubleObjectiveThreshold.
        return EntryPoint.intObjectiveThreshold(ls.solverPtr, objectiveIndex);
    }

    /**
     * Returns an int objective threshold.
     *
     * @param objectiveIndex index of the objective
     * @return long objective threshold
     */
    public long getIntObjectiveThreshold(final int objectiveIndex) {
        ls.checkEnv();
        return EntryPoint.intObjectiveThreshold(ls.solverPtr, objectiveIndex);
    }

    /**
     * Returns a double objective threshold.
     *
     * @param objectiveIndex index of the objective
     * @return double objective threshold
     */
    public double getDoubleObjectiveThreshold(final int objectiveIndex) {
        ls.checkEnv();
        return EntryPoint.doubleObjectiveThreshold(ls.solverPtr, objectiveIndex);
    }

    /**
     * Set an eventual hidden parameter. Does nothing if the parameter does not
     * exist.
     *
     * @param name string name of the parameter
     * @param value int value to set
     */
    public void setAdvancedParam(final String name, final int value) {
        ls.checkEnv();
        // Unknown names return before any write, so a misspelt name is silently ignored rather
        // than raising an error.
        if (!EntryPoint.attrsIsDefined(attrsPtr, name)) {
            return;
        }
        EntryPoint.attrsSetInt(attrsPtr, name, value);
    }

    /**
     * Get an eventual hidden parameter, return 0 if the parameter does not
     * exist.
     * 
     * @param name string name of the parameter
     * @return int value of the parameter
     */
    public int getAdvancedParam(final String name) {
        ls.checkEnv();
        if (!EntryPoint.attrsIsDefined(attrsPtr, name)) {
            // A missing parameter and one stored as 0 give the same result; use the overload with
            // a default to tell them apart.
            return 0;
        }
        return EntryPoint.attrsGetInt(attrsPtr, name);
    }

    /**
     * Get an eventual hidden parameter, return the default if the parameter
     * does not exist.
     * 
     * @param name string name of the parameter
     * @param def int default value to return
     * @return int value of the parameter
     */
    public int getAdvancedParam(final String name, final int def) {
        ls.checkEnv();
        if (!EntryPoint.attrsIsDefined(attrsPtr, name)) {
            return def;
        }
        // The type of def chose this overload, so the value is read with attrsGetInt;
        // getAdvancedParam(name, 1.0) would read it with attrsGetDouble instead.
        return EntryPoint.attrsGetInt(attrsPtr, name);
    }

    /**
     * Set an eventual hidden parameter. Does nothing if the parameter does not
     * exist.
     * 
     * @param name string name of the parameter
     * @param value double value to set
     */
    public void setAdvancedParam(final String name, final double value) {
        ls.checkEnv();
        if (!EntryPoint.attrsIsDefined(attrsPtr, name)) {
            return;
        }
        EntryPoint.attrsSetDouble(attrsPtr, name, value);
    }

    /**
     * Get an eventual hidden parameter, return the default if the parameter
     * does not exist.
     * 
     * @param name string name of the parameter
     * @param def double default value to return
     * @return double value of the parameter
     */
    public double getAdvancedParam(final String name, final double def) {
        ls.checkEnv();
        if (!EntryPoint.attrsIsDefined(attrsPtr, name)) {
            return def;
        }
        return EntryPoint.attrsGetDouble(attrsPtr, name);
    }

    /**
     * Set an eventual hidden parameter. Does nothing if the parameter does not
     * exist.
     * 
     * @param name string name of the parameter
     * @param value string value to set
     */
    public void setAdvancedParam(final String name, final String value) {
        ls.checkEnv();
        // Same guard as the int and double overloads: an undefined name leaves the attributes
        // untouched.
        if (!EntryPoint.attrsIsDefined(attrsPtr, name)) {
            return;
        }
        EntryPoint.attrsSetString(attrsPtr, name, value);
    }

    /**
     * Get an eventual hidden parameter, return the default if the parameter
     * does not exist.
     * 
     * @param name string name of the parameter
     * @param def string default value to return
     * @return string value of the parameter
     */
    public String getAdvancedParam(final String name, final String def) {
        ls.checkEnv();
        if (!EntryPoint.attrsIsDefined(attrsPtr, name)) {
            return def;
        }
        return EntryPoint.attrsGetString(attrsPtr, name);
    }

    /**
     * @return string format of the parameter object
     */
    @Override
    public String toString() {
        ls.checkEnv();
        // Formats the current native values rather than anything held in Java fields.
        return EntryPoint.attrsToString(attrsPtr);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Hash depends only on the parent solver: 53 * 7 + ls.hashCode(), so 371 + h, or 371 when
        // ls is null.
        hash = 53 * hash + (ls != null ? ls.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof LSParam)) {
            return false;
        }
        final LSParam other = (LSParam) obj;
        // Two parameter objects are equal when their parents are, which IxteDex.equals decides
        // by native pointer; getParam caches one LSParam per solver.
        return other.ls.equals(this.ls);
    }
}
