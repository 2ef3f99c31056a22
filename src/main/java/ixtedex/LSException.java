/*
 * Unchecked exception that folds the file, function, explanation and line reported by the native
 * side into one message, and keeps the ordinal of its error kind.
 */
package ixtedex;

/**
 * Exception thrown by IxteDex when a call fails.
 */
public class LSException extends RuntimeException {

    /**
     * Ordinal of the LSErrorCode.
     */
    private final int code;

    /**
     * Builds an exception from what the native side reports.
     *
     * @param code ordinal of the error code
     * @param fileName file where the error occurred
     * @param functionName function where the error occurred
     * @param explanation what went wrong
     * @param lineNumber line where the error occurred, -1 if none
     */
    public LSException(final int code, final String fileName, final String functionName,
            final String explanation, final int lineNumber) {
        super(explanation + " (file " + fileName + ", function " + functionName + ", line " + lineNumber + ")");
        this.code = code;
    }

    /**
     * @return the error code
     */
    public LSErrorCode getErrorCode() {
        return LSErrorCode.values()[code];
    }
}
