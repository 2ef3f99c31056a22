/*
 * Solution statuses read by ordinal, from Inconsistent as 0 up to Optimal as 3.
 */
package ixtedex;

/**
 * Status of a solution. The native side numbers them in this order.
 */
public enum LSSolutionStatus {
    Inconsistent,
    Infeasible,
    Feasible,
    Optimal,
}
