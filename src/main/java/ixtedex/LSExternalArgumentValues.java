/*
 * Argument values handed to an external function, read with the accessors of the black-box
 * argument class.
 */
package ixtedex;

/**
 * Argument values passed to an external function; read like those of a black-box function.
 */
public class LSExternalArgumentValues extends LSBlackBoxArgumentValues {

    LSExternalArgumentValues(IxteDex ls) {
        super(ls);
    }

}
