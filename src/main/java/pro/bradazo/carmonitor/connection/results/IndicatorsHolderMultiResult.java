/*
 * Pairs a request string with the list of SimpleIndicator objects that belong to it. The list
 * reference is stored as given, so later changes to that list show through getIndicators.
 */
package pro.bradazo.carmonitor.connection.results;

import android.support.annotation.NonNull;

import java.util.List;

import pro.bradazo.carmonitor.indicators.SimpleIndicator;

public class IndicatorsHolderMultiResult implements IndicatorsHolderResult {
    @NonNull private String requestString;
    @NonNull private List<SimpleIndicator> indicators;

    public IndicatorsHolderMultiResult(@NonNull String requestString, @NonNull List<SimpleIndicator> indicators) {
        this.requestString = requestString;
        this.indicators = indicators;
    }

    @NonNull
    public String getRequestString() {
        return requestString;
    }

    @NonNull
    public List<SimpleIndicator> getIndicators() {
        return indicators;
    }
}
