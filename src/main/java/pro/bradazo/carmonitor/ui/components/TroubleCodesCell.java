/*
 * A cell that passes every value straight to its visualizator, while Cell.setValue forwards only
 * null, numbers and economizer data and logs the rest.
 */
package pro.bradazo.carmonitor.ui.components;

import pro.bradazo.carmonitor.indicators.AbstractIndicator;
import pro.bradazo.carmonitor.ui.visualizators.Visualizator;

public class TroubleCodesCell extends Cell {

    public TroubleCodesCell(final AbstractIndicator<?> ind, final Visualizator<?> v, final Subscriber subscrible) {
        super(ind, v, subscrible);
    }

    @Override
    public void setValue(final Object obj) {
        getVisualizator().setValue(obj);
    }
}
