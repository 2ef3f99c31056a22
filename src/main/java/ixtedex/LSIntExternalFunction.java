package ixtedex;

/**
 * An external function whose int result is computed from the given argument values.
 */
public interface LSIntExternalFunction {

    long call(LSExternalArgumentValues args);

}
