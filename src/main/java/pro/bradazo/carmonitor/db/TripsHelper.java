/*
 * Stores car trips in Realm and writes them out as JSON files. A trip starts with startNew, which
 * either stores a new record or attaches the caller's Trip object to an unfinished stored one.
 * Repeated updateCurrent calls then append buffered track points, metric samples, behaviors and
 * trouble codes to the stored trip, and finishCurrent stamps its timeEnd. getCurrent is the lookup
 * they all share: it picks the highest-id trip visible to a profile, and if that trip was left
 * open and untouched for five minutes, it closes the trip at its last modification time. Finished
 * trips are read back through getNotUploaded and written by writeTripToFile or writeTripsToFile,
 * using the write-only Gson adapters declared at the top.
 */
package pro.bradazo.carmonitor.db;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.db.DAO.Behavior;
import pro.bradazo.carmonitor.db.DAO.DTC;
import pro.bradazo.carmonitor.db.DAO.Metric;
import pro.bradazo.carmonitor.db.DAO.MetricData;
import pro.bradazo.carmonitor.db.DAO.MetricPair;
import pro.bradazo.carmonitor.db.DAO.Point;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.models.Trip;

public class TripsHelper {
    public static final String TAG = TripsHelper.class.getSimpleName();

    /**
     * Writes one sample as an object with t and v, dividing t by 1000 before writing it.
     */
    private static TypeAdapter<MetricPair> metricPairTypeAdapter = new WriterTypeAdapter<MetricPair>() {
        @Override
        public void write(JsonWriter out, MetricPair metricPair) throws IOException {
            out.beginObject();
            {
                out.name("t").value(metricPair.getT() / 1000);
                out.name("v").value(metricPair.getV());
            }
            out.endObject();
        }
    };
    /**
     * Writes a metric's samples as a bare JSON array with no metric id; tripTypeAdapter writes the
     * id as the property name before calling this.
     */
    private static TypeAdapter<MetricData> metricDataTypeAdapter = new WriterTypeAdapter<MetricData>() {
        @Override
        public void write(JsonWriter out, MetricData metricData) throws IOException {
            out.beginArray();
            {
                for(MetricPair metricPair : metricData.getData())
                {
                    metricPairTypeAdapter.write(out, metricPair);
                }
            }
            out.endArray();
        }
    };
    /**
     * Writes a track point as an object whose v packs latitude, longitude and the point data's
     * cons value into one string, and whose t is divided by 1000.
     */
    private static TypeAdapter<Point> pointTypeAdapter = new WriterTypeAdapter<Point>() {
        @Override
        public void write(JsonWriter out, Point point) throws IOException {
            out.beginObject();
            {
                // Values are joined with '#' in this order, so lat 55.75, lng 37.61 and cons 8.2
                // give "55.75#37.61#8.2".
                out.name("v").value(point.getLat()+"#"+point.getLng()+"#"+point.getData().getCons());
                out.name("t").value(point.getT() / 1000);
            }
            out.endObject();
        }
    };
    /**
     * Writes a behavior event with its time as whole seconds, because getTime() is a long and the
     * division truncates: 61999 ms becomes 61.
     */
    private static TypeAdapter<Behavior> behaviorTypeAdapter = new WriterTypeAdapter<Behavior>() {
        @Override
        public void write(JsonWriter out, Behavior behavior) throws IOException {
            out.beginObject();
            {
                out.name("t").value(behavior.getT().getTime() / 1000);
                out.name("type").value(behavior.getType());
                // Coordinates are written only when both are non-zero; if either is 0, the object
                // has neither lat nor lon.
                if(behavior.getLat() != 0 && behavior.getLon() != 0) {
                    out.name("lat").value(behavior.getLat());
                    out.name("lon").value(behavior.getLon());
                }
            }
            out.endObject();
        }
    };
    /**
     * Writes the full trip document: a trip header, an indicators object keyed by metric id, then
     * behaviors and track arrays, each produced by the adapters above.
     */
    private static TypeAdapter<Trip> tripTypeAdapter = new WriterTypeAdapter<Trip>() {
        @Override
        public void write(final JsonWriter out, Trip trip) throws IOException {
            out.beginObject();
            {
                out.name("trip"); {
                    out.beginObject();
                    {
                        // Unlike the other times in the document, start and end stay in
                        // milliseconds and are not divided by 1000; an unfinished trip writes end
                        // as 0.
                        out.name("start").value(trip.getTimeStart().getTime());
                        out.name("end").value(trip.getTimeEnd().getTime());
                        out.name("mileage").value(trip.getMileage());
                        out.name("fuel").value(trip.getFuel());
                    }
                    out.endObject();
                }
                out.name("indicators");
                {
                    out.beginObject();
                    {
                        for (MetricData metricData : trip.getMetrics()) {
                            // Each metric's id becomes the property name, so a string key such as
                            // "12" maps to that metric's sample array.
                            out.name(String.valueOf(metricData.getMetric().getId()));
                            metricDataTypeAdapter.write(out, metricData);
                        }
                        // Stored trouble codes go under the fixed key 1998 only when the list is
                        // non-empty, so a trip without them has no such key.
                        if (trip.getDtcs() != null && !trip.getDtcs().isEmpty()) {
                            out.name(String.valueOf(1998));
                            out.beginArray();
                            {
                                for (DTC dtc : trip.getDtcs()) {
                                    out.beginObject();
                                    {
                                        // Code times are relative to the trip start and truncated
                                        // to seconds because time is a long: a code seen 65432 ms
                                        // after start is written as t 65.
                                        long time = dtc.getT() - trip.getTimeStart().getTime();
                                        out.name("t").value(time / 1000);
                                        out.name("v").value(dtc.getV());
                                    }
                                    out.endObject();
                                }
                            }
                            out.endArray();
                        }
                        // Pending codes use the same format under key 1996 and are likewise
                        // omitted when null or empty.
                        if (trip.getPendingDTCs() != null && !trip.getPendingDTCs().isEmpty()) {
                            out.name(String.valueOf(1996));
                            out.beginArray();
                            {
                                for (DTC dtc : trip.getPendingDTCs()) {
                                    out.beginObject();
                                    {
                                        long time = dtc.getT() - trip.getTimeStart().getTime();
                                        out.name("t").value(time / 1000);
                                        out.name("v").value(dtc.getV());
                                    }
                                    out.endObject();
                                }
                            }
                            out.endArray();
                        }
                    }
                    out.endObject();
                }
                out.name("behaviors");
                {
                    out.beginArray();
                    {
                        for (Behavior behavior : trip.getBehaviors()) {
                            behaviorTypeAdapter.write(out, behavior);
                        }
                    }
                    out.endArray();
                }
                out.name("track");
                {
                    out.beginArray();
                    {
                        for (Point point : trip.getTrack()) {
                            pointTypeAdapter.write(out, point);
                        }
                    }
                    out.endArray();
                }
            }
            out.endObject();
        }
    };
    /**
     * Writes a list as a JSON array of trip documents; it is registered for tripListType, which
     * writeTripsToFile passes explicitly.
     */
    private static WriterTypeAdapter<List<Trip>> tripListTypeAdapter = new WriterTypeAdapter<List<Trip>>() {
        @Override
        public void write(JsonWriter out, List<Trip> value) throws IOException {
            out.beginArray();
            for (Trip trip : value) {
                tripTypeAdapter.write(out, trip);
            }
            out.endArray();
        }
    };

