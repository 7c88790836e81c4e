/*
 * Collects child responses under one parent indicator, keyed by the child indicator's class, so
 * lookups and presence checks work with any instance of that class.
 */
package pro.bradazo.carmonitor.obd;

import java.util.HashMap;
import java.util.Map;

import pro.bradazo.carmonitor.indicators.AbstractIndicator;

public class ComplexIndicatorResponse extends IndicatorResponse {

    private Map<Class<? extends AbstractIndicator>, IndicatorResponse> responses = new HashMap<>();

    public ComplexIndicatorResponse(AbstractIndicator indicator) {
        super(indicator);
    }

    /**
     * Keyed by class, so adding a second indicator of the same class replaces the first response;
     * returns this for chaining.
     */
    public ComplexIndicatorResponse add(AbstractIndicator indicator, IndicatorResponse response) {
        this.responses.put(indicator.getClass(), response);
        return this;
    }

    public IndicatorResponse getIndicatorResponse(AbstractIndicator indicator) {
        return responses.get(indicator.getClass());
    }

    public boolean hasIndicator(AbstractIndicator indicator) {
        return responses.containsKey(indicator.getClass());
    }

    public boolean hasInnerResponses() {
        return !responses.isEmpty();
    }
}
