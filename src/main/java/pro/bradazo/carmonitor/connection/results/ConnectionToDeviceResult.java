/*
 * Base for outcomes of a device connection attempt, holding the OBDDevice the attempt worked with,
 * set by the subclass constructor.
 */
package pro.bradazo.carmonitor.connection.results;

import android.support.annotation.NonNull;

import pro.bradazo.carmonitor.obd.OBDDevice;

public abstract class ConnectionToDeviceResult {
    protected OBDDevice obdDevice;

    public ConnectionToDeviceResult(@NonNull OBDDevice obdDevice) {
        this.obdDevice = obdDevice;
    }

    public OBDDevice getObdDevice() {
        return obdDevice;
    }
}
