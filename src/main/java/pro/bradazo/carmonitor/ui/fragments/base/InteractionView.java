/*
 * Progress callbacks a presenter invokes around each request; each showProgress is meant to be
 * matched by exactly one hideProgress.
 */
package pro.bradazo.carmonitor.ui.fragments.base;

public interface InteractionView {
     void showProgress();
     void hideProgress();
}
