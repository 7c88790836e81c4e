/*
 * Reads coolant temperature in degrees Celsius as an integer from -40 to 215, with a recommended
 * interval of 7500. init sends no probe and only fixes both the current and the default priority
 * at 3.
 */
package pro.bradazo.carmonitor.indicators;

import java.io.IOException;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.connection.interfaces.ConnectionInterface;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public final class CoolantTemperature extends SimpleIndicator<Integer>
{
    @Override
    public Integer processResponseToResultObject(IndicatorResponse response) {
        if (response instanceof SimpleIndicatorResponse) {
            Double result = processToDouble(getClass(), protocol, ((SimpleIndicatorResponse) response).getResultString());
            // intValue truncates toward zero, so -12.7 becomes -12 and 88.9 becomes 88; a null
            // decode stays null.
            return result == null ? null : result.intValue();
        } else {
            throw new IllegalArgumentException("IndicatorResponse for CoolantTemperature must be instanceof SimpleIndicatorResponse");
        }
    }

    @Override
    public void init(final ConnectionInterface ci) throws IOException {
        setPriority(3);
        setDefaultPriority(3);
    }

    @Override
    public int getId() {
        return 1005;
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
        return "\u2103"; //℃
    }

    @Override
    public int getRecommendedInterval() {
        return 7500;
    }

    @Override
    public int getTitle() {
        return R.string.indicatorCooleantTemperature;
    }
}
