/*
 * Periodically writes the trip being recorded in memory into the trips database. Each run opens a
 * trips realm, reads the current trip from TripHolder, hands both to TripsHelper.updateCurrent,
 * and closes the realm in every case. The task is registered with the shared scheduler under
 * TASK_FLUSH_DATA, with DELAY seconds between runs.
 */
package pro.bradazo.carmonitor.connection.tasks;

import android.content.Context;

import io.realm.Realm;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.db.RealmProvider;
import pro.bradazo.carmonitor.db.TripHolder;
import pro.bradazo.carmonitor.db.TripsHelper;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.models.Trip;

public class FlushDataTask extends ScheduledTask {
    public static final String TAG = FlushDataTask.class.getSimpleName();
    /**
     * Read only when an instance is constructed, so changing it later does not affect tasks
     * already created.
     */
    public static int DELAY = 30;
    private Context context;

    public FlushDataTask(Context context) {
        super(TaskCode.TASK_FLUSH_DATA, DELAY);

        this.context = context;
    }

    @Override
    public void run() {

        Log.d(Constants.TAG, TAG + ":run() - TASK_FLUSH_DATA");

        Realm realm = null;
        try {
            realm = RealmProvider.getTripsRealm(context);
            Trip trip = TripHolder.getInstance(context).getTrip();

            TripsHelper.updateCurrent(realm, trip);
        } catch (Exception e) {
            Log.e(Constants.TAG, TAG + ":run() - e=" + e.getMessage(), e);
            Utils.emitLocalEvent(context, "pro.bradazo.carmonitor.BROADCAST_EVENT.LOW_MEMORY");
        } finally {
            if (realm != null) {
                RealmProvider.closeInstance(realm);
            }
        }
    }
}
