/*
 * Retries a Bluetooth connection to one OBD adapter on a timer until it succeeds, is stopped or
 * passes a deadline, and publishes each attempt's result. The constructor builds an interval chain
 * on the given scheduler whose ticks call tryToConnect. Before calling it, each tick checks the
 * deadline and the isStopped flag, which both stop() and tryToConnect set. Attempts update the
 * shared State connection state and run under a lock held by the class. The ConnectableObservable
 * starts ticking only once connect() is called on it.
 */
package pro.bradazo.carmonitor.connection.rx.observables;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.connection.BtConnectionParameters;
import pro.bradazo.carmonitor.connection.ConnectionTimingsInfo;
import pro.bradazo.carmonitor.connection.results.ConnectionToDeviceResult;
import pro.bradazo.carmonitor.connection.results.ProblemDeviceResult;
import pro.bradazo.carmonitor.connection.results.SuccessfulDeviceResult;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.obd.OBDDevice;

import rx.Observable;
import rx.Scheduler;
import rx.observables.ConnectableObservable;

public class ConnectionToDeviceObservableWrapper {

    private static final String TAG = ConnectionToDeviceObservableWrapper.class.getSimpleName();
    /**
     * Static, so attempts from all instances of this wrapper run one at a time.
     */
    private static final Object connectToDeviceLock = new Object();

    private ConnectableObservable<ConnectionToDeviceResult> observable;
    /**
     * Volatile because stop() runs on caller threads while the chain reads and writes it on the
     * scheduler thread; it is never reset to false.
     */
    private volatile boolean isStopped = false;
    /**
     * Set by doOnTerminate, so it turns true on completion or error but not when a subscriber only
     * unsubscribes.
     */
    private volatile boolean isFinished = false;
    private Context context;
    private String deviceAddress;
    private ConnectionTimingsInfo timingsInfo;

    /**
     * Any exception from executeCommand means not OBD; the reply itself is not inspected.
     */
    private boolean checkIsOBDDevice(OBDDevice obdDevice) {
        boolean result = false;
        try {
            obdDevice.executeCommand("ATZ");
            result = true;
        } catch (Exception ignored) {

        }
        return result;
    }

