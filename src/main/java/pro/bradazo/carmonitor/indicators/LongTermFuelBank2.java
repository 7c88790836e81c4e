/*
 * Reports a signed percentage between -100.0 and 99.22 from a SimpleIndicatorResponse via the
 * inherited processToDouble helper. Every successful parse is also handed to saveLTFTB2 on the app
 * config from BradazoApp.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public final class LongTermFuelBank2 extends SimpleIndicator<Double> {

    @Override
    public int getId() {
        return 0x3F1;
    }

    @Override
    public Double getMinValue() {
        return -100.0;
    }

    @Override
    public Double getMaxValue() {
        return 99.22;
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
        return R.string.indicatorLongTermFuelBank2;
    }

    @Override
    public Double processResponseToResultObject(IndicatorResponse r) {
        if (!(r instanceof SimpleIndicatorResponse)) {
            // Null and other response types are rejected before any parsing or saving takes place.
            throw new IllegalArgumentException("IndicatorResponse for LTFB2 must be instanceof SimpleIndicatorResponse");
        }

        final SimpleIndicatorResponse response = (SimpleIndicatorResponse) r;
        final String result = response.getResultString();

        Double value = processToDouble(getClass(), protocol, result);
        // A null parse skips the save call, so only parsed values reach the config; the value is
        // returned either way.
        if (value != null) BradazoApp.getConfig().saveLTFTB2(value);
        return value;
    }

}
