/*
 * Reports a flow in grams/sec from 0.0 to 655.35, parsed from a SimpleIndicatorResponse by the
 * inherited processToDouble helper and polled at an interval of 1000.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public class MAFAirFlowRate extends SimpleIndicator<Double> {

    @Override
    public int getId() {
        return 0x3F8;
    }

    @Override
    public Double getMinValue() {
        return 0.0;
    }

    @Override
    public Double getMaxValue() {
        return 655.35;
    }

    @Override
    public String getDimension() {
        return "grams/sec";
    }

    @Override
    public int getRecommendedInterval() {
        return 1000;
    }

    @Override
    public int getTitle() {
        return R.string.indicatorMAFAirFlowRate;
    }

    @Override
    public Double processResponseToResultObject(IndicatorResponse r) {
        if (!(r instanceof SimpleIndicatorResponse)) {
            // A null response also fails instanceof, so it ends here with
            // IllegalArgumentException.
            throw new IllegalArgumentException("IndicatorResponse for MAF must be instanceof SimpleIndicatorResponse");
        }

        final SimpleIndicatorResponse response = (SimpleIndicatorResponse) r;
        final String result = response.getResultString();

        // The Double is returned with its fraction kept; null passes through to the caller.
        return processToDouble(getClass(), protocol, result);
    }

}
