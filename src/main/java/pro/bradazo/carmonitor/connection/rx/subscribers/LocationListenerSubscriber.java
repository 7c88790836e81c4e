/*
 * Records GPS points on the current trip's track while the indicator stream it subscribes to is
 * alive. onStart starts location updates with this object as the callback, and onCompleted or
 * onError stop them. The indicator items themselves are ignored, so the stream only bounds how
 * long tracking lasts. Each location received between trip start and trip end becomes a point
 * holding the time since trip start and the relative fuel rate at that moment.
 */
package pro.bradazo.carmonitor.connection.rx.subscribers;

import android.location.Location;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.connection.interfaces.GeoLocationInterface;
import pro.bradazo.carmonitor.connection.managers.GeoLocation;
import pro.bradazo.carmonitor.db.DAO.Point;
import pro.bradazo.carmonitor.db.DAO.PointData;
import pro.bradazo.carmonitor.db.TripHolder;
import pro.bradazo.carmonitor.db.TripsHelper;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.logic.RelativeFuelRateCalculator;
import pro.bradazo.carmonitor.models.Trip;
import pro.bradazo.carmonitor.obd.IndicatorProcessResult;

import rx.Subscriber;

public class LocationListenerSubscriber extends Subscriber<IndicatorProcessResult> implements GeoLocationInterface {
    private static final String TAG = LocationListenerSubscriber.class.getSimpleName();
    private TripHolder tripHolder;

    private GeoLocation geoLocation;
    private RelativeFuelRateCalculator fuelRateCalculator;

    @Override
    public void onStart() {
        Log.d(Constants.TAG, TAG + " - onStart()");
        tripHolder = TripHolder.getInstance(BradazoApp.getInstance());
        fuelRateCalculator = BradazoApp.getInstance().getRelativeCalculator();
        geoLocation = new GeoLocation(BradazoApp.getInstance(), this);
        geoLocation.startUpdates();
    }

    @Override
    public void onCompleted() {
        geoLocation.stopUpdates();
    }

    @Override
    public void onError(Throwable e) {
        geoLocation.stopUpdates();
    }

    /**
     * Items are ignored; the subscription only sets how long location updates run.
     */
    @Override
    public void onNext(IndicatorProcessResult indicatorProcessResult) {
    }

    @Override
    public void onLocationChange(Location location) {
        // Null locations are skipped.
        if (location == null) {
            return;
        }

        Trip trip = tripHolder.getTrip();
        // A start time of 0 counts as not started, the same as a missing trip.
        if (trip == null || trip.getTimeStart().getTime() == 0) {
            // this location was received before the trip was started
            Log.e(Constants.TAG, TAG + ":onLocationChange() - trip is not started yet");
            return;
        }

        // An end time of 0 means the trip is still running; once an end time is set, points are
        // rejected.
        if (trip.getTimeEnd().getTime() == 0) {
            // One clock read serves both the elapsed time and the fuel-rate lookup, so both
            // describe the same instant. Example: a start of 2,000,000 ms and a clock of 2,030,000
            // ms give a time of 30,000.
            long currentTimeMillis = System.currentTimeMillis();
            long time = currentTimeMillis - trip.getTimeStart().getTime();
            double lat = location.getLatitude();
            double lng = location.getLongitude();

            PointData pointData = new PointData(fuelRateCalculator.getRelativeFuelRate(currentTimeMillis));

            Point point = new Point(lat, lng, time, pointData);

            TripsHelper.addPointToTrack(trip, point);
        } else {
            Log.e(Constants.TAG, TAG + ":onLocationChange() - trip was already finished");
        }
    }
}
