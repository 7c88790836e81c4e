/*
 * Receives the results of connecting to an OBD device. On a SuccessfulDeviceResult it hands the
 * device to the ConnectionManagerService, which continues with the ECU stage, and then stores it
 * as the current device in the config. The detectProtocolWithoutIgnitionClicked flag given at
 * construction is passed through unchanged. After completion or an error the service reference is
 * dropped, and other result types are ignored.
 */
package pro.bradazo.carmonitor.connection.rx.subscribers;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.connection.ConnectionManagerService;
import pro.bradazo.carmonitor.connection.results.ConnectionToDeviceResult;
import pro.bradazo.carmonitor.connection.results.SuccessfulDeviceResult;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.obd.OBDDevice;

import rx.Subscriber;

public class ConnectionToDeviceSubscriber extends Subscriber<ConnectionToDeviceResult> {
    private static final String TAG = ConnectionToDeviceSubscriber.class.getSimpleName();
    private ConnectionManagerService connectionManagerService;
    private boolean detectProtocolWithoutIgnitionClicked;

    public ConnectionToDeviceSubscriber(ConnectionManagerService connectionManagerService, boolean detectProtocolWithoutIgnitionClicked) {
        this.connectionManagerService = connectionManagerService;
        this.detectProtocolWithoutIgnitionClicked = detectProtocolWithoutIgnitionClicked;
    }

    @Override
    public void onCompleted() {
        Log.d(Constants.TAG, TAG + " - onCompleted()");
        // Rx delivers no onNext after a terminal event, so clearing the reference only releases
        // the service.
        connectionManagerService = null;
    }

    @Override
    public void onError(Throwable e) {
        if (e != null) {
            Log.e(Constants.TAG, TAG + " - onError(): " + e.getMessage(), e);
        } else {
            Log.e(Constants.TAG, TAG + " - onError(): " + null);
        }
        connectionManagerService = null;
    }

    @Override
    public void onNext(ConnectionToDeviceResult connectionToDeviceResult) {
        if (connectionToDeviceResult instanceof SuccessfulDeviceResult) {
            OBDDevice obdDevice = connectionToDeviceResult.getObdDevice();

            Log.d(Constants.TAG, TAG + " - onNext(), connected to device " + obdDevice.getName() + ":" + obdDevice.getAddress());

            // The service is notified before the device is saved, so an exception from
            // onConnectedToDevice skips the saving.
            connectionManagerService.onConnectedToDevice(obdDevice, detectProtocolWithoutIgnitionClicked);
            BradazoApp.getConfig().saveCurrentDevice(obdDevice.getAddress(), obdDevice.getName());
        }
    }
}
