/*
 * Wraps a GoogleApiClient bound to the activity recognition API so that, once connected, activity
 * updates go to ActivityRecognitionService through a PendingIntent at the chosen interval. Callers
 * start with connect or connectWithOptimalTiming and end with disconnect. A new interval takes
 * effect by removing the current updates and reconnecting, which runs onConnected again with the
 * new value. The connected field is both a flag and the connect timestamp, and each callback sends
 * an analytics event whose value is the seconds since that timestamp or since app start.
 */
package pro.bradazo.carmonitor.connection.managers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

import java.util.concurrent.atomic.AtomicLong;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.services.ActivityRecognitionService;

public class ActivityRecognitionManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Default activity update interval in milliseconds (30 000 ms); connectWithOptimalTiming
     * multiplies it by 1 to 4.
     */
    private static final int DEFAULT_UPDATE_INTERVAL = 30 * 1000;
    private static final String TAG = ActivityRecognitionManager.class.getSimpleName();

    private GoogleApiClient googleApiClient;
    private Context context;
    private PendingIntent pendingIntent;
    private BradazoApp app;

    /**
     * Interval in ms that onConnected reads when it requests updates; changing it does nothing
     * until the client connects again.
     */
    private int updateInterval;
    /**
     * Wall-clock time of the last onConnected, or 0 while not connected; isConnected tests it for
     * being above zero, and the failure callbacks use it as the start of the measured duration.
     */
    private AtomicLong connected = new AtomicLong(0);

    public ActivityRecognitionManager(Context context) {
        this.context = context;
        // The manager registers itself for both success and failure callbacks, so every state
        // change arrives through onConnected, onConnectionSuspended or onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        app = BradazoApp.getInstance();
        updateInterval = DEFAULT_UPDATE_INTERVAL;
    }

    /**
     * Thinks you start this method and in some time ActivityRecognition should starts.
     */
    public void connect() {
        // Connecting is asynchronous; updates are requested later in onConnected, not here.
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    /**
     * Thinks you start this method and in some time ActivityRecognition should finished.
     */
    public void disconnect() {
        // A client that is still connecting is disconnected too, not only a connected one.
        if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
            Log.d(TAG, "disconnect()");
            // Stop updating from ActivityRecognitionApi
            if (googleApiClient.isConnected() && pendingIntent != null) {
                ActivityRecognition.ActivityRecognitionApi
                        .removeActivityUpdates(googleApiClient, pendingIntent);
            }

            // Disconnect from GoogleApiClient.
            googleApiClient.disconnect();
            // Reset so isConnected reports false and the next analytics duration is measured from
            // app start.
            connected.set(0);
        }
    }

    /**
     * Set update interval for ActivityRecognitionManager
     *
     * @param interval next update in this interval
     */
    public void setUpdateInterval(int interval) {
        this.updateInterval = interval;

        // Only when already connected are the current updates removed and the client reconnected,
        // so onConnected requests updates with the new interval; otherwise the value waits for the
        // next connect.
        if (connected.get() > 0 && googleApiClient.isConnected()) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, pendingIntent);
            googleApiClient.reconnect(); // reconnect to set fixed interval
        }
    }

    /**
     * For the maximum optimal energy saving we should found right time
     * period for activity updates.
     */
    public void connectWithOptimalTiming() {
        // Scales the interval by the share of the current-time connection count in the configured
        // maximum, but only once more than 20 connections are recorded in total. Example: 10 of 40
        // gives 0.25, multiplier 4, 120 000 ms; 30 of 40 gives 0.75, multiplier 2, 60 000 ms; 35
        // of 40 gives 0.875, multiplier 1, 30 000 ms. A lower share gives a longer interval.
        int maxConnectionCount = BradazoApp.getConfig().loadMaxConnectionCount();
        int connectionCount = BradazoApp.getConfig().loadConnectionCountAtCurrentTime();
        int interval = DEFAULT_UPDATE_INTERVAL;

        if (BradazoApp.getConfig().loadConnectionCount() > 20) {
            // The 1.0 factor forces floating-point division; integer division would give 0 for any
            // count below the maximum.
            double percentage = 1.0 * connectionCount / maxConnectionCount;
            int multi;

            if (percentage <= 0.25) { // 0% - 25%
                multi = 4;
            } else if (percentage <= 0.50) { // 25% - 50%
                multi = 3;
            } else if (percentage <= 0.75) { // 50% - 75%,
                multi = 2;
            } else {
                multi = 1;
            }

            interval *= multi;
        }

        updateInterval = interval;
        // When connected, the old updates are dropped and the client reconnects so the new
        // interval applies; otherwise a fresh connect picks it up in onConnected.
        if (googleApiClient.isConnected()) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, pendingIntent);
            googleApiClient.reconnect(); // reconnect to set fixed interval
        } else {
            googleApiClient.connect();
        }
    }

    /**
     * @return true if ActivityRecognitionManager is connected
     */
    public boolean isConnected() {
        return connected.get() > 0;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(Constants.TAG, TAG + ":onConnectedToDevice()");
        connected.set(System.currentTimeMillis());

        long currentTime = System.currentTimeMillis();
        long start = app.getAppStarted().getTime();

        // The event value is the number of whole seconds from app start to this connection.
        app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("ActivityRecognition(276)")
                .setAction("connected")
                .setLabel("connected")
                .setValue((currentTime - start) / 1000L)
                .build());

        // Set the requestActivityUpdates() interval (ms)
        Intent intent = new Intent(context, ActivityRecognitionService.class);
        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent, so repeated connects keep
        // one pending intent for the service.
        pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                googleApiClient,
                updateInterval,
                pendingIntent);
    }

    /**
     * @param cause reason of the connection suspended
     */
    @Override
    public void onConnectionSuspended(int cause) {
        long currentTime = System.currentTimeMillis();
        long start;
        // Zero means no onConnected since the last reset, so the event is labelled AT_START and
        // timed from app start. Otherwise it is timed from the connect timestamp: connected at 1
        // 000 000 ms and suspended at 1 090 000 ms gives a value of 90.
        boolean atStart = connected.get() == 0;

        if (atStart) {
            start = app.getAppStarted().getTime();
        } else {
            start = connected.get();
        }
        // Cleared before reporting, so isConnected is false from here on whatever the cause.
        connected.set(0);

        // Only these two causes are reported; any other cause just clears the state.
        switch (cause) {
            case GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST:
                Log.e(Constants.TAG, TAG + ":onConnectionSuspended() - CAUSE_NETWORK_LOST");
                app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ActivityRecognition(276)")
                        .setAction("connection suspended")
                        .setLabel(atStart ? "CAUSE_NETWORK_LOST_AT_START" : "CAUSE_NETWORK_LOST_IN_PROGRESS")
                        .setValue((currentTime - start) / 1000L)
                        .build());
                break;
            case GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED:
                Log.e(Constants.TAG, TAG + ":onConnectionSuspended() - CAUSE_SERVICE_DISCONNECTED");
                app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ActivityRecognition(276)")
                        .setAction("connection suspended")
                        .setLabel(atStart ? "CAUSE_SERVICE_DISCONNECTED_AT_START" : "CAUSE_SERVICE_DISCONNECTED_IN_PROGRESS")
                        .setValue((currentTime - start) / 1000L)
                        .build());
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(Constants.TAG, TAG + ":onConnectionFailed() - ConnectionResult.getErrorCode() = " +
                connectionResult.getErrorCode());

        long currentTime = System.currentTimeMillis();
        // Uses the same start rule as onConnectionSuspended: app start if not connected, otherwise
        // the connect timestamp.
        long start = connected.get() == 0 ? app.getAppStarted().getTime() : connected.get();

        app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("ActivityRecognition(276)")
                .setAction("connection failed")
                .setLabel(connectionResult.getErrorCode() + "")
                .setValue((currentTime - start) / 1000L)
                .build());
        connected.set(0);
        // Retries after any failure; a successful attempt returns through onConnected, which
        // requests updates again.
        googleApiClient.reconnect();
    }
}
