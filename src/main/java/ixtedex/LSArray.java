/*
 * Reads an array value straight from a native buffer, so the object keeps no copy of the values.
 * Every accessor calls the solver's checkEnv guard and then reads bufferPtr at the given index. A
 * nested array comes back as a new LSArray over the inner buffer pointer, with the same parent
 * solver.
 */
package ixtedex;

/**
 * Value of an array expression. Every read goes to the native buffer at bufferPtr.
 */
public class LSArray {

    /**
     * Parent solver.
     */
    private final IxteDex ls;

    /**
     * Associated buffer pointer.
     */
    private final long bufferPtr;

    /**
     * Internal constructor to initialize an array value.
     *
     * @param ls parent solver
     * @param bufferPtr native buffer pointer
     */
    LSArray(final IxteDex ls, final long bufferPtr) {
        this.ls = ls;
        this.bufferPtr = bufferPtr;
    }

    /**
     * @return the number of values in the array
     */
    public int count() {
        ls.checkEnv();
        return EntryPoint.bufferCount(bufferPtr);
    }

    /**
     * @param i index of the value
     * @return true if the value is an int (or a bool)
     */
    public boolean isInt(final int i) {
        ls.checkEnv();
        // Type codes are compared as plain numbers; isInt accepts two different codes, so a bool
        // element also answers true here.
        final int type = EntryPoint.bufferType(bufferPtr, i);
        return (type == 1 || type == 2);
    }

    /**
     * @param i index of the value
     * @return true if the value is a double
     */
    public boolean isDouble(final int i) {
        ls.checkEnv();
        return EntryPoint.bufferType(bufferPtr, i) == 4;
    }

    /**
     * @param i index of the value
     * @return true if the value is an array
     */
    public boolean isArray(final int i) {
        ls.checkEnv();
        return EntryPoint.bufferType(bufferPtr, i) == 8;
    }

    /**
     * @param i index of the value
     * @return the int value at this index
     */
    public long getIntValue(final int i) {
        ls.checkEnv();
        // The element type is not checked before reading; isInt, isDouble and isArray tell which
        // getter fits an index.
        return EntryPoint.bufferGetInt(bufferPtr, i);
    }

    /**
     * @param i index of the value
     * @return the double value at this index
     */
    public double getDoubleValue(final int i) {
        ls.checkEnv();
        return EntryPoint.bufferGetDouble(bufferPtr, i);
    }

    /**
     * @param i index of the value
     * @return the array value at this index
     */
    public LSArray getArrayValue(final int i) {
        ls.checkEnv();
        // Each call builds a new wrapper around the inner buffer pointer, so two calls for the
        // same index give distinct objects.
        return new LSArray(ls, EntryPoint.bufferGetBuffer(bufferPtr, i));
    }

    /**
     * @return string format of the array
     */
    @Override
    public String toString() {
        ls.checkEnv();
        return EntryPoint.bufferToString(bufferPtr);
    }
}
