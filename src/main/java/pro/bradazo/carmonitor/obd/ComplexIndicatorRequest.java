/*
 * Groups indicator requests into a tree under one parent indicator, whose children may be simple
 * requests or further complex requests. add appends children in order and allows chaining, and
 * getSimpleIndicatorRequests flattens the tree into the simple leaves for sending.
 */
package pro.bradazo.carmonitor.obd;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import pro.bradazo.carmonitor.indicators.AbstractIndicator;

public class ComplexIndicatorRequest extends IndicatorRequest {

    private List<IndicatorRequest> innerIndicatorRequests = new ArrayList<>();

    public ComplexIndicatorRequest(AbstractIndicator indicator) {
        super(indicator);
    }

    /**
     * A null argument is skipped silently, and this is returned either way, so calls can be
     * chained.
     */
    public ComplexIndicatorRequest add(@Nullable IndicatorRequest indicatorRequest) {
        if (indicatorRequest != null) {
            this.innerIndicatorRequests.add(indicatorRequest);
        }
        return this;
    }

    public List<IndicatorRequest> getInnerIndicatorRequests() {
        return innerIndicatorRequests;
    }

    /**
     * Walks the children depth-first in insertion order, e.g. [S1, Complex(S2, S3), plain] gives
     * [S1, S2, S3]; a child that is neither simple nor complex is dropped.
     */
    public List<SimpleIndicatorRequest> getSimpleIndicatorRequests() {
        List<SimpleIndicatorRequest> result = new ArrayList<>();
        for (IndicatorRequest innerRequest : this.innerIndicatorRequests) {
            if (innerRequest instanceof SimpleIndicatorRequest)
                result.add((SimpleIndicatorRequest) innerRequest);
            else if (innerRequest instanceof ComplexIndicatorRequest)
                result.addAll(((ComplexIndicatorRequest) innerRequest).getSimpleIndicatorRequests());
        }
        return result;
    }
}
