/*
 * Reads board voltage, preferring the protocol's own request and falling back to the adapter
 * command ATRV. init decides the mode once: a missing request string, or a reply rejected by
 * validateResponse, switches atrv on. After that, getRequestString, parsing and isFromEcu all
 * follow that flag.
 */
package pro.bradazo.carmonitor.indicators;

import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.Locale;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.connection.exceptions.ConnectionException;
import pro.bradazo.carmonitor.connection.exceptions.NoDataException;
import pro.bradazo.carmonitor.connection.exceptions.SevenFException;
import pro.bradazo.carmonitor.connection.interfaces.ConnectionInterface;
import pro.bradazo.carmonitor.obd.IndicatorResponse;
import pro.bradazo.carmonitor.obd.OBDDevice;
import pro.bradazo.carmonitor.obd.SimpleIndicatorResponse;

public class BoardVoltage extends SimpleIndicator<Double> {
    private boolean atrv = false;

    @Override
    public void init(ConnectionInterface ci) throws IOException, ConnectionException {
        String request = getRequestString();
        if (request == null) {
            atrv = true;
        } else {
            // IOException and ConnectionException from this probe propagate and leave atrv false.
            String response = ci.executeCommand(request);
            try {
                OBDDevice.validateResponse(response);
            } catch (NoDataException | SevenFException e) {
                atrv = true;
            }
        }
    }

    @Nullable
    @Override
    public String getRequestString() {
        // Before init sets atrv, this returns the protocol's request, which is the one init
        // probes.
        return atrv ? "ATRV" : super.getRequestString();
    }

    @Override
    public Double processResponseToResultObject(IndicatorResponse response) {
        if (response instanceof SimpleIndicatorResponse) {
            String responseString = ((SimpleIndicatorResponse) response).getResultString();
            // In ATRV mode every character except digits and dots is stripped, so a reply such as
            // 12.6V parses as 12.6. A reply with no digits leaves an empty string, and parseDouble
            // throws NumberFormatException.
            return atrv ? Double.valueOf(Double.parseDouble(responseString.replaceAll("[^0-9.]",""))) : processToDouble(getClass(), protocol, responseString);
        } else {
            throw new IllegalArgumentException("IndicatorResponse for BoardVoltage must be instanceof SimpleIndicatorResponse");
        }
    }

    @Override
    public int getId() {
        return 2000;
    }

    @Override
    public Double getMinValue() {
        return 0.0;
    }

    @Override
    public Double getMaxValue() {
        return 24.0;
    }

    @Override
    public String getDimension() {
        return "V";
    }

    @Override
    public int getRecommendedInterval() {
        return 100;
    }


    @Override
    public int getTitle() {
        return R.string.indicatorBoardVoltage;
    }

    @Override
    public String format(Number value) {
        // The English locale keeps a dot as the decimal separator, and 12.46 becomes 12.5.
        return String.format(Locale.ENGLISH, "%.1f", value.doubleValue());
    }

    @Override
    public Boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isFromEcu() {
        // Only readings from the protocol's request count as ECU data.
        return !atrv;
    }
}
