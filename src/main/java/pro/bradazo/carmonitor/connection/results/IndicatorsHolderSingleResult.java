/*
 * Wraps one AbstractIndicator as an IndicatorsHolderResult, the one-indicator counterpart of the
 * multi result that carries a request string and a list.
 */
package pro.bradazo.carmonitor.connection.results;

import android.support.annotation.NonNull;

import pro.bradazo.carmonitor.indicators.AbstractIndicator;

public class IndicatorsHolderSingleResult implements IndicatorsHolderResult {
    @NonNull private AbstractIndicator indicator;

    public IndicatorsHolderSingleResult(@NonNull AbstractIndicator indicator) {
        this.indicator = indicator;
    }

    @NonNull
    public AbstractIndicator getIndicator() {
        return indicator;
    }
}
