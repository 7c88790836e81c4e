/*
 * Request that pairs an indicator with the raw request string sent for it; equality and hashing
 * use both fields, either of which may be null.
 */
package pro.bradazo.carmonitor.obd;

import pro.bradazo.carmonitor.indicators.AbstractIndicator;

public class SimpleIndicatorRequest extends IndicatorRequest {

    private AbstractIndicator indicator;
    private String requestString;

    public SimpleIndicatorRequest(AbstractIndicator indicator, String requestString) {
        super(indicator);
        this.indicator = indicator;
        this.requestString = requestString;
    }

    @Override
    public AbstractIndicator getIndicator() {
        return indicator;
    }

    public String getRequestString() {
        return requestString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SimpleIndicatorRequest that = (SimpleIndicatorRequest) o;

        // Two null indicators count as equal, while a null on only one side makes the requests
        // differ; requestString is compared the same way below.
        if (indicator != null ? !indicator.equals(that.indicator) : that.indicator != null)
            return false;
        return !(requestString != null ? !requestString.equals(that.requestString) : that.requestString != null);

    }

    @Override
    public int hashCode() {
        // Combines both hashes with factor 31, so equal requests hash alike and a request with
        // both fields null hashes to 0.
        int result = indicator != null ? indicator.hashCode() : 0;
        result = 31 * result + (requestString != null ? requestString.hashCode() : 0);
        return result;
    }
}