    private static Type tripListType = new TypeToken<List<Trip>>() {}.getType();
    /**
     * Every registered adapter extends WriterTypeAdapter, so this Gson instance can serialize
     * these types, but reading them back yields null.
     */
    private static Gson gson = new GsonBuilder()
            .registerTypeAdapter(MetricPair.class, metricPairTypeAdapter)
            .registerTypeAdapter(MetricData.class, metricDataTypeAdapter)
            .registerTypeAdapter(Point.class, pointTypeAdapter)
            .registerTypeAdapter(Behavior.class, behaviorTypeAdapter)
            .registerTypeAdapter(Trip.class, tripTypeAdapter)
            .registerTypeAdapter(tripListType, tripListTypeAdapter)
            .create();

    /**
     * The begin/end group keeps the OR together, so conditions chained afterwards, such as the
     * timeEnd filter in getNotUploadedQuery, apply to both alternatives.
     */
    private static RealmQuery<Trip> getProfileTripsQuery(@NonNull Realm r, String profileId) {
        //old data ignore profileID
        return r.where(Trip.class).beginGroup().equalTo("profileId", "").or().equalTo("profileId", profileId).endGroup();
    }

    /**
     * Returns null when no trips exist, when no trip has the maximum id found, or when that trip
     * was already finished on entry. A stale trip closed during this call is still returned, now
     * with timeEnd set, which is why callers check timeEnd again.
     */
    @Nullable
    public static Trip getCurrent(@NonNull Realm r, String profileId) {
        Trip result = null;
        // This emptiness check counts trips of every profile, not just this one.
        final int tripsCnt = getSize(r);
        if (tripsCnt != 0) {
            // The maximum id is taken over the profile's trips plus legacy trips with an empty
            // profileId, then looked up again without the profile filter.
            int id = (int) getProfileTripsQuery(r, profileId).maximumInt("id");
            Trip tmp = r.where(Trip.class).equalTo("id", id).findFirst();
            if (tmp == null) return null;                                       // only other profiles have trips
            final long cur_ts = System.currentTimeMillis();

            // A timeEnd of epoch 0 marks an unfinished trip throughout this class.
            if (tmp.getTimeEnd().getTime() == 0) {                              // Current trip is not finished yet
                // An open trip whose lastModified is at least 300000 ms (five minutes) old is
                // closed at that lastModified time; a lastModified of 0 leaves the trip open
                // however old it is.
                if (tmp.getLastModified().getTime() != 0 && cur_ts - tmp.getLastModified().getTime() >= 300000L) {  // Trip is in progress and surely crushed
                    Log.d(Constants.TAG, TAG + ":getCurrent() - finish crushed trip #" + tmp.getId());
                    if (tmp.getLastModified().getTime() != 0) {
                        r.beginTransaction();
                        tmp.setTimeEnd(tmp.getLastModified());
                        r.commitTransaction();
                    }
                }
                result = tmp;
            } else {
                Log.e(Constants.TAG, TAG + ":getCurrent() - current trip has been already finished #" + tmp.getId());
            }
        }
        return result;
    }

