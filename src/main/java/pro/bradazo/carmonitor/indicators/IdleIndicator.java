package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

/**
 * Reports a signed whole-number percentage from -125 to 125, parsing a SimpleIndicatorResponse
 * with the inherited processToDouble helper and truncating it, polled at the short interval of
 * 100.
 */
public class IdleIndicator extends SimpleIndicator<Integer> {

    @Override
    public int getId() {
        return 0x44C;
    }

    @Override
    public Integer getMinValue() {
        return -125;
    }

    @Override
    public Integer getMaxValue() {
        return 125;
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
        return R.string.indicatorIdle;
    }

    @Override
    public Integer processResponseToResultObject(IndicatorResponse r) {
        if (!(r instanceof SimpleIndicatorResponse)) {
            // A null response also fails instanceof, so it ends here with IllegalArgumentException
            // rather than a NullPointerException.
            throw new IllegalArgumentException("IndicatorResponse for IdleIndicator must be instanceof SimpleIndicatorResponse");
        }

        final SimpleIndicatorResponse response = (SimpleIndicatorResponse) r;
        final String result = response.getResultString();

        final Double value = processToDouble(getClass(), protocol, result);
        // intValue truncates toward zero, so -12.8 becomes -12 and 12.8 becomes 12; a null parse
        // stays null.
        return value == null ? null : value.intValue();
    }

}
