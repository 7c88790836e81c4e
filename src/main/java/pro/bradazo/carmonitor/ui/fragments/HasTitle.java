/*
 * Lets a screen report its title as a string resource id.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.support.annotation.StringRes;

public interface HasTitle {
    @StringRes int getTitleId();
}
