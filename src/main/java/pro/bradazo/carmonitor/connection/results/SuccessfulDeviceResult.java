/*
 * Successful device connection outcome; the wrapper emits it once the device also passes the ATZ
 * check.
 */
package pro.bradazo.carmonitor.connection.results;

import android.support.annotation.NonNull;

import pro.bradazo.carmonitor.obd.OBDDevice;

public class SuccessfulDeviceResult extends ConnectionToDeviceResult {

    public SuccessfulDeviceResult(@NonNull OBDDevice obdDevice) {
        super(obdDevice);
    }
}
