/*
 * Callback the model invokes to compute a double result from the argument values passed in.
 */
package ixtedex;

/**
 * An external function whose double result is computed from the given argument values.
 */
public interface LSDoubleExternalFunction {

    double call(LSExternalArgumentValues args);

}
