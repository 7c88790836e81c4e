/*
 * Polls once a minute, starting at once, and asks for a one-off connection attempt until activity
 * recognition appears to be working, then stops itself. A process-wide instance holds one interval
 * Observable; start subscribes to it, and either stop or the poll's own check ends the stream
 * through the volatile isRunning flag.
 */
package pro.bradazo.carmonitor.connection.managers;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.connection.ConnectionManager;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;

import rx.Observable;
import rx.Subscription;

public class TryToConnectWithotARTask {
    private static final String TAG = TryToConnectWithotARTask.class.getSimpleName();
    /**
     * Seconds between ticks (60), since the interval observable uses TimeUnit.SECONDS.
     */
    private static final long INTERVAL = 1 * 60;
    private Observable<Long> periodicObservable;
    private Subscription subscription;
    private volatile boolean isRunning;
    private static TryToConnectWithotARTask instance;

    private TryToConnectWithotARTask() {
        // Each subscription starts its own timer, with the first tick after no delay.
        periodicObservable = Observable.interval(0, INTERVAL, TimeUnit.SECONDS);
    }

    public static TryToConnectWithotARTask getInstance() {
        if (instance == null) instance = new TryToConnectWithotARTask();
        return instance;
    }

    public void start(Context context) {
        isRunning = true;
        Log.d(TAG, "start periodic observable");
        subscription = periodicObservable
                .takeWhile(aLong -> isRunning)
                .subscribe(aLong -> {
                    Log.d(TAG, "check AR and stop observable if it's possible");
                    long receivedTime = BradazoApp.getPreferences().getLong("last_received_intent_time", 0);
                    long currentTime = System.currentTimeMillis();
                    long appStartTime = BradazoApp.getInstance().getAppStarted().getTime();
                    ActivityRecognitionManager activityRecognitionManager = BradazoApp.getInstance().getActivityRecognitionManager();

                    // Polling stops only when the manager exists and is connected, and an intent
                    // time stored since app start lies within the last 300 000 ms (5 min). A time
                    // 4 minutes old stops it; one 6 minutes old, or the default 0, sends another
                    // CONNECT_ONCE request.
                    if (activityRecognitionManager != null && activityRecognitionManager.isConnected() && receivedTime >= appStartTime
                            && currentTime - receivedTime < 5 * 60 * 1000) {
                        isRunning = false;
                    } else {
                        Utils.sendConnectionIntentByReason(context.getApplicationContext(),
                                ConnectionManager.ConnectionReason.CONNECT_ONCE);
                    }
                });
    }

    public void stop() {
        // Unsubscribing ends the timer at once instead of waiting for the next tick's takeWhile
        // check.
        isRunning = false;
        Log.d(TAG, "stop periodic observable");
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
