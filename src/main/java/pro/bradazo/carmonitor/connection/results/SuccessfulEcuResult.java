/*
 * Successful ECU connection outcome pairing the OBDDevice with a Protocol; both fields are set
 * only by the constructor and have no setters.
 */
package pro.bradazo.carmonitor.connection.results;

import pro.bradazo.carmonitor.obd.OBDDevice;
import pro.bradazo.carmonitor.obd.Protocol;

public class SuccessfulEcuResult extends ConnectionToEcuResult {
    private OBDDevice obdDevice;
    private Protocol protocol;

    public SuccessfulEcuResult(OBDDevice obdDevice, Protocol protocol) {
        this.obdDevice = obdDevice;
        this.protocol = protocol;
    }

    public OBDDevice getObdDevice() {
        return obdDevice;
    }

    public Protocol getProtocol() {
        return protocol;
    }

}
