package pro.bradazo.carmonitor.connection.interfaces;

import pro.bradazo.carmonitor.connection.results.ConnectionToDeviceResult;
import pro.bradazo.carmonitor.obd.OBDDevice;

/**
 * Interface to send result of the device connection thread
 */
public interface OnConnectionToDeviceListener {

    /**
     * Called when connection with OBDDevice was successful.
     *
     * @param device info about device
     */
    void onConnectedToDevice(OBDDevice device);

    /**
     * This method invoke when we have problem with device connection
     *
     * @param result info about the result
     */
    void onConnectionProblem(ConnectionToDeviceResult result);
}
