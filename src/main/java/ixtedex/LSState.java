/*
 * Solver states read by ordinal: Modeling 0, Running 1, Stopped 2.
 */
package ixtedex;

/**
 * States of the solver. The native side numbers them in this order.
 */
public enum LSState {
    Modeling,
    Running,
    Stopped,
}
