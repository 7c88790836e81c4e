/*
 * Runs an Android service that drives an OBD link in three stages: repeated Bluetooth attempts to
 * reach the adapter, then the connection to the ECU, then the live session with it. Each stage is
 * a ConnectableObservable held in a wrapper field. The service subscribes its own handler first,
 * then every client subscription stored in the matching list, and only then calls connect(), so no
 * listener misses early items. Intents in onStartCommand start or stop attempts, and the public
 * onConnectedToDevice and onConnectedToEcu build the next stage. Each stage's finallyDo clears its
 * wrapper field, so a null field means no stage of that kind is running.
 */
package pro.bradazo.carmonitor.connection;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.connection.results.ConnectionToDeviceResult;
import pro.bradazo.carmonitor.connection.results.ConnectionToEcuResult;
import pro.bradazo.carmonitor.connection.results.ProtocolDetectionInfo;
import pro.bradazo.carmonitor.connection.results.SuccessfulDeviceResult;
import pro.bradazo.carmonitor.connection.results.SuccessfulEcuResult;
import pro.bradazo.carmonitor.connection.rx.observables.ConnectionToDeviceObservableWrapper;
import pro.bradazo.carmonitor.connection.rx.observables.ConnectionToEcuObservableWrapper;
import pro.bradazo.carmonitor.connection.rx.observables.ConnectionWithEcuObservableWrapper;
import pro.bradazo.carmonitor.connection.rx.subscribers.ConnectionToDeviceSubscriber;
import pro.bradazo.carmonitor.connection.rx.subscribers.ConnectionToEcuSubscriber;
import pro.bradazo.carmonitor.connection.rx.subscribers.EmptySubscriber;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.obd.IndicatorProcessResult;
import pro.bradazo.carmonitor.obd.OBDDevice;
import pro.bradazo.carmonitor.zendesk.Ticket;

import rx.android.schedulers.AndroidSchedulers;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;

public class ConnectionManagerService extends Service {
    private static final String TAG = ConnectionManagerService.class.getSimpleName();

    /**
     * Set in tryConnectToDevice and cleared by that chain's finallyDo; tryConnectToDevice checks
     * it to decide whether to start a new attempt, retime the running one or ignore the request.
     */
    private ConnectionToDeviceObservableWrapper connectionToDeviceObservableWrapper;
    private ConnectionToEcuObservableWrapper connectionToEcuObservableWrapper;
    private ConnectionWithEcuObservableWrapper connectionWithEcuObservableWrapper;
    private OBDDevice obdDevice;
    private ConnectableObservable<IndicatorProcessResult> withEcuObservable;
    /**
     * Timings queued to replace a running attempt. Several requests are merged with
     * getOptimalTimingsInfo, and the finallyDo of the attempt being stopped uses the result.
     * stopAllConnections clears it so that stopping does not restart an attempt.
     */
    private ConnectionTimingsInfo nextTimingsInfo;
    public static final String WAIT_FOR_IGNITION = "WAIT_FOR_IGNITION";

    /**
     * Hands bound clients the service instance itself, so they call the add and remove subscriber
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public ConnectionManagerService getService() {
            return ConnectionManagerService.this;
        }
    }

    /**
     * Client subscriptions that outlive stage restarts: each list is replayed onto every new
     * observable of its stage before connect(), and onto the current observable when a client is
     * added mid-stage.
     */
    private List<ToDeviceSubscribingInfo> connectionToDeviceSubscribers = new ArrayList<>();
    private List<ToEcuSubscribingInfo> connectionToEcuSubscribers = new ArrayList<>();
    private List<WithEcuSubscribingInfo> connectionWithEcuSubscribers = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            Log.d(TAG, ": onStartCommand(): " + intent.getAction());

