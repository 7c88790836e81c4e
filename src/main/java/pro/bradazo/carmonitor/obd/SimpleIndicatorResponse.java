/*
 * Response that adds the raw result string returned for an indicator to the indicator held by
 * IndicatorResponse.
 */
package pro.bradazo.carmonitor.obd;

import pro.bradazo.carmonitor.indicators.AbstractIndicator;

public class SimpleIndicatorResponse extends IndicatorResponse {
    private String resultString;

    public SimpleIndicatorResponse(AbstractIndicator indicator, String resultString) {
        super(indicator);
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }

}
