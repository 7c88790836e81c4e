/*
 * Reports a signed percentage between -100.0 and 99.22 by parsing a SimpleIndicatorResponse with
 * the inherited processToDouble helper, polled at the short interval of 100.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public class EGRErrorIndicator extends SimpleIndicator<Double> {

    @Override
    public int getId() {
        return 0x415;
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
        return 100;
    }

    @Override
    public int getTitle() {
        return R.string.indicatorEGRError;
    }

    @Override
    public Double processResponseToResultObject(IndicatorResponse r) {
        // Any other response type, null included, is rejected with IllegalArgumentException before
        // the cast below.
        if (!(r instanceof SimpleIndicatorResponse)) {
            throw new IllegalArgumentException("IndicatorResponse for EGRError must be instanceof SimpleIndicatorResponse");
        }

        final SimpleIndicatorResponse response = (SimpleIndicatorResponse) r;
        final String result = response.getResultString();

        // The parsed Double is returned with its fraction kept, and may be null.
        return processToDouble(getClass(), protocol, result);
    }

}
