/*
 * Turns values pushed as Object into formatted text for the numeric block, or into the not-active
 * string when the bound indicator is unavailable; setIndicator must run before setValue(Object),
 * which reads mIndicator.
 */
package pro.bradazo.carmonitor.ui.visualizators;

import android.content.Context;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.indicators.AvgFuelRate;

public class BlockVisualizator extends AbstractBlockVisualizator<Number> {

    public BlockVisualizator() {
        super();
    }

    public BlockVisualizator(Context context) {
        super(context);
        // Resolves to the String overload, which never reads mIndicator, so it works before any
        // indicator is bound.
        setValue("0");
    }

    @Override
    public void setValue(Object v) {
        Boolean available = mIndicator.isAvailable();
        if (available != null && (available || mIndicator.getId() == 1997
                || mIndicator.getId() == 1995)) {
            if (v == null) {
                setValue(mContext.getString(R.string.workspaceNotActive));
            } else if (v instanceof Number) {
                setValue(mIndicator.format((Number) v));
            } else if (v instanceof AvgFuelRate.EconomizerData) {
                setValue(mIndicator.format(Double.valueOf(((AvgFuelRate.EconomizerData) v).lp100km)));
            }
        } else {
            // The null literal picks the String overload, which writes the not-active string.
            setValue(null);
        }
    }

}
