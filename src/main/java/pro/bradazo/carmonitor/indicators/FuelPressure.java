/*
 * Reports a kPa reading from 0 to 765 as a whole number, parsing a SimpleIndicatorResponse with
 * the inherited processToDouble helper and truncating the result.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public class FuelPressure extends SimpleIndicator<Integer> {


    @Override
    public int getId() {
        return 0x3F2;
    }

    @Override
    public Integer getMinValue() {
        return 0;
    }

    @Override
    public Integer getMaxValue() {
        return 765;
    }

    @Override
    public String getDimension() {
        return "kPa";
    }

    @Override
    public int getRecommendedInterval() {
        return 10000;
    }

    @Override
    public int getTitle() {
        return R.string.indicatorFuelPressure;
    }

    @Override
    public Integer processResponseToResultObject(IndicatorResponse r) {
        if (!(r instanceof SimpleIndicatorResponse)) {
            // A null response fails instanceof too, so it also ends in IllegalArgumentException
            // instead of a NullPointerException.
            throw new IllegalArgumentException("IndicatorResponse for FuelPressure must be instanceof SimpleIndicatorResponse");
        }

        final SimpleIndicatorResponse response = (SimpleIndicatorResponse) r;
        final String result = response.getResultString();

        final Double value = processToDouble(getClass(), protocol, result);
        // Null stays null; otherwise intValue cuts off the fraction, so 301.5 becomes 301 and
        // never rounds up.
        return value == null ? null : value.intValue();
    }

}
