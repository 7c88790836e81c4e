/*
 * Runs the connection to a car's ECU on a background thread and reports its progress through an
 * RxJava ConnectableObservable. The constructor wires the stream returned by getObservable() to
 * startConnectionToEcu. That method detects the OBD protocol, initializes the indicators for it,
 * and emits a SuccessfulEcuResult followed by completion, or ends with an error. Between steps it
 * checks whether the subscriber unsubscribed or stop() was called from another thread, and the
 * shared wasCancelled flag ensures the device is closed and the indicators cleared at most once.
 * Nothing runs until connect() is called on the returned observable.
 */
package pro.bradazo.carmonitor.connection.rx.observables;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.connection.IndicatorsHolder;
import pro.bradazo.carmonitor.connection.exceptions.ConnectionException;
import pro.bradazo.carmonitor.connection.results.ConnectionToEcuResult;
import pro.bradazo.carmonitor.connection.results.SuccessfulEcuResult;
import pro.bradazo.carmonitor.connection.rx.subscribers.EmptySubscriber;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.obd.OBDDevice;
import pro.bradazo.carmonitor.obd.Protocol;
import pro.bradazo.carmonitor.zendesk.Ticket;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;

public class ConnectionToEcuObservableWrapper {
    private static final String TAG = ConnectionToEcuObservableWrapper.class.getSimpleName();

    /**
     * Set by cancel(boolean) and read by the connection thread between steps; it is volatile so
     * that a stop() made on another thread is seen there.
     */
    private volatile boolean wasCancelled;
    private OBDDevice obdDevice;
    private final ConnectableObservable<ConnectionToEcuResult> observable;
    private IndicatorsHolder indicatorsHolder;
    private BradazoApp app;


    public ConnectionToEcuObservableWrapper(OBDDevice obdDevice) {
        this.obdDevice = obdDevice;
        app = BradazoApp.getInstance();
        indicatorsHolder = app.getIndicatorsHolder();

        // prepare Observable that creates thread for connection to ECU and returns ConnectionToEcuResult object
        observable = Observable.create(new Observable.OnSubscribe<ConnectionToEcuResult>() {
            @Override
            public void call(Subscriber<? super ConnectionToEcuResult> subscriber) {
                startConnectionToEcu(subscriber);
            }
        }).subscribeOn(Schedulers.newThread())
                .publish();
    }

    /**
     * Subscribers must attach before connect() is called on this observable, or they miss items
     * emitted before they joined.
     */
    @NonNull
    public ConnectableObservable<ConnectionToEcuResult> getObservable() {
        return observable;
    }

    /**
     * Executes all steps of connection to ECU: detects OBD protocol and initializes the indicators
     * supported by it. Then device is ready to run.
     *
     * Warning! It should be launched on a separate thread. Results are delivered to the subscriber.
     */
    private void startConnectionToEcu(Subscriber<? super ConnectionToEcuResult> subscriber) {
        Log.d(TAG, "start connection to ECU on " + Thread.currentThread().getName());

        // Marks that the ECU connection has begun; success later sets 4 and cancel(false) sets 0.
        State.getInstance(app).setConnectionState(3);

        // start detecting of OBD protocol
        final Protocol obdProtocol = Protocol.detectProtocol(obdDevice, new Action1<ConnectionToEcuResult>() {
            @Override
            public void call(ConnectionToEcuResult connectionToEcuResult) {
                subscriber.onNext(connectionToEcuResult);
            }
        });

        // A null protocol means detection failed: the device is closed, the state is reset to 0
        // and the stream ends with an error.
        if (obdProtocol == null) {
            Log.e(TAG, "protocol wasn't detected");
            cancel();
            subscriber.onError(new Exception("protocol wasn't detected"));
            return;
        }

        // Reports a non-standard protocol's own init commands at most once across runs. The sent
        // flag is saved only in onCompleted of the send, so a failed send is tried again on the
        // next connection. A null command array is reported as the text "null".
        if (!obdProtocol.isStandard() && obdProtocol.isOwnInitStringUsed() && !BradazoApp.getConfig().loadOwnInitStringWasSent()) {
            String[] initCommands = obdProtocol.getInitCommands();
            String commands = initCommands == null ? "null" : TextUtils.join(",", initCommands);

            Log.sendLogsToZendeskCustomTicket(app,
                    "Custom string",
                    commands,
                    "mailbox@vendor.example",
                    true,
                    true, new EmptySubscriber<Ticket>() {
                @Override
                public void onCompleted() {
                    BradazoApp.getConfig().saveOwnInitStringWasSent(true);
                }
            });
        }

        Log.d(TAG, "protocol was detected: " + obdProtocol.getName());
        // Detection can take a while, so stop() or an unsubscribe may arrive meanwhile; going on
        // would initialize indicators that nobody receives, or use a device that stop() closed.
        if (subscriber.isUnsubscribed() || wasCancelled) {
            if (wasCancelled) {
                Log.e(Constants.TAG,TAG + "cancelled during detecting the protocol");
            } else {
                Log.e(Constants.TAG, TAG + "unsubscribed during detecting the protocol");
            }
            cancel();
            subscriber.onError(new Exception("connection to ECU cancelled during detecting the protocol"));
            return;
        }
        try {
            // initialize indicators that can be supported by current protocol
            indicatorsHolder.initIndicators(obdDevice, obdProtocol);

            // Example: stop() is called while initIndicators runs, which sets wasCancelled and
            // closes the device. When initIndicators returns, this branch calls cancel(), which
            // skips the close already done but resets the state to 0, then emits an error instead
            // of success.
            if (subscriber.isUnsubscribed() || wasCancelled) {
                if (wasCancelled) {
                    Log.e(Constants.TAG,TAG + "stopped during initialization the indicators");
                } else {
                    Log.e(Constants.TAG, TAG + "unsubscribed during initialization the indicators");
                }
                cancel();
                subscriber.onError(new Exception("connection to ECU cancelled during initialization the indicators"));
                return;
            }

            State.getInstance(app).setConnectionState(4);

            // notify that we successfully have connected to ECU
            subscriber.onNext(new SuccessfulEcuResult(obdDevice, obdProtocol));
            subscriber.onCompleted();
        } catch (IOException | ConnectionException e) {
            cancel();
            subscriber.onError(e);
        }
    }

    /**
     * Cancels connection: closes the device and clears the indicators.
     *  @param afterConnected when true, the connection state is not reset
     */
    private void cancel(boolean afterConnected) {
        // The guard makes closing and clearing happen once, even when stop() and a failure path in
        // the connection thread both call this.
        if (!wasCancelled) {
            wasCancelled = true;
            obdDevice.close();
            indicatorsHolder.clear();
        }
        // The state reset sits outside the guard, so every cancel(false) call runs it, even after
        // an earlier stop().
        if (!afterConnected) {
            State.getInstance(app).setConnectionState(0);
        }
    }

    /**
     * Used on the failure paths of the connection thread; synchronized with stop() so that the
     * wasCancelled check-and-set of the two is not interleaved.
     */
    private synchronized void cancel() {
        cancel(false);
    }

    /**
     * Cancels connection without resetting the connection state.
     */
    public synchronized void stop() {
        // Leaves the connection state as it is; if the connection thread is still running, it sees
        // wasCancelled at its next check and ends with an error.
        Log.d(TAG, "stop()");
        cancel(true);
    }
}
