/*
 * Turns a recorded GPS track into a road-snapped one and moves trip behaviors onto it.
 * getInterpolatedRealmTrack thins the stored points by distance. It then sends them to the Roads
 * API snap-to-roads service in portions of 100 through getSnappedToRoadTrack and
 * calculateTrackPart, and converts the answer back to Point objects. Points the service inserts
 * carry time -1 until they are given times by distance, and every result point then copies data
 * from the original track. getInterpolatedRealmBehaviors takes such a result and moves each
 * behavior onto the point nearest to it in time.
 */
package pro.bradazo.carmonitor.trackoptimizer;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.maps.GeoApiContext;
import com.google.maps.RoadsApi;
import com.google.maps.model.LatLng;
import com.google.maps.model.SnappedPoint;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.db.DAO.Behavior;
import pro.bradazo.carmonitor.db.DAO.Point;
import pro.bradazo.carmonitor.db.DAO.PointData;

public class SnapToRoadTrackOptimizer {

    public final static String TAG = SnapToRoadTrackOptimizer.class.getSimpleName();
    /**
     * Maximum number of points per snap request; the track is cut into slices of this size, and
     * their indexes are shifted afterwards.
     */
    public final static int COUNT_IN_PORTION = 100;

    /**
     * Snaps the whole track one portion at a time and joins the results in order; null or empty
     * input gives an empty list.
     */
    private static ArrayList<SnappedPoint> getSnappedToRoadTrack(GeoApiContext context, List<LatLng> track) {
        ArrayList<SnappedPoint> result = new ArrayList<>();
        if (track != null && !track.isEmpty()) {
            for (int i = 0; i < track.size(); i += COUNT_IN_PORTION) {
                List<LatLng> targetPoints = track.subList(i, Math.min(i + COUNT_IN_PORTION, track.size()));
                List<SnappedPoint> snappedTrackPart = calculateTrackPart(context, targetPoints);
                for (SnappedPoint snappedPoint : snappedTrackPart) {
                    // The service numbers originalIndex within the portion, so it is shifted by
                    // the portion start to index the whole track: index 5 in the portion starting
                    // at 100 becomes 105. Points the service added have index -1 and keep it.
                    if (snappedPoint.originalIndex != -1) snappedPoint.originalIndex += i;
                }
                result.addAll(snappedTrackPart);
            }
        }
        return result;
    }

    /**
     * Makes request to SnapToRoads with points from trackPart.
     *
     * @param context google context
     * @param trackPart part of track
     * @return snapped part of track.
     */
    private static ArrayList<SnappedPoint> calculateTrackPart(GeoApiContext context, @NonNull List<LatLng> trackPart) {
        ArrayList<SnappedPoint> result = new ArrayList<>();
        if (trackPart.size() != 0) {
            LatLng[] points = new LatLng[trackPart.size()];
            for (int i = 0; i < points.length; i++) {
                points[i] = trackPart.get(i);
            }
            SnappedPoint[] snappedPoints = null;
            try {
                // The true flag lets the service interpolate, so it may return extra points
                // between the inputs; await blocks until the response arrives.
                snappedPoints = RoadsApi.snapToRoads(context, true, points).await();
            } catch (Exception e) {
                Log.e(Constants.TAG, TAG + ":calculateTrackPart() - e=" + e.getMessage(), e);
            }
            if (snappedPoints != null) {
                Collections.addAll(result, snappedPoints);
            } else {
                // When the request throws or yields nothing, the portion passes through unsnapped:
                // each input point keeps its position and its portion index, so it still maps back
                // to an original time.
                SnappedPoint[] snappedPoints1 = new SnappedPoint[trackPart.size()];
                for (int i = 0; i < trackPart.size(); i++) {
                    snappedPoints1[i] = new SnappedPoint();
                    snappedPoints1[i].location = trackPart.get(i);
                    snappedPoints1[i].originalIndex = i;
                    snappedPoints1[i].placeId = "null";
                }
                Collections.addAll(result, snappedPoints1);
            }
        }

        return result;
    }


