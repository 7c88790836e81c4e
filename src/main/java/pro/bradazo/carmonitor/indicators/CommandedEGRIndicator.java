/*
 * Reads the commanded EGR value as a whole percentage from 0 to 100. The reply is decoded through
 * the shared processToDouble conversion for this class and protocol.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public class CommandedEGRIndicator extends SimpleIndicator<Integer>
{
    @Override
    public Integer processResponseToResultObject(IndicatorResponse response) {
        if (response instanceof SimpleIndicatorResponse) {
            Double result = processToDouble(getClass(), protocol, ((SimpleIndicatorResponse) response).getResultString());
            // A null decode passes through as null; otherwise intValue truncates, so 37.9 becomes
            // 37.
            return result == null ? null : result.intValue();
        } else {
            throw new IllegalArgumentException("IndicatorResponse for CommandedEGR must be instanceof SimpleIndicatorResponse");
        }
    }

    @Override
    public int getId() {
        return 1044;
    }

    @Override
    public Integer getMinValue() {
        return 0;
    }

    @Override
    public Integer getMaxValue() {
        return 100;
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
        return R.string.indicatorCommandedEGR;
    }
}
