/*
 * Holds app-wide connection, engine, network and general integer states in atomics, with one
 * lazily created instance per process. Connection and engine changes are pushed through serialized
 * publish subjects. Listeners register with a scheduler, receive values on it through an Rx
 * subscription, and are keyed by listener in maps so unregistering can cancel them. Network
 * changes instead broadcast a local event through Utils, and only when the value actually changes.
 */
package pro.bradazo.carmonitor.helpers.state;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;

import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class State {
    public static final String TAG = State.class.getSimpleName();

    public static final int STATE_OFFLINE = 0;
    public static final int STATE_CONNECTING_TO_DEVICE = 1;
    public static final int STATE_CONNECTED_TO_DEVICE = 2;
    public static final int STATE_CONNECTING_TO_ECU = 3;
    public static final int STATE_CONNECTED_TO_ECU = 4;

    public static final int ENGINE_OFF = 0;
    public static final int ENGINE_ON = 1;

    public static final int NETWORK_OFFLINE = 0;
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_MOBILE = 2;

    public static final int APP_IS_STARTED = 1;
    public static final int APP_IS_EXITED = 2;

    public static final int TRIP_IS_STARTED = 3;
    public static final int TRIP_IS_FINISHED = 4;

    private Context context;

    /**
     * Volatile, so the double-checked locking in getInstance sees a fully built object.
     */
    private static volatile State instance;

    private AtomicInteger state = new AtomicInteger(0);
    private AtomicInteger engineState = new AtomicInteger(ENGINE_OFF);
    /**
     * Starts at -1, outside every NETWORK_ constant, so the first setNetworkState call always
     * differs and always emits an event.
     */
    private AtomicInteger networkState = new AtomicInteger(-1);
    private AtomicInteger connectionState = new AtomicInteger(STATE_OFFLINE);
    /**
     * SerializedSubject lets onNext be called from different threads without overlapping calls. As
     * a PublishSubject it gives a listener only values emitted after it registers, not the current
     * one; read getConnectionState for that.
     */
    private Subject<Integer, Integer> connectionStateSubject = new SerializedSubject<>(PublishSubject.create());
    private Subject<Integer, Integer> engineStateSubject = new SerializedSubject<>(PublishSubject.create());
    private Map<ConnectionStateListener, Subscription> connectionStateListenersMap = new HashMap<>();
    private Map<EngineStateListener, Subscription> engineStateListenersMap = new HashMap<>();

    private State(Context context) {
        // Keeps only the application context, so the singleton holds no Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used, and later calls ignore theirs. The local copy means
     * the volatile field is read once on the fast path.
     */
    public static State getInstance(Context context) {
        State localInstance = instance;
        if (localInstance == null) {
            synchronized (State.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new State(context);
                }
            }
        }
        return localInstance;
    }

    public int getState() {
        return state.get();
    }

    /**
     * A plain store with no event, separate from the connection, engine and network states.
     */
    public void setState(int state) {
        this.state.set(state);
    }

    public int getNetworkState() {
        return networkState.get();
    }

    /**
     * Synchronized, so the compare and the broadcast form one step: two threads setting the same
     * new value emit one event. Any value outside the three constants (e.g. 5) is stored and
     * reported as OTHER_WAY.
     */
    public synchronized void setNetworkState(int networkState) {
        if (getNetworkState() != networkState) {
            this.networkState.set(networkState);

            switch (networkState) {
                case NETWORK_OFFLINE:
                    Utils.emitLocalEvent(context, "pro.bradazo.carmonitor.BROADCAST_EVENT.NETWORK.OFFLINE");
                    break;
                case NETWORK_TYPE_WIFI:
                    Utils.emitLocalEvent(context, "pro.bradazo.carmonitor.BROADCAST_EVENT.NETWORK.WIFI_ENABLED");
                    break;
                case NETWORK_TYPE_MOBILE:
                    Utils.emitLocalEvent(context, "pro.bradazo.carmonitor.BROADCAST_EVENT.NETWORK.MOBILE_ENABLED");
                    break;
                default:
                    Utils.emitLocalEvent(context, "pro.bradazo.carmonitor.BROADCAST_EVENT.NETWORK.OTHER_WAY");
                    break;
            }
        }
    }

    public int getConnectionState() {
        return connectionState.get();
    }

    /**
     * Unlike setNetworkState, there is no equality check: repeating the same state still notifies
     * every listener. The value is stored before it is emitted, so a listener calling
     * getConnectionState sees it. Values outside the five constants are stored and emitted but not
     * logged.
     */
    public synchronized void setConnectionState(int newState) {
        connectionState.set(newState);
        connectionStateSubject.onNext(newState);
        switch (newState) {
            case STATE_OFFLINE:
                Log.d(Constants.TAG, TAG + ":setState() - STATE_OFFLINE");
                break;
            case STATE_CONNECTING_TO_DEVICE:
                Log.d(Constants.TAG, TAG + ":setState() - STATE_CONNECTING_TO_DEVICE");
                break;
            case STATE_CONNECTED_TO_DEVICE:
                Log.d(Constants.TAG, TAG + ":setState() - STATE_CONNECTED_TO_DEVICE");
                break;
            case STATE_CONNECTING_TO_ECU:
                Log.d(Constants.TAG, TAG + ":setState() - STATE_CONNECTING_TO_ECU");
                break;
            case STATE_CONNECTED_TO_ECU:
                Log.d(Constants.TAG, TAG + ":setState() - STATE_CONNECTED_TO_ECU");
                break;
        }
    }

    public int getEngineState() {
        return engineState.get();
    }

    /**
     * Any value other than ENGINE_OFF is logged as ENGINE_ON but stored and emitted unchanged.
     * Repeated values are emitted too.
     */
    public synchronized void setEngineState(int newState) {
        if (newState == ENGINE_OFF) {
            Log.d(Constants.TAG, TAG + ":setEngineState() - ENGINE_OFF");
        } else {
            Log.d(Constants.TAG, TAG + ":setEngineState() - ENGINE_ON");
        }
        engineState.set(newState);
        engineStateSubject.onNext(newState);
    }

    public void registerConnectionStateListener(final ConnectionStateListener listener, Scheduler listenerScheduler) {
        // observeOn moves delivery to listenerScheduler, so the callback runs there rather than on
        // the thread calling setConnectionState.
        Subscription subscription = connectionStateSubject.observeOn(listenerScheduler).subscribe(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Integer connectionState) {
                listener.onConnectionStateSet(connectionState);
            }
        });
        // The map keeps one subscription per listener, so the same listener object must later be
        // passed to unregister.
        connectionStateListenersMap.put(listener, subscription);
    }

    public void registerEngineStateListener(final EngineStateListener listener, Scheduler listenerScheduler) {
        // Same as the connection registration, except that completion and errors are logged.
        Subscription subscription = engineStateSubject.observeOn(listenerScheduler).subscribe(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "onCompleted(): " + String.valueOf(listener));
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError(): " + String.valueOf(listener), e);
            }

            @Override
            public void onNext(Integer engineState) {
                listener.onEngineStateSet(engineState);
            }
        });
        engineStateListenersMap.put(listener, subscription);
    }

    /**
     * An unknown listener makes this a no-op. The subscription is cancelled before the entry is
     * removed, so no further values reach the listener.
     */
    public void unregisterConnectionStateListener(ConnectionStateListener listener) {
        Subscription connectionStateSubscription = connectionStateListenersMap.get(listener);
        if (connectionStateSubscription != null) {
            connectionStateSubscription.unsubscribe();
        }
        connectionStateListenersMap.remove(listener);
    }

    public void unregisterEngineStateListener(EngineStateListener listener) {
        Subscription engineStateSubscription = engineStateListenersMap.get(listener);
        if (engineStateSubscription != null) {
            engineStateSubscription.unsubscribe();
        }
        engineStateListenersMap.remove(listener);
    }
}
