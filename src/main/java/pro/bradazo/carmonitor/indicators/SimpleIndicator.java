/*
 * Base for indicators whose request is a single command string. The string is taken from the
 * IndicatorInfo registered for the subclass, looked up by its server id.
 */
package pro.bradazo.carmonitor.indicators;

import android.support.annotation.Nullable;

import pro.bradazo.carmonitor.obd.IndicatorInfo;
import pro.bradazo.carmonitor.obd.Protocol;
import pro.bradazo.carmonitor.obd.SimpleIndicatorRequest;

public abstract class SimpleIndicator<T> extends AbstractIndicator<T> {

    @Nullable
    public String getRequestString() {
        int indicatorId = IndicatorInfo.getServerIdByClass(getClass());
        IndicatorInfo indicatorInfo = protocol.getIndicatorInfoByServerIndicatorId(indicatorId);

        // Falls back to the standard protocol when the connection's protocol has no entry; if
        // neither has one, null is returned.
        if (indicatorInfo == null) {
            indicatorInfo = Protocol.getStandardProtocol().getIndicatorInfoByServerIndicatorId(indicatorId);
        }

        return (indicatorInfo != null) ? indicatorInfo.getCommand() : null;
    }

    /**
     * Возвращает объект запроса для данного индикатора.
     *
     * @return {@link SimpleIndicatorRequest}
     */
    @Override
    @Nullable
    public SimpleIndicatorRequest getRequest() {
        // No request is built when no command is found, so callers get null instead of a request
        // without a command.
        if (getRequestString() != null)
            return new SimpleIndicatorRequest(this, getRequestString());
        else
            return null;
    }
}