    /**
     * Runs one attempt and maps each outcome to a result. Problems that set isStopped (state above
     * 1, no address, Bluetooth off) make takeUntil end the stream right after emitting them; the
     * other problems leave the timer to retry.
     */
    @NonNull
    private ConnectionToDeviceResult tryToConnect(long attemptNumber, BluetoothAdapter bluetoothAdapter) {
        synchronized (connectToDeviceLock) {
            if (isStopped) {
                return new ProblemDeviceResult(null, ProblemDeviceResult.OTHER_PROBLEM);
            }
            ConnectionToDeviceResult result;
            Log.d(TAG, "try to connect to OBDDevice, attempt number " + attemptNumber + " " + Thread.currentThread().getName());
            State state = State.getInstance(BradazoApp.getInstance());
            // connection states: 0 - offline, 1 - connecting to device, 2 - connected to device
            if (state.getConnectionState() == 1) {
                Log.e(TAG, "state is CONNECTING_TO_DEVICE");
                result = new ProblemDeviceResult(null, ProblemDeviceResult.BAD_STATE_PROBLEM);
            } else if (state.getConnectionState() > 1) {
                Log.e(TAG, "state is not OFFLINE(" + state.getConnectionState());
                isStopped = true;
                result = new ProblemDeviceResult(null, ProblemDeviceResult.BAD_STATE_PROBLEM);
            } else if (deviceAddress == null || deviceAddress.isEmpty()) {
                Log.e(TAG, "attempt to connect without mac");
                isStopped = true;
                result = new ProblemDeviceResult(null, ProblemDeviceResult.NO_MAC_PROBLEM);
            } else {
                // The adapter is checked right after this call; if it is still disabled, the
                // retries stop.
                BradazoApp.enableBluetoothIfHaveRights(context);
                if (!bluetoothAdapter.isEnabled()) {
                    Log.e(TAG, "bluetoothAdapter is disabled");
                    isStopped = true;
                    result = new ProblemDeviceResult(null, ProblemDeviceResult.DISABLED_BT_PROBLEM);
                } else if (bluetoothAdapter.isDiscovering()) {
                    Log.e(TAG, "BluetoothAdapter is discovering");
                    result = new ProblemDeviceResult(null, ProblemDeviceResult.BT_STATE_PROBLEM);
                } else {
                    // The address was uppercased in the constructor; getRemoteDevice throws
                    // IllegalArgumentException on a malformed address, and this call is outside
                    // the try.
                    BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
                    OBDDevice obdDevice = new OBDDevice(bluetoothDevice);

                    if (isStopped) {
                        return new ProblemDeviceResult(obdDevice, ProblemDeviceResult.OTHER_PROBLEM);
                    }
                    try {
                        // Marks connecting before the blocking connect; every failure path below
                        // resets the state to 0.
                        state.setConnectionState(1);

                        BtConnectionParameters btConnectionParameters = BradazoApp.getConfig().loadBtConnectionParameters();

                        Log.d(TAG, "connecting to device " + bluetoothDevice.getName() + ":" + bluetoothDevice.getAddress());
                        // connect takes the stored parameters and returns a set to persist, or
                        // null when it cannot connect.
                        btConnectionParameters = obdDevice.connect(btConnectionParameters);
                        if (btConnectionParameters == null) {
                            Log.e(Constants.TAG, TAG + "connection() - can't connect to device");
                            state.setConnectionState(0);
                            result = new ProblemDeviceResult(obdDevice, ProblemDeviceResult.CONNECT_PROBLEM);
                        } else {
                            BradazoApp.getConfig().saveBtConnectionParameters(btConnectionParameters);
                            AnalyticsSender.connectedToDevice();
                            Log.d(TAG, "connected to device " + bluetoothDevice.getName() + ":" + bluetoothDevice.getAddress());
                            // A device that connects but fails the ATZ check is closed, and the
                            // timer keeps retrying.
                            if (!checkIsOBDDevice(obdDevice)) {
                                Log.e(Constants.TAG, TAG + ":tryToConnect() - connected to non OBD device");
                                state.setConnectionState(0);
                                obdDevice.close();
                                result = new ProblemDeviceResult(obdDevice, ProblemDeviceResult.NON_OBD_DEVICE_PROBLEM);
                            } else {
                                state.setConnectionState(2);
                                AnalyticsSender.connectedToOBDDevice();
                                result = new SuccessfulDeviceResult(obdDevice);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception in the try resets the state and becomes OTHER_PROBLEM, and
                        // the retries continue.
                        state.setConnectionState(0);
                        result = new ProblemDeviceResult(obdDevice, ProblemDeviceResult.OTHER_PROBLEM);
                    }
                }
            }
            return result;
        }
    }

    public ConnectionToDeviceObservableWrapper(
            Context context,
            BluetoothAdapter bluetoothAdapter,
            String deviceAddress,
            @NonNull ConnectionTimingsInfo timingsInfo,
            @NonNull Scheduler scheduler
    ) {
        this.context = context;
        // A fixed locale keeps case mapping independent of the device default; null stays null and
        // tryToConnect reports NO_MAC_PROBLEM for it.
        this.deviceAddress = deviceAddress == null ? null : deviceAddress.toUpperCase(Locale.ENGLISH);
        this.timingsInfo = timingsInfo;
        long frequency = timingsInfo.getFrequency();
        long finishTime = timingsInfo.getFinishTime();

        // Ticks start at once and repeat every frequency ms, with attemptNumber counting from 0.
        // takeUntil passes on the item that satisfies it and then completes, and filter drops the
        // deadline null. Example: frequency 5000 and a deadline 12 s after subscribing give
        // attempts at 0, 5 and 10 s; the 15 s tick yields null and ends the stream.
        observable = Observable
                .interval(0, frequency, TimeUnit.MILLISECONDS, scheduler)
                .map(attemptNumber -> {
                    // INFINITY_FINISH_TIME means no deadline. Past the deadline or after stop(), null
                    // is emitted so takeUntil can complete.
                    if (System.currentTimeMillis() >= finishTime && finishTime != ConnectionTimingsInfo.INFINITY_FINISH_TIME || isStopped) {
                        // && binds tighter than ||, so the check reads (deadline passed and not
                        // infinite) or stopped; setting the flag here is what takeUntil tests.
                        isStopped = true;
                        return null;
                    } else {
                        return tryToConnect(attemptNumber, bluetoothAdapter);
                    }
                })
                .takeUntil(result -> isStopped || result != null && result instanceof SuccessfulDeviceResult)
                .filter(result -> result != null)
                .doOnSubscribe(() -> Log.d(TAG, "onSubscribe() " + this + ": frequency = " + frequency / 1000 + " seconds, finishTime after " + (finishTime - System.currentTimeMillis()) / 1000 + " seconds"))
                .doOnUnsubscribe(() -> Log.d(TAG, "onUnsubscribe()"))
                .doOnTerminate(() -> isFinished = true)
                .publish();
    }

    public ConnectableObservable<ConnectionToDeviceResult> getObservable() {
        return observable;
    }

    /**
     * Only sets the flag; an attempt already running still finishes, and the stream ends at that
     * result or at the next tick.
     */
    public void stop() {
        isStopped = true;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public ConnectionTimingsInfo getTimingsInfo() {
        return timingsInfo;
    }
}
