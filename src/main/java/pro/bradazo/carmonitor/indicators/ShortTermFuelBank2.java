/*
 * Reports short-term fuel trim for bank 2, id 1008, as a percentage from -100 to 99.22. The
 * plain-string reply is decoded by the shared processToDouble helper, with the same slow
 * recommended interval of 5000 as the bank 1 indicator.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public class ShortTermFuelBank2 extends SimpleIndicator<Double> {

    @Override
    public Double processResponseToResultObject(final IndicatorResponse response) {
        // Rejects any non-string response with an exception; the helper's result, null included,
        // is returned unchanged.
        if (!(response instanceof SimpleIndicatorResponse))
            throw new IllegalArgumentException("IndicatorResponse for STFB2 must be instanceof SimpleIndicatorResponse");

        return processToDouble(getClass(), protocol, ((SimpleIndicatorResponse) response).getResultString());
    }

    @Override
    public int getId() {
        return 1008;
    }

    @Override
    public Double getMinValue() {
        return -100D;
    }

    @Override
    public Double getMaxValue() {
        return 99.22D;
    }

    @Override
    public String getDimension() {
        return "%";
    }

    @Override
    public int getRecommendedInterval() {
        return 5000;
    }

    @Override
    public int getTitle() {
        return R.string.indicatorShortTermFuelBank2;
    }
}
