/*
 * Reports a percentage from 0.0 to 100.0, parsed from a SimpleIndicatorResponse by the inherited
 * processToDouble helper and polled at the short interval of 100.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public final class EngineLoad extends SimpleIndicator<Double> {

    @Override
    public int getId() {
        return 0x3EC;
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
    public int getRecommendedInterval() {
        return 100;
    }

    @Override
    public int getTitle() {
        return R.string.indicatorEngineLoad;
    }

    @Override
    public Double processResponseToResultObject(IndicatorResponse r) {
        // Rejects null and any other response type with IllegalArgumentException, so the cast
        // below cannot fail.
        if (!(r instanceof SimpleIndicatorResponse)) {
            throw new IllegalArgumentException("IndicatorResponse for EngineLoad must be instanceof SimpleIndicatorResponse");
        }

        final SimpleIndicatorResponse response = (SimpleIndicatorResponse) r;
        final String result = response.getResultString();

        // The value is passed through unrounded; a null from the helper reaches the caller as
        // null.
        return processToDouble(getClass(), protocol, result);
    }

}
