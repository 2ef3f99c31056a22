/*
 * Solve events a callback registers for; each constant's ordinal position is what the native side
 * numbers.
 */
package ixtedex;

/**
 * Events of a solve that a callback can follow. The native side numbers them in this order.
 */
public enum LSCallbackType {
    PhaseStarted,
    PhaseEnded,
    Display,
    TimeTicked,
    IterationTicked,
}