            boolean stopIntenToDevice = true;
            // Extras are given in seconds and converted to ms. FREQUENCY defaults to 10 (10000 ms)
            // and DURATION to 0, which gives a finish time of now rather than
            // INFINITY_FINISH_TIME. E.g. FREQUENCY 5 and DURATION 60 give a period of 5000 ms and
            // a finish at now + 60000 ms.
            if (intent.getAction().equals(".BROADCAST_EVENT.START_CONNECTION_ATTEMPT")) {
                String mac = intent.getStringExtra("MAC");
                long frequency = intent.getLongExtra("FREQUENCY", 10) * 1000;
                long duration = intent.getLongExtra("DURATION", 0) * 1000;
                boolean ignoreOptimize = intent.getBooleanExtra("FORCE", false);
                boolean detectProtWithoutIgn = intent.getBooleanExtra("DETECT_PROTOCOL_WITHOUT_IGNITION_CLICK", true);
                // Inverted because tryConnectToDevice returns true only when it started a new
                // attempt, and only then should the intent be redelivered.
                stopIntenToDevice = !tryConnectToDevice(mac, new ConnectionTimingsInfo(frequency, System.currentTimeMillis() + duration), ignoreOptimize, detectProtWithoutIgn);
            } else if (intent.getAction().equals(".BROADCAST_EVENT.TRY_OPTIMIZE"))
                stopIntenToDevice = tryOptimize();
            else if (intent.getAction().equals(".BROADCAST_EVENT.STOP_ALL_CONNECTIONS")) {
                stopIntenToDevice = true;
                stopAllConnections();
            }

            // Unknown actions leave the flag true. Only a started attempt, or a TRY_OPTIMIZE that
            // stopped nothing, yields START_REDELIVER_INTENT.
            return stopIntenToDevice? Service.START_NOT_STICKY: Service.START_REDELIVER_INTENT;
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * Subscribes at once if a device attempt is running; otherwise the entry waits in the list
     * until tryConnectToDevice creates the next observable. The ECU and session methods below
     * follow the same pattern.
     */
    public void addToDeviceObservableSubscriber(@NonNull ToDeviceSubscribingInfo subscribingInfo) {
        Log.d(Constants.TAG, TAG + ":addToDeviceObservableSubscriber() " + subscribingInfo);
        connectionToDeviceSubscribers.add(subscribingInfo);
        if (connectionToDeviceObservableWrapper != null)
            subscribingInfo.safeSubscribe(connectionToDeviceObservableWrapper.getObservable());
    }

    /**
     * Unsubscribes before removing, so the entry stops receiving even while a stage is running,
     * and later stages will not pick it up.
     */
    public void removeToDeviceObservableSubscriber(@NonNull ToDeviceSubscribingInfo subscribingInfo) {
        Log.d(Constants.TAG, TAG + ":removeToDeviceObservableSubscriber() " + subscribingInfo);
        subscribingInfo.unsubscribe();
        connectionToDeviceSubscribers.remove(subscribingInfo);
    }

    public void addToEcuObservableSubscriber(@NonNull ToEcuSubscribingInfo subscribingInfo) {
        Log.d(Constants.TAG, TAG + ":addToEcuObservableSubscriber() " + subscribingInfo);
        connectionToEcuSubscribers.add(subscribingInfo);
        if (connectionToEcuObservableWrapper != null)
            subscribingInfo.safeSubscribe(connectionToEcuObservableWrapper.getObservable());
    }

    public void removeToEcuObservableSubscriber(@NonNull ToEcuSubscribingInfo subscribingInfo) {
        Log.d(Constants.TAG, TAG + ":removeToEcuObservableSubscriber() " + subscribingInfo);
        subscribingInfo.unsubscribe();
        connectionToEcuSubscribers.remove(subscribingInfo);
    }

    public void addWithEcuObservableSubscriber(@NonNull WithEcuSubscribingInfo subscribingInfo) {
        Log.d(TAG, "addWithEcuObservableSubscriber() " + subscribingInfo);
        connectionWithEcuSubscribers.add(subscribingInfo);
        if (connectionWithEcuObservableWrapper != null)
            subscribingInfo.safeSubscribe(connectionWithEcuObservableWrapper.getObservable());
    }

    public void removeWithEcuObservableSubscriber(@NonNull WithEcuSubscribingInfo subscribingInfo) {
        Log.d(TAG, "removeWithEcuObservableSubscriber() " + subscribingInfo);
        subscribingInfo.unsubscribe();
        connectionWithEcuSubscribers.remove(subscribingInfo);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy()");

        // Walks backwards because each remove call deletes the entry from the list being iterated;
        // a forward index would skip elements.
        for (int i = connectionToDeviceSubscribers.size() - 1; i >= 0; i--)
            removeToDeviceObservableSubscriber(connectionToDeviceSubscribers.get(i));

        for (int i = connectionToEcuSubscribers.size() - 1; i >= 0; i--)
            removeToEcuObservableSubscriber(connectionToEcuSubscribers.get(i));

        for (int i = connectionWithEcuSubscribers.size() - 1; i >= 0; i--)
            removeWithEcuObservableSubscriber(connectionWithEcuSubscribers.get(i));

        stopAllConnections();
    }

