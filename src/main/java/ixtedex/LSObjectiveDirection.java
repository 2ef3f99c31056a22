/*
 * Objective directions, sent to the native side by ordinal: Minimize is 0 and Maximize is 1.
 */
package ixtedex;

/**
 * Direction of an objective. The native side numbers them in this order.
 */
public enum LSObjectiveDirection {
    Minimize,
    Maximize,
}
