/*
 * Callback receiving a dialog button click as two ints, returning a boolean.
 */
package pro.bradazo.carmonitor.ui.activities;

public interface DialogClickListener {
    boolean onDialogButtonClick(int paramsNumber, int resultCode);
}
