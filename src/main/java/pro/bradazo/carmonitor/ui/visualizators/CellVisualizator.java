/*
 * Maps each cell display mode to a visualizator class and builds instances by reflection through
 * that class's public constructor taking a Context.
 */
package pro.bradazo.carmonitor.ui.visualizators;

import android.content.Context;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.helpers.log.Log;

public enum CellVisualizator {
    GAUGE(GaugeVisualizator.class),
    NUMERIC(BlockVisualizator.class),
    ECONOMIZER(EconomizerVisualizator.class);

    private Class<? extends Visualizator<?>> visualizatorClass;

    CellVisualizator(Class<? extends Visualizator<?>> visualizatorClass) {
        this.visualizatorClass = visualizatorClass;
    }

    public Class<? extends Visualizator<?>> getVisualizatorClass() {
        return visualizatorClass;
    }

    public Visualizator<?> factory(Context context) {
        Visualizator<?> visualizator = null;
        try {
            visualizator = visualizatorClass.getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            Log.e(Constants.TAG, "CellVisualizator:factory() - e=" + e.getMessage());
            e.printStackTrace();
        }
        // This is null when the constructor is missing or throws; the error is only logged, so
        // callers must check for null.
        return visualizator;
    }
}
