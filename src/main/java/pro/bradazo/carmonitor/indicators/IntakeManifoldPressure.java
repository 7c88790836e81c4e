/*
 * Reports a whole-number kPa reading from 0 to 255, parsing a SimpleIndicatorResponse with the
 * inherited processToDouble helper and truncating the result, polled at an interval of 5000.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public class IntakeManifoldPressure extends SimpleIndicator<Integer> {

    @Override
    public int getId() {
        return 0x3F3;
    }

    @Override
    public Integer getMinValue() {
        return 0;
    }

    @Override
    public Integer getMaxValue() {
        return 255;
    }

    @Override
    public int getRecommendedInterval() {
        return 5000;
    }

    @Override
    public String getDimension() {
        return "kPa";
    }

    @Override
    public int getTitle() {
        return R.string.indicatorIntakeManifoldPessure;
    }

    @Override
    public Integer processResponseToResultObject(IndicatorResponse r) {
        if (!(r instanceof SimpleIndicatorResponse)) {
            // A null response also fails instanceof, so it ends here with IllegalArgumentException
            // instead of a NullPointerException.
            throw new IllegalArgumentException("IndicatorResponse for IntakeManifoldPressure must be instanceof SimpleIndicatorResponse");
        }

        final SimpleIndicatorResponse response = (SimpleIndicatorResponse) r;
        final String result = response.getResultString();

        final Double value = processToDouble(getClass(), protocol, result);
        // A null parse stays null; otherwise intValue drops the fraction, so 101.9 becomes 101.
        return value == null ? null : value.intValue();
    }

}
