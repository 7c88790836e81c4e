/*
 * Reports engine speed as a whole number, parsed from a plain-string reply by the shared
 * processToDouble helper. It has a 0 to 7000 rpm range, a recommended interval of 100 and priority
 * 0 set in init. It also holds a needToPoll flag that other code can read and set.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.connection.interfaces.ConnectionInterface;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public class RPMIndicator extends SimpleIndicator<Integer> {

    /**
     * Defaults to false and changes only through setNeedToPoll.
     */
    private boolean needToPoll = false;

    public boolean isNeedToPoll() {
        return needToPoll;
    }

    public void setNeedToPoll(final boolean needToPoll) {
        this.needToPoll = needToPoll;
    }

    @Override
    public Integer processResponseToResultObject(final IndicatorResponse response) {
        if (!(response instanceof SimpleIndicatorResponse))
            throw new IllegalArgumentException("IndicatorResponse for RPM must be instanceof SimpleIndicatorResponse");

        final Double resultDouble = processToDouble(getClass(), protocol, ((SimpleIndicatorResponse) response).getResultString());

        // intValue truncates toward zero, so 812.75 becomes 812; a null parse result stays null.
        return resultDouble == null ? null : resultDouble.intValue();
    }

    @Override
    public void init(final ConnectionInterface ci) {
        setPriority(0);
        defaultPriority = 0;
    }

    @Override
    public int getId() {
        return 1012;
    }

    @Override
    public Integer getMinValue() {
        return 0;
    }

    @Override
    public Integer getMaxValue() {
        return 7000;
    }

    @Override
    public String getDimension() {
        return "rpm";
    }

    @Override
    public int getRecommendedInterval() {
        return 100;
    }

    @Override
    public String format(final Number value) {
        // Drops any fraction, e.g. 812.9 is shown as "812".
        return Integer.toString(value.intValue());
    }

    @Override
    public int getTitle() {
        return R.string.indicatorRPM;
    }
}
