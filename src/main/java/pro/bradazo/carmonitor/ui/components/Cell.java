package pro.bradazo.carmonitor.ui.components;

import android.view.View;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.db.DAO.PanelConfiguration;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.indicators.AbstractIndicator;
import pro.bradazo.carmonitor.indicators.AvgFuelRate;
import pro.bradazo.carmonitor.ui.visualizators.Visualizator;

/**
 * Binds one indicator to one visualizator and keeps the update interval, which defaults to 1000
 * until set.
 */
public class Cell {

    public interface OnCellClickListener {
        void onClick(final int id, final Cell cell, final PanelConfiguration panelConfiguration);

        void onLongClick(final int id, final Cell cell, final PanelConfiguration panelConfiguration);
    }

    public interface Subscriber {
        void subscribe(final int indicatorId, Cell consumer, int updateTime);

        void unsubscribe(Cell consumer);
    }

    private int updateTime = 1000;    //set default time between updating value
    private AbstractIndicator<?> indicator;
    private Visualizator<?> visualizator;

    public Cell(final AbstractIndicator<?> ind, final Visualizator<?> v) {
        indicator = ind;
        visualizator = v;
        // The visualizator gets the indicator here, before any value can reach it through
        // setValue.
        visualizator.setIndicator(indicator);

        //cast indicator recommended interval to cell update time
        setUpdateTime(indicator.getRecommendedInterval());
    }

    /**
     * Same as the first constructor, but also registers this cell with the subscriber, passing the
     * update time as the interval.
     */
    public Cell(final AbstractIndicator<?> ind, final Visualizator<?> v, Subscriber subscrible) {
        indicator = ind;
        visualizator = v;
        visualizator.setIndicator(indicator);

        //cast indicator recommended interval to cell update time
        setUpdateTime(ind.getRecommendedInterval());

        //subscrible for indicator updates
        subscrible.subscribe(ind.getId(), this, updateTime);
    }

    /**
     * For subclasses with no indicator: indicator stays null, updateTime stays 1000 and
     * setIndicator is never called.
     */
    protected Cell(final Visualizator<?> visualizator) {
        this.visualizator = visualizator;
    }

    public final View getView() {
        return visualizator.getView();
    }

    public void setUpdateTime(final int time) {
        updateTime = time;
    }

    public void onRemove() {
        //do something when cell remove
    }

    public void onAttached(int col, int row) {
        //do something when cell attached
    }

    public AbstractIndicator<?> getIndicator() {
        return indicator;
    }

    public Visualizator<?> getVisualizator() {
        return visualizator;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public void setValue(final Object value) {
        // Null is passed on as well. Any other type is logged and dropped, and the view keeps its
        // last value.
        if (value == null || value instanceof Number || value instanceof AvgFuelRate.EconomizerData) {
            getVisualizator().setValue(value);
        } else {

            Log.d(Constants.TAG, "Cell/setValue value not null, Number or TripleFloat it's " + value.getClass().getSimpleName());
        }
    }

}
