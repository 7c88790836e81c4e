/*
 * Reports a whole-number distance in km, bounded 0 to 65535, by parsing a SimpleIndicatorResponse
 * with the inherited processToDouble helper and truncating the result to an Integer.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public class DistanceWithMIL extends SimpleIndicator<Integer> {


    @Override
    public int getId() {
        return 0x409;
    }

    @Override
    public Integer getMinValue() {
        return 0;
    }

    @Override
    public Integer getMaxValue() {
        return 65535;
    }

    @Override
    public String getDimension() {
        return "km";
    }

    @Override
    public int getRecommendedInterval() {
        return 10000;
    }

    @Override
    public int getTitle() {
        return R.string.indicatorDistanceWithMIL;
    }

    @Override
    public Integer processResponseToResultObject(IndicatorResponse r) {
        // A null response also fails instanceof, so it ends here with IllegalArgumentException
        // rather than a NullPointerException.
        if (!(r instanceof SimpleIndicatorResponse)) {
            throw new IllegalArgumentException("IndicatorResponse for DistanceWithMIL must be instanceof SimpleIndicatorResponse");
        }

        final SimpleIndicatorResponse response = (SimpleIndicatorResponse) r;
        final String result = response.getResultString();

        final Double value = processToDouble(getClass(), protocol, result);
        // A null parse passes through as null; otherwise intValue truncates toward zero, so 1234.9
        // becomes 1234.
        return value == null ? null : value.intValue();
    }

}
