/*
 * Sends a clear-error-codes command and reports as a Boolean whether the reply signals success.
 * init does no device traffic and only pins both the current and the default priority to 0.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.connection.interfaces.ConnectionInterface;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public class ClearErrorCodesIndicator extends SimpleIndicator<Boolean>
{
    public static final String TAG = ClearErrorCodesIndicator.class.getSimpleName();

    @Override
    public Boolean processResponseToResultObject(IndicatorResponse response) {
        if (response instanceof SimpleIndicatorResponse) {
            String string = ((SimpleIndicatorResponse) response).getResultString();
            // Success is a substring match on either marker, so surrounding text does not matter.
            // Any other reply yields false.
            return string.contains("OK") || string.contains("444444");
        } else {
            throw new IllegalArgumentException("IndicatorResponse for ClearErrors must be instanceof SimpleIndicatorResponse");
        }
    }

    @Override
    public void init(final ConnectionInterface ci) {
        setPriority(0);
        // The default priority is written directly to the field, so it also stays 0.
        defaultPriority = 0;
    }

    @Override
    public int getId() {
        return 1999;
    }

    @Override
    public Boolean getMinValue() {
        return false;
    }

    @Override
    public Boolean getMaxValue() {
        return true;
    }

    @Override
    public int getTitle() {
        return R.string.indicatorClearErrorCodes;
    }

    @Override
    public Boolean isAvailable(){
        return true;
    }
    
}
