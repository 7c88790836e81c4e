/*
 * Background worker that uploads stored trips, downloads recent events, and sends pending
 * payment-confirmation requests, chosen by the intent's "type" extra. Bound clients talk to it
 * through a Messenger: they register or unregister a reply Messenger and can ask for the loader
 * status. While an upload runs, the service pushes status updates (what=151) and a final download
 * result (what=152) to every registered client. The shared state is the atomic status flag and the
 * last download response, which the upload path overwrites.
 */
package pro.bradazo.carmonitor.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.maps.GeoApiContext;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.entity.DiagnosticsRequestCommand;
import pro.bradazo.carmonitor.api.entity.RequestResult;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.api.results.GetEventsResult;
import pro.bradazo.carmonitor.db.DAO.Behavior;
import pro.bradazo.carmonitor.db.DAO.Point;
import pro.bradazo.carmonitor.db.RealmProvider;
import pro.bradazo.carmonitor.db.TripsHelper;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.models.Event;
import pro.bradazo.carmonitor.models.Trip;
import pro.bradazo.carmonitor.trackoptimizer.SnapToRoadTrackOptimizer;

public class TripLoaderService extends IntentService {
    /**
     * Status values carried in what=151 messages, boxed into Message.obj.
     */
    public static final int RUNNING = 1;
    public static final int SLEEPING = 0;

    public static final String TAG = TripLoaderService.class.getSimpleName();

    private AtomicInteger status = new AtomicInteger(SLEEPING);
    /**
     * Holds the latest download result and is reported to clients in the what=152 message. The
     * no-internet upload path mutates it in place rather than replacing it.
     */
    private Response<GetEventsResult> response = new Response<>();

    /**
     * Guarded by synchronizing on the list itself, because the handler and the worker thread both
     * touch it.
     */
    ArrayList<Messenger> mClients = new ArrayList<>(); // Keeps track of all current registered clients.

    /**
     * Built without a Looper, so it runs on the thread that constructs the service. Codes 100 and
     * 101 use msg.replyTo as the client to remove or add.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 100: // unregister client
                    synchronized (mClients) {
                        mClients.remove(msg.replyTo);
                    }
                    break;
                case 101: // register client
                    synchronized (mClients) {
                        mClients.add(msg.replyTo);
                    }
                    break;
                case 151: // loader status request
                    Log.d(TAG, TAG + ":handler - LOADER_STATUS");
                    // The reply goes only to the asking Messenger, with the current status boxed
                    // as obj.
                    sendMessage(msg.replyTo, Message.obtain(null, 151, status.get()));
                    break;
                default:
                    Log.e(Constants.TAG, TAG + ":handleMessage() - unexpected message");
                    break;
            }
            return true;
        }
    });

    /**
     * Returned from onBind, so bound clients reach the handler, not the IntentService worker
     * thread.
     */
    private Messenger messenger = new Messenger(handler);
    private SharedPreferences preferences = BradazoApp.getPreferences();