    /**
     * Returns interpolated track for realm.
     *
     * @param context - google context
     * @param originalTrack original set of points
     * @return new set of points
     */
    public static RealmList<Point> getInterpolatedRealmTrack(GeoApiContext context, RealmList<Point> originalTrack) {
        RealmList<Point> trackSet;
        if (originalTrack.isEmpty()) {
            trackSet = new RealmList<>();
        } else {
            /**
             * First step - make sorted track with points for smart google maps request
             */
            RealmList<Point> sortedTrack = new RealmList<>();

            /*
            if distance between points is less than minDistance then it is unsuitable for road snap because of errors of gps.
            if distance between points is bigger than maxDistanse then it unsuitable for road snap because we don't know
            between points was driving along roads or not.
            if distance between points is suitable then we snap it.
             */
            int minDistance = 45;
            int maxDistance = 300;

            // The first point is kept. Each later point is compared with the last kept one and
            // kept if it lies more than 45 m and at most 300 m away; the final original point is
            // kept too. Closer points are dropped, and after a jump of more than 300 m the
            // following point is kept instead and the loop skips past it.
            sortedTrack.add(originalTrack.get(0));
            for (int i = 1; i < originalTrack.size(); i++) {
                double distance = getDistance(originalTrack.get(i), sortedTrack.get(sortedTrack.size() - 1));
                if ((distance > minDistance && distance <= maxDistance) || i == originalTrack.size() - 1) {
                    sortedTrack.add(originalTrack.get(i));
                } else if (distance > maxDistance) {
                    sortedTrack.add(originalTrack.get(i + 1));
                    i++;
                }
            }
            /**
             * Get snapToRoad points
             */
            List<LatLng> sortedGoogleTrack = new ArrayList<>();
            for (Point sortedPoint : sortedTrack) {
                sortedGoogleTrack.add(new LatLng(sortedPoint.getLat(), sortedPoint.getLng()));
            }
            // Indexes in the snapped result refer to sortedTrack, which is why sortedTrack is
            // passed to the conversion below.
            List<SnappedPoint> notConvertedSnappedTrack = getSnappedToRoadTrack(context, sortedGoogleTrack);

            /**
             * Convert from Snapped points to points
             */
            trackSet = convertFromSnappedTrack(sortedTrack, notConvertedSnappedTrack);


            if (trackSet.isEmpty()) {
                trackSet = new RealmList<>();
            } else {
                /**
                 * We need to get correct time for points dont matched with other
                 */
                long startTime = originalTrack.get(0).getT();
                // The first and last points get the original start and end times, so the gap
                // filling below has a known time at both ends even if the service placed an
                // inserted point there.
                trackSet.get(0).setT(startTime);
                long endTime = originalTrack.get(originalTrack.size() - 1).getT();
                trackSet.get(trackSet.size() - 1).setT(endTime);

                // lastOriginalIndex is the latest point with a known time; the points with time -1
                // after it are timed once the next known point is reached.
                int lastOriginalIndex = 0;
                for (int i = 1; i < trackSet.size(); i++) {
                    Point oldPoint = trackSet.get(i);
                    if (oldPoint.getT() != -1) {
                        if (i - lastOriginalIndex > 1) {
                            ArrayList<Double> distances = new ArrayList<>();
                            double distance = 0;
                            for (int j = lastOriginalIndex; j < i; j++) {
                                double distanceIn = getDistance(trackSet.get(j), trackSet.get(j + 1));
                                distances.add(distanceIn);
                                distance += distanceIn;
                            }
                            long startT = trackSet.get(lastOriginalIndex).getT();
                            long endT = oldPoint.getT();
                            // With no distance or no elapsed time the gap is split into equal
                            // steps: startT 1000, endT 1900 and three steps give 1300 and 1600 to
                            // the two inner points.
                            if (distance == 0 || endT - startT == 0) {
                                double onePartTime = (endT - startT) / (i - lastOriginalIndex);
                                for (int j = lastOriginalIndex + 1; j < i; j++) {
                                    long dt = (long) (onePartTime * (j - lastOriginalIndex));
                                    trackSet.get(j).setT(startT + dt);
                                }
                            } else {
                                // Otherwise times follow distance at constant speed: startT 1000,
                                // endT 2000 and legs of 10, 30 and 60 m give a speed of 0.1, so
                                // 1100, 1400 and 2000 for the known end point itself.
                                double velocity = distance / (endT - startT);
                                double dT = 0;
                                for (int j = 0; j < distances.size(); j++) {
                                    dT += distances.get(j);
                                    long dt = (long) (dT / velocity);
                                    trackSet.get(lastOriginalIndex + j + 1).setT(startT + dt);
                                }
                            }
                        }
                        lastOriginalIndex = i;
                    }
                }

                /**
                 * Correct trackSet with original set
                 */
                int point = 0;
                for (Point newPoint : trackSet) {
                    while (point < originalTrack.size() && newPoint.getT() > originalTrack.get(point).getT()) {
                        point++;
                    }
                    newPoint.setData(point == originalTrack.size() ? new PointData(1) : originalTrack.get(point).getData());
                }
            }
        }
        return trackSet;
    }

