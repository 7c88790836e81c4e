/*
 * Pairs an indicator with the value it produced, sharing the type parameter T; the result may be
 * null while the indicator is always the one given at construction.
 */
package pro.bradazo.carmonitor.obd;

import android.support.annotation.Nullable;

import pro.bradazo.carmonitor.indicators.AbstractIndicator;

public class IndicatorProcessResult<T> {
    private AbstractIndicator<T> indicator;
    @Nullable private T resultObject;

    public IndicatorProcessResult(AbstractIndicator<T> indicator, @Nullable T resultObject) {
        this.indicator = indicator;
        this.resultObject = resultObject;
    }

    public AbstractIndicator<T> getIndicator() {
        return indicator;
    }

    @Nullable
    public T getResultObject() {
        return resultObject;
    }
}
