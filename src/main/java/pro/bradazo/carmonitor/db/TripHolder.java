/*
 * Keeps the single trip being recorded in memory and coordinates its lifecycle with the trips
 * database and the flush scheduler. startTrip creates and saves a Trip, rebuilds the behavior
 * counters from the stored current trip, starts the periodic FlushDataTask and marks the holder
 * started. While it is started, callers append metric pairs, error codes and behaviors to the
 * in-memory trip, and the flush task reads it through getTrip. finishTrip writes the final state,
 * stops flushing and marks the trip finished. The methods that read or change the trip are
 * synchronized on the holder.
 */
package pro.bradazo.carmonitor.db;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.connection.tasks.FlushDataTask;
import pro.bradazo.carmonitor.connection.tasks.ScheduledTaskExecutor;
import pro.bradazo.carmonitor.connection.tasks.TaskCode;
import pro.bradazo.carmonitor.db.DAO.Behavior;
import pro.bradazo.carmonitor.db.DAO.DTC;
import pro.bradazo.carmonitor.db.DAO.Metric;
import pro.bradazo.carmonitor.db.DAO.MetricPair;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.models.Trip;

public class TripHolder {
    public static final String TAG = TripHolder.class.getSimpleName();
    public static final int TRIP_STARTED = 1;
    public static final int TRIP_FINISHED = 0;
    private static volatile TripHolder instance;
    private Context context;
    private Trip trip;
    // schedule db updates for trip
    private ScheduledTaskExecutor scheduler;
    /**
     * Holds TRIP_STARTED or TRIP_FINISHED. It starts as finished, so finishTrip only logs and
     * getTrip only warns until startTrip completes.
     */
    private AtomicInteger status;
    /**
     * Null until the first startTrip, then replaced at every start; addDetectedBehavior keeps it
     * in step with new behaviors.
     */
    private BehaviorsCount count;

    /**
     * Registers one FlushDataTask with the shared scheduler; getInstance creates a single holder,
     * so through it one task is registered.
     */
    public TripHolder(Context context) {
        this.context = context;
        scheduler = ScheduledTaskExecutor.getInstance();
        scheduler.addTask(new FlushDataTask(context));
        status = new AtomicInteger(TRIP_FINISHED);
    }

