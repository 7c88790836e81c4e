/*
 * Air–fuel ratio indicator that parses a simple text response into a Double through the protocol's
 * configured formula. It has a 0–2 range, no unit and a recommended interval of 100.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public class AFRIndicator extends SimpleIndicator<Double> {

    @Override
    public Double processResponseToResultObject(IndicatorResponse response) {
        // Any other response type is rejected with IllegalArgumentException. The result is null
        // when the protocol has no config for this class.
        if (response instanceof SimpleIndicatorResponse) {
            return processToDouble(getClass(), protocol, ((SimpleIndicatorResponse) response).getResultString());
        } else {
            throw new IllegalArgumentException("IndicatorResponse for AFR must be instanceof SimpleIndicatorResponse");
        }
    }

    @Override
    public int getId() {
        return 0x42C;
    }

    @Override
    public Double getMinValue() {
        return 0.0;
    }

    @Override
    public Double getMaxValue() {
        return 2.0;
    }

    @Override
    public String getDimension() {
        return DIMENSION_NONE;
    }

    @Override
    public int getRecommendedInterval() {
        // Shorter than the base class's 800.
        return 100;
    }

    @Override
    public int getTitle() {
        return R.string.indicatorAirFuelRatio;
    }
}
