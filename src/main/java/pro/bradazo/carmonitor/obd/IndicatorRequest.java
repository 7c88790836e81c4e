/*
 * Wraps the indicator to be requested and serves as the base type that ComplexIndicatorRequest
 * extends.
 */
package pro.bradazo.carmonitor.obd;

import pro.bradazo.carmonitor.indicators.AbstractIndicator;

public class IndicatorRequest {

    private AbstractIndicator indicator;

    public IndicatorRequest(AbstractIndicator indicator) {
        this.indicator = indicator;
    }

    public AbstractIndicator getIndicator() {
        return indicator;
    }

}
