/*
 * Callback that maps black-box argument values to one double result.
 */
package ixtedex;

public interface LSDoubleBlackBoxFunction {

	double call(LSBlackBoxArgumentValues args);

}
