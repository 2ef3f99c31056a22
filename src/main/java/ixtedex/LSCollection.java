/*
 * Wraps a list or set value. Reads (count, get, contains, copyTo, toString) go through the native
 * buffer, while add and clear go through the solution pointer and the expression index. Every
 * method calls the solver's checkEnv guard first.
 */
package ixtedex;

/**
 * Value of a list or set expression in a solution. Reads go to the native buffer at bufferPtr;
 * add and clear change the expression's value in the solution.
 */
public class LSCollection {

    /**
     * Parent solver.
     */
    private final IxteDex ls;

    /**
     * Associated buffer, solution and expression.
     */
    private final long bufferPtr;
    /**
     * The solution pointer and expression index name the decision that add and clear change; the
     * buffer pointer is only ever read.
     */
    private final long solutionPtr;
    private final int exprId;

    /**
     * Internal constructor to initialize a collection value.
     *
     * @param ls parent solver
     * @param bufferPtr native buffer pointer
     * @param solutionPtr native solution pointer
     * @param exprId index of the collection expression
     */
    LSCollection(final IxteDex ls, final long bufferPtr, final long solutionPtr, final int exprId) {
        this.ls = ls;
        this.bufferPtr = bufferPtr;
        this.solutionPtr = solutionPtr;
        this.exprId = exprId;
    }

    /**
     * @return the number of values in the collection
     */
    public int count() {
        ls.checkEnv();
        return EntryPoint.bufferCount(bufferPtr);
    }

    /**
     * @param position position in the collection
     * @return the value at this position
     */
    public long get(final int position) {
        ls.checkEnv();
        return EntryPoint.bufferGetInt(bufferPtr, position);
    }

    /**
     * @param value value to look for
     * @return true if the collection holds the value
     */
    public boolean contains(final long value) {
        ls.checkEnv();
        return EntryPoint.bufferContainsInt(bufferPtr, value);
    }

    /**
     * Adds a value at the end of the collection.
     *
     * @param value value to add
     */
    public void add(final long value) {
        ls.checkEnv();
        // Values are taken as long ints, and no Java-side check is made that the value fits the
        // collection's domain.
        EntryPoint.solutionCollectionAdd(solutionPtr, exprId, value);
    }

    /**
     * Removes every value of the collection.
     */
    public void clear() {
        ls.checkEnv();
        EntryPoint.solutionCollectionClear(solutionPtr, exprId);
    }

    /**
     * Copies the values into output, at most output.length of them.
     *
     * @param output array receiving the values
     */
    public void copyTo(final long[] output) {
        ls.checkEnv();
        // output.length bounds the copy, so a shorter array receives only the first values; a null
        // array throws NullPointerException when its length is read.
        EntryPoint.bufferCopyInt(bufferPtr, output, output.length);
    }

    /**
     * @return string format of the collection
     */
    @Override
    public String toString() {
        ls.checkEnv();
        return EntryPoint.bufferToString(bufferPtr);
    }
}