    /**
     * Returns true and stops any running device attempt when Utils.canNotToConnect says not to
     * connect; otherwise returns false and changes nothing.
     */
    private boolean tryOptimize() {
        boolean result = false;
        if (Utils.canNotToConnect(this)) {
            result = true;
            stopConnectionAttempts();
            Log.d(TAG, "not connect because we can (optimize)");
        }
        return result;
    }

    /**
     * Returns true only when a new attempt was created and connected. If an attempt is already
     * running, the request is dropped when the current timings rank higher by compareTo. Otherwise
     * the current attempt is stopped and the new timings are merged into nextTimingsInfo, which
     * that attempt's finallyDo uses to restart. Equal timings give compareTo 0, so they also
     * restart.
     */
    private boolean tryConnectToDevice(String mac, @NonNull ConnectionTimingsInfo timingsInfo, boolean ignoreOptimize, boolean detectProtWithoutIgnClick) {
        boolean result = false;
        if (mac == null || mac.isEmpty()) {
            Log.e(TAG, "mac = null or empty");
        } else {
            Log.d(TAG, "starting connection to device attempts");
            if (ignoreOptimize || !tryOptimize()) {
                int state = State.getInstance(this).getConnectionState();
                // A connection state above 1 stops attempts instead of starting one. The same
                // threshold decides in finallyDo whether Bluetooth is turned off.
                if (state > 1)
                {
                    Log.e(TAG, "we connected to device yet (state=" + state + ")");
                    stopConnectionAttempts();
                } else if (connectionToDeviceObservableWrapper != null &&
                        !connectionToDeviceObservableWrapper.isFinished()) {
                    ConnectionTimingsInfo currentTimingsInfo = connectionToDeviceObservableWrapper.getTimingsInfo();
                    if (currentTimingsInfo.compareTo(timingsInfo) > 0)
                        Log.d(TAG, "current timings are optimal");
                    else {
                        Log.d(TAG, "update timings");
                        stopConnectionAttempts();
                        nextTimingsInfo = ConnectionTimingsInfo.getOptimalTimingsInfo(nextTimingsInfo, timingsInfo);
                    }
                } else {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    connectionToDeviceObservableWrapper = new ConnectionToDeviceObservableWrapper(this,
                            bluetoothAdapter, mac, timingsInfo, Schedulers.newThread());
                    ConnectableObservable<ConnectionToDeviceResult> toDeviceObservable = connectionToDeviceObservableWrapper.getObservable();
                    // Only SuccessfulDeviceResult items reach the service's own subscriber.
                    // Because observeOn comes first, they and finallyDo run on the main thread, so
                    // the field updates inside it happen there too.
                    toDeviceObservable.filter(value -> value instanceof SuccessfulDeviceResult)
                            .observeOn(AndroidSchedulers.mainThread())
                            .finallyDo(() -> {
                                // Cleared first so the recursive call below sees no running
                                // attempt and takes the start branch. The restart keeps the
                                // original ignoreOptimize but always passes true for detecting the
                                // protocol without an ignition click.
                                connectionToDeviceObservableWrapper = null;
                                if (nextTimingsInfo != null) {
                                    Log.d(TAG, "start next connection attempts");
                                    ConnectionTimingsInfo localTimingsInfo = nextTimingsInfo;
                                    nextTimingsInfo = null;
                                    tryConnectToDevice(mac, localTimingsInfo, ignoreOptimize, true);
                                } else if (State.getInstance(this).getConnectionState() <= 1)
                                    BradazoApp.disableBluetoothIfHaveRights(this);
                            })
                            .subscribe(new ConnectionToDeviceSubscriber(this, detectProtWithoutIgnClick));

                    for (ToDeviceSubscribingInfo subscribingInfo: connectionToDeviceSubscribers)
                        subscribingInfo.safeSubscribe(toDeviceObservable);
                    // Called last so the service chain and every listed client are attached before
                    // the first emission.
                    toDeviceObservable.connect();
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Only signals the wrapper to stop; the field is cleared later by the chain's finallyDo, not
     * here.
     */
    private void stopConnectionAttempts() {
        if (connectionToDeviceObservableWrapper != null) connectionToDeviceObservableWrapper.stop();
    }

    private void stopAllConnections() {
        // Cleared before stopping so the device chain's finallyDo finds nothing queued and does
        // not start a new attempt.
        nextTimingsInfo = null;
        stopConnectionAttempts();
        if (connectionToEcuObservableWrapper != null) connectionToEcuObservableWrapper.stop();
        if (connectionWithEcuObservableWrapper != null) connectionWithEcuObservableWrapper.stop();
    }

    /**
     * Stores the device and builds the ECU-stage observable, then attaches the service's own
     * subscriber, the optional protocol report and the listed clients. When
     * detectProtWithoutIgnClick is false, connect() is deferred to userClickedIgnition.
     */
    public void onConnectedToDevice(@NonNull OBDDevice obdDevice, boolean detectProtWithoutIgnClick) {
        this.obdDevice = obdDevice;
        connectionToEcuObservableWrapper = new ConnectionToEcuObservableWrapper(obdDevice);
        ConnectableObservable<ConnectionToEcuResult> toEcuObservable = connectionToEcuObservableWrapper.getObservable();
        toEcuObservable.filter(value -> value instanceof SuccessfulEcuResult)
                .observeOn(AndroidSchedulers.mainThread())
                .finallyDo(() -> connectionToEcuObservableWrapper = null)
                .subscribe(new ConnectionToEcuSubscriber(this));

        // The report targets only the first ProtocolDetectionInfo whose problem is
        // PROTOCOLS_PASSED. The flag is saved only when the ticket subscriber completes, so until
        // then every ECU stage sets up the report again.
        if (!BradazoApp.getConfig().loadUnknownProtocolWasSent()) {
            toEcuObservable.filter(value -> (value instanceof ProtocolDetectionInfo)
                    && ((ProtocolDetectionInfo) value).getProblem().equals("PROTOCOLS_PASSED"))
                    .first()
                    .map(value -> Log.sendLogsToZendeskCustomTicket(this, "Not detect protocol", null, "unknown.protocols@mail.example", true, false, new EmptySubscriber<Ticket>() {
                        @Override
                        public void onCompleted() {
                            BradazoApp.getConfig().saveUnknownProtocolWasSent(true);
                        }
                    }))
                    .onErrorResumeNext(error -> null)
                    .subscribe(new EmptySubscriber(false));
        }

        for (ToEcuSubscribingInfo subscribingInfo: connectionToEcuSubscribers)
            subscribingInfo.safeSubscribe(toEcuObservable);

        if (detectProtWithoutIgnClick) {
            Log.d(TAG, "toEcuObservable.connect()");
            toEcuObservable.connect();
        }
        else Log.d(TAG, "wait for ignition clicked");
    }

    /**
     * Connects the ECU observable that onConnectedToDevice left unconnected; with no ECU stage the
     * click is only logged.
     */
    public void userClickedIgnition() {
        if (connectionToEcuObservableWrapper != null) {
            Log.d(TAG, "user clicked ignition");
            ConnectableObservable<ConnectionToEcuResult> toEcuObservable = connectionToEcuObservableWrapper.getObservable();
            toEcuObservable.connect(); //подключается
        } else
            Log.e(TAG, "user clicked ignition, observable=null wtf");
    }

    /**
     * Last successful ECU result. Only onConnectedToEcu assigns it, so it keeps the old value
     * after the session ends.
     */
    private SuccessfulEcuResult connectionInfo;

    public SuccessfulEcuResult getConnectionInfo() {
        return connectionInfo;
    }

    /**
     * Builds the live-session stage from the ECU result. The ignoreElements subscription exists
     * only to null the wrapper field when the session terminates. A TripManager receives the
     * shared observable and the detected protocol only when the config holds both a token and a
     * profile id.
     */
    public void onConnectedToEcu(@NonNull SuccessfulEcuResult connectionInfo) {
        AnalyticsSender.connectedToECU();
        this.connectionInfo = connectionInfo;
        connectionWithEcuObservableWrapper = new ConnectionWithEcuObservableWrapper(connectionInfo);
        withEcuObservable = connectionWithEcuObservableWrapper.getObservable();
        withEcuObservable
                .ignoreElements()
                .finallyDo(() -> {
                    connectionWithEcuObservableWrapper = null;
                })
                .subscribe(new EmptySubscriber());

        for (WithEcuSubscribingInfo withEcuSubscribingInfo: connectionWithEcuSubscribers)
            withEcuSubscribingInfo.safeSubscribe(withEcuObservable);
        if (BradazoApp.getConfig().hasToken() && BradazoApp.getConfig().hasProfileId())
            new TripManager(this, withEcuObservable, connectionInfo.getProtocol());

        // Connected only after the listed subscribers and the trip manager have attached.
        withEcuObservable.connect();
    }
}
