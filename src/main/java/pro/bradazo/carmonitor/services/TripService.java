/*
 * Runs a bound service that receives trip start and finish messages through a Messenger and moves
 * the trip through the shared State singleton. A start message sets state 3, makes the service
 * foreground with a notification and, if both network and GPS location providers are off, opens a
 * location settings dialog. A finish message is accepted only from state 3: it sets state 4 and
 * leaves the foreground. Unless the force_exit preference is set, it then reconnects activity
 * recognition and shows a feedback notification built from the finished trip's behaviors in Realm.
 * A repeated start is ignored, and a finish without a start changes nothing.
 */
package pro.bradazo.carmonitor.services;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;

import io.realm.Realm;
import io.realm.RealmList;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.db.DAO.Behavior;
import pro.bradazo.carmonitor.db.RealmProvider;
import pro.bradazo.carmonitor.db.TripHolder;
import pro.bradazo.carmonitor.db.TripsHelper;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.models.Trip;
import pro.bradazo.carmonitor.ui.NotificationsManager;

public class TripService extends AbstractService {

    private static final String TAG = TripService.class.getSimpleName();
    private BradazoApp app;

    /**
     * Returns true for every message, unknown codes included, so each message counts as handled;
     * unknown codes are only logged.
     */
    public final Handler mIncomingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // PAYMENTS.TRIP_STARTED
                case 149: {
                    Log.d(Constants.TAG, TAG + ":handler - PAYMENTS.TRIP_STARTED");
                    startTrip();
                    break;
                }
                // PAYMENTS.TRIP_FINISHED
                case 150: {
                    Log.d(Constants.TAG, TAG + ":handler - PAYMENTS.TRIP_FINISHED");
                    // Analytics is sent before writeTrip checks the state, so it is sent even when
                    // no trip was started.
                    AnalyticsSender.sendTripFinished();
                    writeTrip();
                    break;
                }
                default: {
                    Log.e(Constants.TAG, TAG + ":handler - unexpected message, msg="
                            + msg.what);
                    break;
                }
            }
            return true;
        }
    });

    /**
     * Clients reach the handler through the binder returned by onBind; messages run on the looper
     * of the thread that created the service object.
     */
    private final Messenger mMessenger = new Messenger(mIncomingHandler);

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(Constants.TAG, TAG + ":onCreate()");
        // startTrip, writeTrip, showFeedback and updateNotification all use this cached app
        // instance, so they rely on onCreate having run first.
        app = BradazoApp.getInstance();
    }

    /**
     * @return START_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // The service is restarted after the system kills it; the intent may then be null, which
        // this method ignores.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.e(Constants.TAG, TAG + ":onDestroy()");
    }

    private void startTrip() {
        // 3 - trip started
        if (State.getInstance(this).getState() == 3) {
            Log.e(Constants.TAG, TAG + ":startTrip() - trip was already started");
            return;
        }

        // The state is set before the notification work, so a second start message is rejected by
        // the guard above.
        State.getInstance(this).setState(3);

        Log.i(Constants.TAG, TAG + ":startTrip()");

        Notification notification = app.getNotificationsManager().buildNotification(
                State.getInstance(app).getConnectionState());

        // Once the service is foreground, updateNotification refreshes or removes the notification
        // depending on the connection state.
        startForeground(1, notification);
        updateNotification();

        // Any failure while checking providers or opening the dialog is swallowed, so the trip
        // stays started either way.
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                    !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                BradazoApp.makeSettingsDialog(
                        this,
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                        getString(R.string.evacuationChangeLocationSettings)
                );
            }
        } catch (Exception e) {
        }
    }

    private void writeTrip() {
        if (State.getInstance(this).getState() != 3) {
            Log.e(Constants.TAG, TAG + ":writeTrip() - trip is not started");
            return;
        }

        // 4 - trip finished
        State.getInstance(this).setState(4);

        Log.i(Constants.TAG, TAG + ":writeTrip()");

        // Passing true removes the foreground notification; updateNotification then handles it by
        // connection state.
        stopForeground(true);
        updateNotification();
        // The flag defaults to false when unset; when it is true, activity recognition and
        // feedback are both skipped.
        boolean isForceClose = BradazoApp.getPreferences().getBoolean("force_exit", false);
        if (!isForceClose) {
            app.getActivityRecognitionManager().connectWithOptimalTiming();
            showFeedback();
        }
    }

    /**
     * Counts the trip's behaviors by exact type string and shows them in one notification. Other
     * type strings are not counted. For example, ACCELERATION, BRAKING, ACCELERATION and one other
     * type give 2 accelerations, 1 braking and 0 overspeeds.
     */
    private void showFeedback() {
        SharedPreferences pref = BradazoApp.getPreferences();
        // Узнаем, нужно ли уведомлять об оценках поездки
        String key = app.getString(R.string.prefKeyTripFeedbackNotifications);
        // The feedback setting defaults to on when it has never been saved.
        boolean notify = pref.getBoolean(key, true);
        if (!notify) return;

        int rabbitAccelerationCount = 0;
        int rabbitOverspeedCount = 0;
        int rabbitBreakCount = 0;
        // Получаем поездку из памяти
        try {
            Trip localTrip = TripHolder.getInstance(this).getTrip();
            // With no trip held in memory, the method returns before any notification is shown.
            if (localTrip == null) return;
            int id = localTrip.getId();
            Realm realm = RealmProvider.getTripsRealm(this);
            try {
            // Получаем поездку из базы
            Trip trip = TripsHelper.getById(realm, id);
            RealmList<Behavior> behaviors = trip.getBehaviors();
            // Собираем поведения
            for (int i = 0; i < behaviors.size(); i++) {
                if (behaviors.get(i).getType().equals("ACCELERATION")) {
                    rabbitAccelerationCount++;
                } else if (behaviors.get(i).getType().equals("BRAKING")) {
                    rabbitBreakCount++;
                } else if (behaviors.get(i).getType().equals("OVERSPEED")) {
                    rabbitOverspeedCount++;
                }
            }
            } finally {
                // The Realm instance is closed even when the lookup or the counting throws.
                RealmProvider.closeInstance(realm);
            }
        } catch (Exception e) {
            // After an exception the notification is still shown, with whatever counts were
            // reached before the failure.
            Log.e(Constants.TAG, TAG + ":showFeedback() - e=" + e.getMessage());
        }

        // The counts are passed in the order acceleration, braking, overspeed, which differs from
        // the order of the local declarations.
        NotificationsManager.showFeedbackNotificaiton(rabbitAccelerationCount,
                rabbitBreakCount, rabbitOverspeedCount);
    }

    /**
     * Only connection states 4 and 0 have an effect: 4 refreshes the notification and 0 removes
     * it. Any other state leaves the notification unchanged.
     */
    private void updateNotification() {
        Log.d(Constants.TAG, TAG + ": updateNotification()");

        int connectionState = State.getInstance(this).getConnectionState();
        // Обновляем уведомление
        if (connectionState == 4) {
            app.getNotificationsManager().updateNotification(connectionState);
            return;
        }
        // Убираем уведомление
        if (connectionState == 0) {
            boolean isForceClose = BradazoApp.getPreferences().getBoolean("force_exit", false);
            app.getNotificationsManager().remove(isForceClose);
        }
    }
}
