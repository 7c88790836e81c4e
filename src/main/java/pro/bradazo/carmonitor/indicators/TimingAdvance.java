/*
 * Reports ignition timing advance in degrees, from -64 to 63.5. The plain-string reply is parsed
 * by the shared processToDouble helper, with a recommended interval of 1000.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public class TimingAdvance extends SimpleIndicator<Double> {

    @Override
    public Double processResponseToResultObject(final IndicatorResponse response) {
        // Only string responses can be parsed; anything else raises an exception.
        if (!(response instanceof SimpleIndicatorResponse))
            throw new IllegalArgumentException("IndicatorResponse for TimingAdvance must be instanceof SimpleIndicatorResponse");

        return processToDouble(getClass(), protocol, ((SimpleIndicatorResponse) response).getResultString());
    }

    @Override
    public int getId() {
        return 1014;
    }

    @Override
    public Double getMinValue() {
        return -64D;
    }

    @Override
    public Double getMaxValue() {
        return 63.5D;
    }

    @Override
    public String getDimension() {
        // Unicode escape for the degree sign, so the unit is the same whatever the source file
        // encoding.
        return "\u00b0";
    }

    @Override
    public int getRecommendedInterval() {
        return 1000;
    }

    @Override
    public int getTitle() {
        return R.string.indicatorTimingAdvance;
    }
}
