/*
 * Shows an indicator as a dial: the parent block layout is inflated, its text value and dimension
 * are hidden, and a VintageGauge is added to the indicator container. setValue first lets the
 * parent update the hidden text, then moves the needle. When the value is null or the indicator is
 * unavailable, it resets the needle to 0 with the not-active label instead. setIndicator sets the
 * gauge range from the indicator's min and max and pushes the minimum, so the dial starts at its
 * lower bound.
 */
package pro.bradazo.carmonitor.ui.visualizators;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.indicators.AbstractIndicator;
import pro.bradazo.carmonitor.indicators.AvgFuelRate;
import pro.bradazo.carmonitor.ui.components.VintageGauge;

public class GaugeVisualizator extends BlockVisualizator {

    private VintageGauge mVintageGauge;

    public GaugeVisualizator(Context context) {
        super(context);
        init();
    }

    private void init() {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mVintageGauge = new VintageGauge(mContext);
        mVintageGauge.setLayoutParams(lp);
        mValue.setVisibility(View.GONE);
        mDimension.setVisibility(View.GONE);
        mIndicatorLayout.addView(mVintageGauge);

        mVintageGauge.setColored(false);
        mVintageGauge.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    /*
     * v is instance of Number or AvgFuelRate.EconomizerData or null
     */
    public void setValue(Object v) {
        super.setValue(v);
        Boolean available = mIndicator.isAvailable();
        if (v == null || available == null || !(available || mIndicator.getId() == 1997
                || mIndicator.getId() == 1995)) {
            // The null literal binds to the inherited String overload, which only rewrites the
            // hidden text view.
            setValue(null);
            mVintageGauge.setValue(0, mContext.getString(R.string.workspaceNotActive));
        } else {
            if (v instanceof Number) {
                Number value = (Number) v;
                mVintageGauge.setValue(value.floatValue(), mIndicator.formatWithDimension(value));
            } else if (v instanceof AvgFuelRate.EconomizerData) {
                Number value = ((AvgFuelRate.EconomizerData) v).lp100km;
                // The gauge receives the whole EconomizerData, while the label uses only its
                // lp100km.
                mVintageGauge.setValue((AvgFuelRate.EconomizerData) v, mIndicator.formatWithDimension(value));
            }
        }
    }

    @Override
    public void setIndicator(AbstractIndicator<?> indicator) {
        // The parent stores mIndicator first, which the setValue calls below depend on.
        super.setIndicator(indicator);
        if (indicator.getMinValue() instanceof Number) {
            // Truncated with intValue, so bounds of 0.5 and 99.9 become 0 and 99.
            mVintageGauge.setMinValue(((Number) indicator.getMinValue()).intValue());
            mVintageGauge.setMaxValue(((Number) indicator.getMaxValue()).intValue());
            setValue(mIndicator.getMinValue());
        } else if (indicator.getMinValue() instanceof AvgFuelRate.EconomizerData) {
            mVintageGauge.setMinValue(Double.valueOf(((AvgFuelRate.EconomizerData) indicator.getMinValue()).lp100km).intValue());
            mVintageGauge.setMaxValue(Double.valueOf(((AvgFuelRate.EconomizerData) indicator.getMaxValue()).lp100km).intValue());
            setValue(mIndicator.getMinValue());
        }
    }

}
