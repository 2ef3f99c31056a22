/*
 * Wraps one native argument buffer for a black-box function call, reading the argument count,
 * types and values through the buffer* native methods. Each accessor first calls checkEnv on the
 * owning IxteDex, then passes the held bufferPtr to EntryPoint.
 */
package ixtedex;

public class LSBlackBoxArgumentValues {

	private IxteDex ls;
    /**
     * Not set by the constructor; package code assigns it, and it must be set before any method
     * here reads the buffer.
     */
    long bufferPtr;

    LSBlackBoxArgumentValues(IxteDex ls) {
		this.ls = ls;
	}

	public IxteDex getIxteDex() {
		ls.checkEnv();
		return ls;
	}

    // Native type codes: 1 = bool, 2 = int, 4 = double
    public boolean isBool(int i) {
        ls.checkEnv();
        return EntryPoint.bufferType(bufferPtr, i) == 1;
    }

    public boolean isInt(int i) {
        ls.checkEnv();
        int type = EntryPoint.bufferType(bufferPtr, i);
        // A bool argument (code 1) also counts as int, so isInt is true whenever isBool is.
        return (type == 1 || type == 2);
    }

    public boolean isDouble(int i) {
        ls.checkEnv();
        return EntryPoint.bufferType(bufferPtr, i) == 4;
    }

    public long getIntValue(int i) {
        ls.checkEnv();
        return EntryPoint.bufferGetInt(bufferPtr, i);
    }

    public double getDoubleValue(int i) {
        ls.checkEnv();
        return EntryPoint.bufferGetDouble(bufferPtr, i);
    }

    public int count() {
        ls.checkEnv();
        return EntryPoint.bufferCount(bufferPtr);
    }

    public void copyTo(long[] output) {
		ls.checkEnv();
        // Passes output.length as the count, so the caller's array size decides how many values
        // are requested.
        EntryPoint.bufferCopyInt(bufferPtr, output, output.length);
    }

    public void copyTo(double[] output) {
		ls.checkEnv();
        EntryPoint.bufferCopyDouble(bufferPtr, output, output.length);
    }

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 53 * hash + (this.ls != null ? this.ls.hashCode() : 0);
		hash = 53 * hash + (int) (this.bufferPtr ^ (this.bufferPtr >>> 32));
		return hash;
	}

	@Override
	public boolean equals(Object other) {
        if (other == null)
			return false;
		if (!(other instanceof LSBlackBoxArgumentValues))
			return false;
		// Equality and hashCode both use the IxteDex instance and the buffer handle, so two
		// wrappers over the same buffer compare equal.
		return (((LSBlackBoxArgumentValues) other).ls.equals(ls) && ((LSBlackBoxArgumentValues) other).bufferPtr == bufferPtr);
	}

}
