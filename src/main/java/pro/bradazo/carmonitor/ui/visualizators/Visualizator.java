/*
 * Contract for cell displays: supply a view, bind an indicator, and accept values as plain
 * objects.
 */
package pro.bradazo.carmonitor.ui.visualizators;

import android.view.View;

import pro.bradazo.carmonitor.indicators.AbstractIndicator;

public interface Visualizator <T> {

    void setValue(Object value);

    View getView();

    void setIndicator(AbstractIndicator<?> indicator);
}