    /**
     * Starts or resumes a trip for newTrip's profile; a null newTrip does nothing.
     */
    public static void startNew(@NonNull final Realm r, final Trip newTrip) {
        if (null != newTrip) {
            String profileId = newTrip.getProfileId();
            final Trip crashedTrip = getCurrent(r, profileId);
            // A new record is needed when there is no latest trip or it is finished, including one
            // that getCurrent has just closed as stale.
            boolean addToDb = null == crashedTrip || crashedTrip.getTimeEnd().getTime() != 0;
            if (addToDb) {
                // The id comes from getNextId, and copyToRealmOrUpdate then stores newTrip under
                // that id inside a transaction.
                newTrip.setId(getNextId(r));
                Date currentDate = new Date();
                newTrip.setTimeStart(currentDate);
                newTrip.setConnected(currentDate);
                r.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.copyToRealmOrUpdate(newTrip);
                    }
                });
            } else {
                Log.e(Constants.TAG, TAG + ":startNew() - crashedTrip.id=" + crashedTrip.getId());
                // Resuming writes nothing to Realm: newTrip takes over the unfinished trip's id,
                // times, protocol, mileage and fuel, so later updateCurrent calls keep adding to
                // that stored trip.
                newTrip.setId(crashedTrip.getId());
                newTrip.setTimeStart(crashedTrip.getTimeStart());
                newTrip.setConnected(crashedTrip.getConnected());
                newTrip.setProtocol(crashedTrip.getProtocol());
                newTrip.setLastModified(crashedTrip.getLastModified());

                // Copy old data to new trip in order to keep object
                newTrip.setMileage(crashedTrip.getMileage());
                newTrip.setFuel(crashedTrip.getFuel());
            }
        }
    }

    /**
     * Merges the data buffered in newTrip into the profile's unfinished stored trip inside one
     * transaction; if there is no such trip, nothing changes and newTrip keeps its data.
     */
    public static void updateCurrent(@NonNull final Realm r, final Trip newTrip) {
        if (null != newTrip) {
            String profileId = newTrip.getProfileId();
            final Trip trip = getCurrent(r, profileId);
            if (trip != null && trip.getTimeEnd().getTime() == 0) {
                r.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        if (null != newTrip.getLastModified()) trip.setLastModified(newTrip.getLastModified());
                        // Track points, behaviors and trouble codes are cleared from newTrip after
                        // being appended, so a later call with the same buffer adds only what was
                        // collected since.
                        if (newTrip.getTrack() != null && !newTrip.getTrack().isEmpty()) {
                            trip.getTrack().addAll(newTrip.getTrack());
                            newTrip.getTrack().clear();
                        }
                        if (newTrip.getMetrics() != null) {
                            for (int i = 0; i < newTrip.getMetrics().size(); i++) {
                                MetricData newMetricData = newTrip.getMetrics().get(i);
                                // Samples are matched to existing series by metric id; a metric
                                // not yet in the trip has newMetricData itself attached through
                                // addMetricDataToTrip, otherwise its pairs are appended to the
                                // existing series.
                                MetricData md  = TripsHelper.getMetricDataByMetric(trip, newMetricData.getMetric());
                                if (null == md) TripsHelper.addMetricDataToTrip(trip, newMetricData);
                                else md.getData().addAll(newMetricData.getData());
                                newMetricData.getData().clear();
                            }
                        }
                        if (newTrip.getBehaviors() != null) {
                            trip.getBehaviors().addAll(newTrip.getBehaviors());
                            newTrip.getBehaviors().clear();
                        }
                        // Mileage and fuel overwrite the stored values only when non-zero, so a
                        // buffer that has not measured them leaves the stored totals as they are.
                        if (0 != newTrip.getMileage())         trip.setMileage(newTrip.getMileage());
                        if (0 != newTrip.getFuel())            trip.setFuel(newTrip.getFuel());
                        if (null != newTrip.getDtcs() && newTrip.getDtcs().size() > 0) {
                            trip.getDtcs().addAll(newTrip.getDtcs());
                            newTrip.getDtcs().clear();
                        }
                        if (null != newTrip.getPendingDTCs() && newTrip.getPendingDTCs().size() > 0) {
                            trip.getPendingDTCs().addAll(newTrip.getPendingDTCs());
                            newTrip.getPendingDTCs().clear();
                        }
                    }
                });
            }
        }
    }

    /**
     * Closes the profile's unfinished trip: updateCurrent first merges any data still buffered in
     * newTrip, then a second transaction sets fuel and mileage and stamps timeEnd with the current
     * time. With a null newTrip, the lookup runs with a null profile id, and only timeEnd is set
     * on a trip it finds.
     */
    public static void finishCurrent(@NonNull final Realm r, final Trip newTrip) {
        Trip trip = null;
        trip = getCurrent(r, (newTrip != null) ? newTrip.getProfileId(): null);
        if (trip != null && trip.getTimeEnd().getTime() == 0) {
            // This must run before timeEnd is set, because updateCurrent repeats the getCurrent
            // lookup and skips trips that are already finished.
            updateCurrent(r, newTrip);
            final Trip finalTrip = trip;
            r.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    if (null != newTrip) {
                        // As in updateCurrent, a zero fuel or mileage keeps the stored value.
                        if (0 != newTrip.getFuel())    finalTrip.setFuel(newTrip.getFuel());
                        if (0 != newTrip.getMileage()) finalTrip.setMileage(newTrip.getMileage());
                    }
                    // Moving timeEnd away from 0 is what brings the trip into getNotUploaded's
                    // results.
                    finalTrip.setTimeEnd(new Date());
                }
            });
        }
    }

    public static Trip getById(@NonNull Realm r, int id) {
        Trip t = r.where(Trip.class).equalTo("id", id).findFirst();
        return t;
    }

    /**
     * Selects the profile's trips, plus legacy ones, whose timeEnd differs from epoch 0; the query
     * filters only on timeEnd, so every finished trip matches.
     */
    private static RealmQuery<Trip> getNotUploadedQuery(@NonNull Realm r, String profileId) {
        return getProfileTripsQuery(r, profileId).notEqualTo("timeEnd", new Date(0));
    }

    @NonNull
    public static List<Trip> getNotUploaded(@NonNull Realm r, String profileId) {
        return getNotUploadedQuery(r, profileId).findAll();
    }

    public static int getNotUploadedCount(@NonNull Realm r, String profileId) {
        return (int)getNotUploadedQuery(r, profileId).count();
    }

    /**
     * Appends one sample to the trip's series for metric, creating and attaching an empty series
     * on first use; a null trip is logged and ignored.
     */
    public static void addPairToMetric(Trip trip, @NonNull Metric metric, @NonNull MetricPair metricPair) {

        if (trip == null) {
            Log.e(Constants.TAG, TAG + ":addPairToMetric() - trip is null");
            return;
        }

        MetricData md = getMetricDataByMetric(trip, metric);
        if (md == null) {
            md = new MetricData(metric);
            addMetricDataToTrip(trip, md);
        }

        md.getData().add(metricPair);
    }

    /**
     * Scans linearly by metric id and returns the first match; returns null when there is no match
     * or trip is null.
     */
    @Nullable
    public static MetricData getMetricDataByMetric(Trip trip, @NonNull Metric metric) {
        if (trip != null) {
            List<MetricData> md = trip.getMetrics();
            for (int i = 0; i < md.size(); i++) {
                if (md.get(i).getMetric().getId() == metric.getId())    {
                    return md.get(i);
                }
            }
            return null;
        }
        else    {
            Log.e(Constants.TAG, TAG + ":getMetricDataByMetric() - trip is null");
            return null;
        }
    }

    /**
     * Attaches metricData unless a series with the same metric id already exists, keeping at most
     * one series per id; a duplicate is logged and dropped.
     */
    public static void addMetricDataToTrip(@NonNull Trip trip, @NonNull MetricData metricData) {
        if (trip != null) {
            boolean foundByName = false;
            List<MetricData> md = trip.getMetrics();
            for (int i = 0; i < md.size(); i++) {
                if (md.get(i).getMetric().getId() == metricData.getMetric().getId()) {
                    foundByName = true;
                    break;
                }
            }
            if (!foundByName) {
                trip.getMetrics().add(metricData);
            } else {
                Log.e(Constants.TAG, TAG + ":addMetricDataToTrip() - such metric were already added");
            }
        } else {
            Log.e(Constants.TAG, TAG + ":addMetricDataToTrip() - trip is null");
        }
    }

    /**
     * Appends the point and logs the location; if the track list is null, the point is dropped and
     * an error is logged.
     */
    public static void addPointToTrack(@NonNull Trip trip, @NonNull Point point) {
        if (trip.getTrack() != null) {
            trip.getTrack().add(point);
            Log.logLocation(trip, point);
        } else {
            Log.e(Constants.TAG, TAG + ":addPointToTrack() - track is null");
        }
    }

    private static int getSize(@NonNull Realm r) {
        return r.allObjects(Trip.class).size();
    }

    /**
     * Ids are one more than the maximum over the trips of every profile, starting at 1 when the
     * table is empty; with ids 1, 2 and 7 stored, the next is 8.
     */
    private static int getNextId(@NonNull Realm r) {
        int count = getSize(r);
        return (count == 0) ? 1 : (int)(r.where(Trip.class).maximumInt("id") + 1);
    }

    /**
     * Base class for the serializers above: read returns null, so they can only write.
     */
    private static abstract class WriterTypeAdapter<T> extends TypeAdapter<T> {
        @Override
        public T read(JsonReader in) throws IOException {
            return null;
        }
    }

    /**
     * Writes one trip as JSON, creating the file if needed; opening a FileOutputStream replaces
     * existing content, and the writer uses the platform default charset. An IOException is logged
     * rather than thrown, and the writer is closed in finally.
     */
    public static void writeTripToFile(Trip trip, File tmpFileName) {
        BufferedWriter b = null;
        try {
            tmpFileName.createNewFile();
            b = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFileName)));
            gson.toJson(trip, Trip.class, b);
        } catch (IOException e) {
            Log.e(Constants.TAG, TAG + ":uploadFiles() - e=" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (null != b) {
                try {
                    b.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void writeTripsToFile(List<Trip> trips, File tmpFileName) {
        BufferedWriter b = null;
        try {
            tmpFileName.createNewFile();
            b = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFileName)));

            // The trips are copied into a plain ArrayList and serialized with tripListType given
            // explicitly, so tripListTypeAdapter writes the array instead of Gson's default
            // collection handling.
            List<Trip> tripsNonJson = new ArrayList<>(trips);
            gson.toJson(tripsNonJson, tripListType, b);
        } catch (IOException e) {
            Log.e(Constants.TAG, TAG + ":uploadFiles() - e=" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (null != b) {
                try {
                    b.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
