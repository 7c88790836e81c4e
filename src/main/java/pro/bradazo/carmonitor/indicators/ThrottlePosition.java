/*
 * Reports throttle opening as a percentage from 0 to 100. The plain-string reply is parsed by the
 * shared processToDouble helper, with a short recommended interval of 100 like engine speed.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public class ThrottlePosition extends SimpleIndicator<Double> {

    @Override
    public Double processResponseToResultObject(final IndicatorResponse response) {
        // A response type without a result string is rejected with an exception instead of
        // producing null.
        if (!(response instanceof SimpleIndicatorResponse))
            throw new IllegalArgumentException("IndicatorResponse for ThrottlePosition must be instanceof SimpleIndicatorResponse");

        // The helper's null on a failed parse is returned as is.
        return processToDouble(getClass(), protocol, ((SimpleIndicatorResponse) response).getResultString());
    }

    @Override
    public int getId() {
        return 1017;
    }

    @Override
    public Double getMinValue() {
        return 0D;
    }

    @Override
    public Double getMaxValue() {
        return 100D;
    }

    @Override
    public String getDimension() {
        return "%";
    }

    @Override
    public int getRecommendedInterval() {
        return 100;
    }

    @Override
    public int getTitle() {
        return R.string.indicatorThrottlePosition;
    }
}
