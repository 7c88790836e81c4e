/*
 * Reports a percentage from 0.0 to 100.0, parsed from a SimpleIndicatorResponse by the inherited
 * processToDouble helper. It formats values with FORMATTER_DOUBLE instead of the inherited
 * formatting and is polled at the long interval of 10000.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public final class FuelLevelIndicator extends SimpleIndicator<Double> {

    @Override
    public int getId() {
        return 0x417;
    }

    @Override
    public Double getMinValue() {
        return 0.0;
    }

    @Override
    public Double getMaxValue() {
        return 100.0;
    }

    @Override
    public String getDimension() {
        return "%";
    }

    @Override
    public String format(Number value) {
        // Any Number goes through FORMATTER_DOUBLE, so Integer and Double values get the same
        // pattern.
        return FORMATTER_DOUBLE.format(value);
    }

    @Override
    public int getRecommendedInterval() {
        return 10000;
    }

    @Override
    public int getTitle() {
        return R.string.indicatorFuelLevel;
    }

    @Override
    public Double processResponseToResultObject(IndicatorResponse r) {
        if (!(r instanceof SimpleIndicatorResponse)) {
            // Null and any other response type are rejected here, before the cast.
            throw new IllegalArgumentException("IndicatorResponse for FuelLevel must be instanceof SimpleIndicatorResponse");
        }

        final SimpleIndicatorResponse response = (SimpleIndicatorResponse) r;
        final String result = response.getResultString();

        // Returns the helper's Double unrounded; null passes through unchanged.
        return processToDouble(getClass(), protocol, result);
    }

}