    /**
     * Lazily creates the one holder. The context passed on the first call is kept, and contexts
     * passed later are ignored.
     */
    public static synchronized TripHolder getInstance(Context context) {
        TripHolder localInstance = instance;
        if (localInstance == null) {
            synchronized (TripHolder.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new TripHolder(context);
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    /**
     * Create trip objects at the start of trip
     *
     * @param profileId
     */
    public synchronized Trip startTrip(String protocol, String profileId) {
        // A second start while recording returns the trip in progress, without creating or saving
        // a new one.
        if (status.get() == TRIP_STARTED) {
            Log.e(Constants.TAG, TAG + ":startTrip() - trip already started");
            return this.trip;
        }

        this.trip = new Trip();
        this.trip.setProfileId(profileId);
        this.trip.setProtocol(protocol);

        //set trip to current and save it into db
        Realm realm = null;
        try {
            realm = RealmProvider.getTripsRealm(context);
            try {
                // A failed save is logged and signalled as a low-memory event, but the start goes
                // on with the in-memory trip.
                TripsHelper.startNew(realm, this.trip);
            } catch (Exception e) {
                Log.e(Constants.TAG, TAG + ":startTrip() - e=" + e.getMessage());
                Utils.emitLocalEvent(context, "pro.bradazo.carmonitor.BROADCAST_EVENT.LOW_MEMORY");
            }

            //write behaviors count
            try {

                // Counters restart at zero and are rebuilt from the behaviors on the trip that
                // TripsHelper.getCurrent returns for this profile. For example, stored
                // ACCELERATION, BRAKING, ACCELERATION gives acc 2, br 1, ov 0; behaviors of any
                // other type are ignored.
                count = new BehaviorsCount();

                Trip tripForCount = TripsHelper.getCurrent(realm, profileId);
                RealmList<Behavior> temp = tripForCount.getBehaviors();

                for (int i = 0; i < temp.size(); i++) {
                    if (temp.get(i).getType().equals("ACCELERATION"))
                        count.setAccCount(count.getAccCount() + 1);
                    else if (temp.get(i).getType().equals("BRAKING"))
                        count.setBrCount(count.getBrCount() + 1);
                    else if (temp.get(i).getType().equals("OVERSPEED"))
                        count.setOvCount(count.getOvCount() + 1);
                }

            } catch (Exception e) {
                // If the lookup fails, for instance when no current trip is found, the counters
                // stay at zero and the start still completes.
                Log.e(Constants.TAG, TAG + ":startTrip() - while initialize behaviors count " + "e=" + e.getMessage());
            }

            //enable flushing data while collecting it.
            enableFlushing();

            // The status changes only after the counters are built and flushing is scheduled. If
            // opening the trips database throws, the exception leaves startTrip with the status
            // unchanged, while this.trip already points to the new Trip.
            status.set(TRIP_STARTED);

        } finally {
            if (realm != null) {
                RealmProvider.closeInstance(realm);
            }
        }

        return this.trip;
    }

    /**
     * Should be called only between startTrip() and finishTrip() methods.
     * If trip was not started - return last created trip.
     *
     * @return trip object
     */
    @Nullable
    public synchronized Trip getTrip() {
        // Before any start this returns null; after finishTrip it still returns the finished trip.
        if (status.get() != TRIP_STARTED) {
            Log.e(Constants.TAG, TAG + ":getTrip() - trip is not started yet, return last");
        }

        return this.trip;
    }

    /**
     * Only logs while no trip exists. Otherwise the pair is added through TripsHelper and the
     * trip's lastModified is set to the current time.
     */
    public synchronized void addPairToMetric(@NonNull Metric metric, @NonNull MetricPair pair) {
        if (this.trip == null) {
            Log.e(Constants.TAG, TAG + ":addPairToMetric() - trip is null");
        } else {
            TripsHelper.addPairToMetric(this.trip, metric, pair);
            this.trip.setLastModified(new Date());
        }
    }

    /**
     * Duplicates are judged by the joined code string alone, ignoring the timestamp, and against
     * every stored entry, not only the newest.
     */
    private static boolean checkCollectionContainsDTC(Collection<DTC> dtcs, DTC dtc) {
        for (DTC x : dtcs) {
            if (x.getV().equals(dtc.getV())) {
                return true;
            }
        }

        return false;
    }

    /**
     * If error codes does not match with saved in trip, add them
     *
     * @param dtcs incoming array of error codes
     */
    public synchronized void updateDTCs(List<String> dtcs) {
        if (this.trip == null) {
            Log.e(Constants.TAG, TAG + ":updateDTCs() - trip is null");
        } else {
            DTC dtc = new DTC();
            dtc.setT(new Date().getTime());
            // Codes are joined in the order received. For example, ["P0300","P0171"] becomes
            // "P0300,P0171", and the same codes in another order count as a new entry.
            dtc.setV(TextUtils.join(",", dtcs));

            // if there is no such dtc in trip - add it
            if (!checkCollectionContainsDTC(this.trip.getDtcs(), dtc)) {
                this.trip.getDtcs().add(dtc);
                this.trip.setLastModified(new Date());
            }
        }
    }

    /**
     * If error codes does not match with saved in trip, add them
     *
     * @param dtcs incoming array of error codes
     */
    public synchronized void updatePendingDTCs(List<String> dtcs) {
        // Same rule as updateDTCs but checked against the pending list only, so one code set can
        // appear in both lists.
        if (this.trip == null) {
            Log.e(Constants.TAG, TAG + ":updatePendingDTCs() - trip is null");
        } else {
            DTC dtc = new DTC();
            dtc.setT(new Date().getTime());
            dtc.setV(TextUtils.join(",", dtcs));

            // if there is no such dtc in trip - add it
            if (!checkCollectionContainsDTC(this.trip.getPendingDTCs(), dtc)) {
                this.trip.getPendingDTCs().add(dtc);
                this.trip.setLastModified(new Date());
            }
        }
    }

    /**
     * Marks trip as finished
     */
    public synchronized void finishTrip() {
        // Finishing a trip that was never started only logs.
        if (status.get() != TRIP_STARTED) {
            Log.e(Constants.TAG, TAG + ":finishTrip() - trip is not started yet");
        } else {
            Realm realm = null;
            try {
                realm = RealmProvider.getTripsRealm(context);
                // If finishCurrent throws, flushing stays scheduled and the status stays started,
                // so a later finishTrip call tries again.
                TripsHelper.finishCurrent(realm, this.trip);
                disableFlushing();
                status.set(TRIP_FINISHED);
            } catch (Exception e) {
                Log.e(Constants.TAG, TAG + ":finishTrip() - e=" + e);
                Utils.emitLocalEvent(context, "pro.bradazo.carmonitor.BROADCAST_EVENT.LOW_MEMORY");
            } finally {
                if (realm != null) {
                    RealmProvider.closeInstance(realm);
                }
            }
        }
    }

    /**
     * The behavior is appended to the in-memory trip. For the three counted types the matching
     * counter rises by one; other types are stored but not counted.
     */
    public synchronized void addDetectedBehavior(Behavior behavior) {
        if (this.trip == null) {
            Log.e(Constants.TAG, TAG + ":addDetectedBehavior() - trip is null");
        } else {
            this.trip.getBehaviors().add(behavior);

            if (behavior.getType().equals("ACCELERATION"))
                count.setAccCount(count.getAccCount() + 1);
            else if (behavior.getType().equals("BRAKING"))
                count.setBrCount(count.getBrCount() + 1);
            else if (behavior.getType().equals("OVERSPEED"))
                count.setOvCount(count.getOvCount() + 1);
        }
    }

    /**
     * Not synchronized; returns the live counters object, which the next startTrip replaces.
     */
    public BehaviorsCount getCount() {
        return count;
    }

    private void enableFlushing() {
        // startTask schedules only when the task is not already running. The first run is
        // immediate, followed by DELAY seconds between runs.
        scheduler.startTask(TaskCode.TASK_FLUSH_DATA);
    }

    private void disableFlushing() {
        scheduler.stopTask(TaskCode.TASK_FLUSH_DATA);
    }

    /**
     * Mutable tallies of acceleration, braking and overspeed behaviors, changed through plain
     * setters that have no synchronization of their own.
     */
    public class BehaviorsCount {
        private int accCount;
        private int brCount;
        private int ovCount;

        public BehaviorsCount() {
            accCount = 0;
            brCount = 0;
            ovCount = 0;
        }

        public int getAccCount() {
            return accCount;
        }

        public void setAccCount(int accCount) {
            this.accCount = accCount;
        }

        public int getBrCount() {
            return brCount;
        }

        public void setBrCount(int brCount) {
            this.brCount = brCount;
        }

        public int getOvCount() {
            return ovCount;
        }

        public void setOvCount(int ovCount) {
            this.ovCount = ovCount;
        }
    }
}
