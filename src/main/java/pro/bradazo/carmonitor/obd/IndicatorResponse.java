/*
 * Base response type that only holds the indicator a result belongs to; subclasses add the result
 * data.
 */
package pro.bradazo.carmonitor.obd;

import pro.bradazo.carmonitor.indicators.AbstractIndicator;

public class IndicatorResponse {

    private AbstractIndicator indicator;

    public IndicatorResponse(AbstractIndicator indicator) {
        this.indicator = indicator;
    }

    public AbstractIndicator getIndicator() {
        return indicator;
    }
}
