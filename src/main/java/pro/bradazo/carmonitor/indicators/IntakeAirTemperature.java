/*
 * Reports a whole-number temperature in degrees Celsius from -40 to 215, parsing a
 * SimpleIndicatorResponse with the inherited processToDouble helper and truncating the result.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public class IntakeAirTemperature extends SimpleIndicator<Integer> {


    @Override
    public int getId() {
        return 0x3F7;
    }

    @Override
    public Integer getMinValue() {
        return -40;
    }

    @Override
    public Integer getMaxValue() {
        return 215;
    }

    @Override
    public String getDimension() {
        return "℃";
    }

    @Override
    public int getRecommendedInterval() {
        return 7500;
    }

    @Override
    public int getTitle() {
        return R.string.indicatorIntakeAirTemperature;
    }

    @Override
    public Integer processResponseToResultObject(IndicatorResponse r) {
        if (!(r instanceof SimpleIndicatorResponse)) {
            // Null and any other response type end here with IllegalArgumentException, before the
            // cast below.
            throw new IllegalArgumentException("IndicatorResponse for IntakeAirTemperatur must be instanceof SimpleIndicatorResponse");
        }

        final SimpleIndicatorResponse response = (SimpleIndicatorResponse) r;
        final String result = response.getResultString();

        final Double value = processToDouble(getClass(), protocol, result);
        // Truncation goes toward zero, so -39.6 becomes -39, not -40; a null parse is returned as
        // null.
        return value == null ? null : value.intValue();
    }

}