    public TripLoaderService() {
        super("TripLoaderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(Constants.TAG, TAG + ":onHandleIntent()");
        if (intent == null) {
            Log.e(Constants.TAG, TAG + ":onHandleIntent - intent is null");
            Thread.dumpStack();
        } else {
            // Any other or missing type value is silently ignored.
            if ("realm".equals(intent.getStringExtra("type"))) {
                uploadTrips();
            } else if ("requests".equals(intent.getStringExtra("type"))) {
                sendStoredRequests();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * A RemoteException, for example when the client process has died, is swallowed, so one bad
     * client does not stop delivery to the rest.
     */
    private void sendMessage(Messenger receiver, Message message) {
        try {
            receiver.send(message);
        } catch (RemoteException ignored) {
        }
    }

    public void sendMessageToClients(Message message) {
        synchronized (mClients) {
            for (int i = 0; i < mClients.size(); i++) {
                if (mClients.get(i) != null) {
                    // Message.obtain(message) makes a fresh copy per client, because a single
                    // Message cannot be sent more than once.
                    sendMessage(mClients.get(i), Message.obtain(message));
                }
            }
        }
    }

    private void uploadTrips() {
        // Returns at once, without any client message, if an upload is already marked running.
        if (status.get() == RUNNING) {
            return;
        }

        Realm tripsRealm = RealmProvider.getTripsRealm(this);
        try {
            String profileId = BradazoApp.getConfig().loadProfileId();
            int sz = TripsHelper.getNotUploadedCount(tripsRealm, profileId);

            // With nothing left to upload, only a download is done, and clients get the 152 result
            // without the 151 running/sleeping pair.
            if (sz == 0) {
                response = downloadData();
            } else {
                if (BradazoApp.isNetworkAvailable("NETWORK_ACTION.UPLOAD")) {
                    status.set(RUNNING);
                    sendMessageToClients(Message.obtain(null, 151, RUNNING));
                    int failed = 0;
                    // An exception leaves failed at 0 and also emits a local low-memory event. The
                    // download below still runs.
                    try {
                        failed = RestClient.getInstance().uploadFiles(tripsRealm, profileId);
                    } catch (Exception e) {
                        Log.e(Constants.TAG, TAG + ":uploadTrips() - e=" + e.getMessage(), e);
                        Utils.emitLocalEvent(this, "pro.bradazo.carmonitor.BROADCAST_EVENT.LOW_MEMORY");
                    }

                    response = downloadData();

                    // Any failed upload forces an ERROR result even if the download succeeded, and
                    // the trip-count analytics are skipped.
                    if (failed > 0) {
                        Log.d(Constants.TAG, TAG + " - FAILED = " + failed);
                        response.setRequestResult(RequestResult.ERROR);
                    } else if (response.getTypedAnswer() != null) {
                        List<Event> events = response.getTypedAnswer().getEvents();
                        int tripsCount = 0;
                        // Counts only events of type "TRIP". For example, events [TRIP, X, TRIP]
                        // give 2, which takes the retained branch.
                        for (int i=0; i<events.size(); i++)
                            tripsCount += (events.get(i).getType().equals("TRIP") ? 1 : 0);

                        Log.d(Constants.TAG, TAG + " - tripsCount = " + tripsCount);
                        if (tripsCount == 1) {
                            AnalyticsSender.firstTripFinished();
                            Utils.fetchRemoteConfig();
                        } else if (tripsCount > 1) {
                            // The preference flag makes the user_type property be set only once
                            // per install.
                            boolean isRetained = preferences.getBoolean("is_profile_retaited", false);
                            if (!isRetained) {
                                BradazoApp.getInstance().getFirebaseAnalytics()
                                        .setUserProperty("user_type", "retained");
                                preferences.edit().putBoolean("is_profile_retaited", true).apply();
                            }
                        }
                    }

                    status.set(SLEEPING);
                } else {
                    Log.d(Constants.TAG, TAG + " - NO_INTERNET");
                    response.setRequestResult(RequestResult.NO_INTERNET);
                }
                // Sent after both the network and no-network paths, so clients always see SLEEPING
                // once a RUNNING notice may have gone out.
                sendMessageToClients(Message.obtain(null, 151, SLEEPING));
            }
        } finally {
            // The Realm is closed even if counting or uploading throws, but the notifications
            // below then do not run.
            tripsRealm.close();
        }
        // download completed
        sendMessageToClients(Message.obtain(null, 152, response.getRequestResult()));
        // Resets the flag a second time, after the 152 message has been sent.
        status.set(SLEEPING);
    }

    /**
     * Builds a new Response each call. An empty or missing profile id yields AUTH_FAILED without a
     * network request. A null result or null event list yields ERROR.
     */
    private Response<GetEventsResult> downloadData() {
        Response<GetEventsResult> response = new Response<>();
        if (BradazoApp.isNetworkAvailable("NETWORK_ACTION.DOWNLOAD")) {
            String profileId = BradazoApp.getConfig().loadProfileId();
            if (profileId == null || profileId.isEmpty()) {
                response.setRequestResult(RequestResult.AUTH_FAILED);
                return response;
            }

            GetEventsResult result = RestClient.getInstance().getEventsSync(30, 0);

            if (result == null || result.getEvents() == null) {
                response.setRequestResult(RequestResult.ERROR);
            } else {
                response.setRequestResult(RequestResult.SUCCESS);
                response.setAnswer(result);
            }
        } else {
            response.setRequestResult(RequestResult.NO_INTERNET);
        }
        return response;
    }

    /**
     * Replaces each not-uploaded trip's track and behaviors with snapped and interpolated versions
     * inside one Realm transaction. Trips with an empty track, or whose optimized track comes back
     * empty, keep their original data.
     */
    private void optimizeNotUploadedTracks(final Realm realm, final String profileId) {
        final List<Trip> trips = TripsHelper.getNotUploaded(realm, profileId);
        realm.beginTransaction();
        for (int i = 0; i < trips.size(); i++) {
            Trip trip = trips.get(i);
            RealmList<Point> track = trip.getTrack();
            if (track == null || track.isEmpty()) continue;

            RealmList<Behavior> behaviors = trip.getBehaviors();
            for (Behavior behavior: behaviors) {
                // A behavior time earlier than the trip start is only logged. It is still passed
                // to the interpolation.
                if (behavior.getT().getTime() - trip.getTimeStart().getTime() < 0)
                    Log.e(Constants.TAG, TAG + " - optimizeNotUploadedTracks(): wtf, dude, behavior before trip start? " + behavior + ", trip start time = " + trip.getTimeStart().getTime());
            }

            GeoApiContext geoApiContext = BradazoApp.getInstance().getGeoApiContext();
            RealmList<Point> optimizedTrack = SnapToRoadTrackOptimizer.getInterpolatedRealmTrack(geoApiContext, track);
            if (optimizedTrack.isEmpty()) {
                continue;
            }
            // Behaviors are re-timed against the optimized track before either list is cleared.
            // The clear-then-addAll keeps the same managed RealmList objects.
            RealmList<Behavior> optimizedBehaviors = SnapToRoadTrackOptimizer.getInterpolatedRealmBehaviors(trip.getTimeStart().getTime(), optimizedTrack, behaviors);
            track.clear();
            behaviors.clear();

            track.addAll(optimizedTrack);
            behaviors.addAll(optimizedBehaviors);
        }
        realm.commitTransaction();
    }

    /**
     * Sends pending payment-confirmation commands only when a token and a profile id both exist.
     * Each pending value in preferences is a nonzero long that is passed into the command.
     */
    private void sendStoredRequests() {
        boolean isRegistered = BradazoApp.getConfig().hasToken();
        if (isRegistered) {
            boolean hasProfile = BradazoApp.getConfig().hasProfileId();
            String email = BradazoApp.getConfig().loadUserEmail();
            String phone = BradazoApp.getConfig().loadPhoneNumber();
            if (hasProfile) {
                // The stored profile id must parse as an integer; otherwise parseInt throws and no
                // request is sent.
                Integer profileId = Integer.parseInt(BradazoApp.getConfig().loadProfileId());

                long clearErrorsPaymentSucceed = preferences.getLong("payments_clear_errors_success_message_pending", 0);
                if (clearErrorsPaymentSucceed > 0) {
                    DiagnosticsRequestCommand command = new DiagnosticsRequestCommand("finish_payment_process", clearErrorsPaymentSucceed, phone, email, profileId, "Сброс ошибок");
                    RestClient.getInstance().sendDiagnosticCommand(command).subscribe(response -> {
                        // The pending value is reset to 0 only on success. Errors are ignored, so
                        // the command is re-sent on the next "requests" intent.
                        preferences.edit().putLong("payments_clear_errors_success_message_pending", 0).apply();
                    }, throwable -> {
                    });
                }

                long sendDiagnosticsPaymentSucceed = preferences.getLong("payments_diagnostics_success_message_pending", 0);
                if (sendDiagnosticsPaymentSucceed > 0) {
                    DiagnosticsRequestCommand command = new DiagnosticsRequestCommand("finish_payment_process", sendDiagnosticsPaymentSucceed, phone, email, profileId, "Диагностика");
                    // Same pattern as above for the diagnostics payment: cleared on success, left
                    // pending on failure.
                    RestClient.getInstance().sendDiagnosticCommand(command).subscribe(response -> {
                        preferences.edit().putLong("payments_diagnostics_success_message_pending", 0).apply();
                    }, throwable -> {
                    });
                }
            }
        }
    }
}
