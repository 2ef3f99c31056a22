/*
 * Error kinds carried by LSException, which stores one as its ordinal.
 */
package ixtedex;

/**
 * Error codes of an LSException. The native side numbers them in this order.
 */
public enum LSErrorCode {
    Api,
    File,
    Parsing,
}
