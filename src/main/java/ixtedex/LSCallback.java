/*
 * Functional interface invoked with the running solver and the event that triggered the call.
 */
package ixtedex;

/**
 * A callback called at certain points of a solve, registered with IxteDex.addCallback.
 */
public interface LSCallback {

    void callback(IxteDex ls, LSCallbackType type);

}