    /**
    * We need get correct time for behaviors.
    * Behavior time = Time when perform signal + time when start trip
    *
    * @param tt trip start time
    * @param points from getInterpolatedRealmTrack
    * @param behaviorsSet behaviors of trip
    *
    * @return new behaviors
    */
    public static RealmList<Behavior> getInterpolatedRealmBehaviors(long tt, RealmList<Point> points, RealmList<Behavior> behaviorsSet) {
        // With empty points the behaviors are returned unchanged. Each behavior's time plus tt is
        // compared with point times through a forward-only index, which relies on both lists being
        // in time order.
        if (!points.isEmpty()) {
            RealmList<Behavior> newBehaviorsSet = new RealmList<>();
            int neighbourNumber = 0;
            for (Behavior oldBehavior : behaviorsSet) {
                long behaviorT = oldBehavior.getT().getTime();
                while (neighbourNumber < points.size() && behaviorT + tt > points.get(neighbourNumber).getT()) {
                    neighbourNumber++;
                }
                Behavior newBehavior;
                // Before the first point or after the last one, the edge point is used. In
                // between, the nearer neighbour wins and ties go left: points at 100 and 200 with
                // a behavior at 160 pick the right one (40 < 60).
                if (neighbourNumber == 0) {
                    newBehavior = makeNewBehavior(oldBehavior, points.get(0));
                } else if (neighbourNumber == points.size()) {
                    newBehavior = makeNewBehavior(oldBehavior, points.get(points.size() - 1));
                } else {
                    Point leftPoint = points.get(neighbourNumber - 1);
                    Point rightPoint = points.get(neighbourNumber);
                    if (rightPoint.getT() - (behaviorT + tt) < (behaviorT + tt) - leftPoint.getT()) {
                        newBehavior = makeNewBehavior(oldBehavior, rightPoint);
                    } else {
                        newBehavior = makeNewBehavior(oldBehavior, leftPoint);
                    }
                }
                newBehaviorsSet.add(newBehavior);
            }
            behaviorsSet = newBehaviorsSet;
        }
        return behaviorsSet;
    }

    /**
     * Haversine great-circle distance in metres on a sphere of radius 6378137 m.
     */
    private static double getDistance(Point oldPoint, Point newPoint) {
        int r = 6378137;
        double deltaLatitude = Math.toRadians(newPoint.getLat() - oldPoint.getLat());
        double deltaLongitude = Math.toRadians(newPoint.getLng() - oldPoint.getLng());
        double a = Math.sin(deltaLatitude / 2) * Math.sin(deltaLatitude / 2) + Math.cos(Math.toRadians(oldPoint.getLat()))
                * Math.cos(Math.toRadians(newPoint.getLat())) * Math.sin(deltaLongitude / 2)
                * Math.sin(deltaLongitude / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return r * c;
    }

    /**
     * Converts the snapped points in order, but skips an inserted point (time -1) whose position
     * repeats the previous inserted point, so consecutive duplicates collapse into one.
     */
    private static RealmList<Point> convertFromSnappedTrack(RealmList<Point> originalTrack, List<SnappedPoint> snappedPoints) {
        RealmList<Point> resultPoints = new RealmList<>();
        for (SnappedPoint snappedPoint : snappedPoints) {
            Point newPoint = convertFromSnappedPoint(originalTrack, snappedPoint);
            if (newPoint.getT() == -1 && !resultPoints.isEmpty()) {
                Point lastPoint = resultPoints.get(resultPoints.size() - 1);
                if (lastPoint.getT() == -1 && lastPoint.getLat() == newPoint.getLat() && lastPoint.getLng() == newPoint.getLng())
                    continue;
            }
            resultPoints.add(newPoint);
        }
        return resultPoints;
    }

    /**
     * The new behavior sits at the chosen point's position, keeps its own time value without the
     * tt offset, and gets PointData(0).
     */
    private static Behavior makeNewBehavior(Behavior oldBehavior, Point nearestPoint) {
        double lat = nearestPoint.getLat();
        double lng = nearestPoint.getLng();
        String type = oldBehavior.getType();
        long timeString = oldBehavior.getT().getTime();
        return new Behavior(new Point(lat, lng, timeString, new PointData(0)), type);

    }

    /**
     * A point with an original index takes that point's time and cons value, or cons 1 if it has
     * no data; an inserted point gets time -1 and cons 1.
     */
    private static Point convertFromSnappedPoint(RealmList<Point> originalTrack, SnappedPoint snappedPoint) {
        LatLng location = snappedPoint.location;
        int index = snappedPoint.originalIndex;
        long originalTime = -1;
        int cons = 1;
        if (index != -1) {
            originalTime = originalTrack.get(index).getT();
            if (originalTrack.get(index).getData() != null) {
                cons = originalTrack.get(index).getData().getCons();
            }
        }
        return new Point(location.lat, location.lng, originalTime, new PointData(cons));
    }
}
