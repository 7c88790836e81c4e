/*
 * Reports vehicle speed in km/h as a whole number from 0 to 255, parsed by the shared
 * processToDouble helper. It sends an analytics event whenever a reading is above zero. Like
 * RPMIndicator it starts with priority 0 and has a recommended interval of 100.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.connection.interfaces.ConnectionInterface;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public class VehicleSpeedIndicator extends SimpleIndicator<Integer> {

    @Override
    public Integer processResponseToResultObject(final IndicatorResponse response) {
        if (!(response instanceof SimpleIndicatorResponse))
            throw new IllegalArgumentException("IndicatorResponse for VehicleSpeedIndicator must be instanceof SimpleIndicatorResponse");

        final Double resultDouble = processToDouble(getClass(), protocol, ((SimpleIndicatorResponse) response).getResultString());

        // The check uses the truncated value, so 0.7 counts as 0 and sends nothing; the event
        // fires on every positive reading, not only the first.
        if (resultDouble != null && resultDouble.intValue() > 0)
            AnalyticsSender.speedNon0();

        return resultDouble == null ? null : resultDouble.intValue();
    }

    @Override
    public void init(final ConnectionInterface ci) {
        setPriority(0);
        defaultPriority = 0;
    }

    @Override
    public int getId() {
        return 1013;
    }

    @Override
    public final Integer getMinValue() {
        return 0;
    }

    @Override
    public final Integer getMaxValue() {
        return 255;
    }

    @Override
    public String getDimension() {
        return "km/h";
    }

    @Override
    public int getRecommendedInterval() {
        return 100;
    }

    @Override
    public int getTitle() {
        return R.string.indicatorVehicleSpeed;
    }
}
