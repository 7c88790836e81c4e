/*
 * Reads the distance since the MIL was cleared, as whole kilometers from 0 to 65535, with a
 * recommended interval of 10000.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public class DistanceSinceMILCleared extends SimpleIndicator<Integer>
{
    @Override
    public Integer processResponseToResultObject(IndicatorResponse response) {
        if (response instanceof SimpleIndicatorResponse) {
            Double result = processToDouble(getClass(), protocol, ((SimpleIndicatorResponse) response).getResultString());
            // The decoded value is truncated by intValue, so 1234.9 becomes 1234; a null decode
            // stays null.
            return result == null ? null : result.intValue();
        } else {
            throw new IllegalArgumentException("IndicatorResponse for DistanceSinceMIL must be instanceof SimpleIndicatorResponse");
        }
    }

    @Override
    public int getId() {
        return 1049;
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
        return R.string.indicatorDistanceSinceMILCleared;
    }
}
