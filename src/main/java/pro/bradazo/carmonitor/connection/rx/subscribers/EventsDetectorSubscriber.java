/*
 * Feeds the current trip's indicator readings into an EventsDetector and collects the behaviors it
 * reports. onStart creates the detector, onNext dispatches on the indicator id, and onCompleted or
 * onError unregister the detector's voice notification through release(). Readings are skipped
 * when there is no current trip or the result is null. Behaviors found from economizer data are
 * appended to the trip's behavior list.
 */
package pro.bradazo.carmonitor.connection.rx.subscribers;

import java.util.Date;
import java.util.List;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.db.DAO.Behavior;
import pro.bradazo.carmonitor.db.DAO.MetricPair;
import pro.bradazo.carmonitor.db.TripHolder;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.indicators.AvgFuelRate;
import pro.bradazo.carmonitor.logic.EventsDetector;
import pro.bradazo.carmonitor.models.Trip;
import pro.bradazo.carmonitor.obd.IndicatorProcessResult;

import rx.Subscriber;

public class EventsDetectorSubscriber extends Subscriber<IndicatorProcessResult> {
    private static final String TAG = EventsDetectorSubscriber.class.getSimpleName();
    private BradazoApp app;
    private EventsDetector eventsDetector;

    @Override
    public void onStart() {
        Log.d(Constants.TAG, TAG + " - onStart()");
        app = BradazoApp.getInstance();
        // A fresh detector is created for each subscription, so any state it keeps starts over for
        // every run.
        eventsDetector = new EventsDetector();
    }

    @Override
    public void onCompleted() {
        Log.d(Constants.TAG, TAG + " - onCompleted()");
        release();
    }

    @Override
    public void onError(Throwable e) {
        if (e != null) {
            Log.e(Constants.TAG, TAG + " - onError(): " + e.getMessage(), e);
        } else {
            Log.e(Constants.TAG, TAG + " - onError(): " + null);
        }
        release();
    }

    @Override
    public void onNext(IndicatorProcessResult indicatorProcessResult) {
        Trip trip = TripHolder.getInstance(app).getTrip();
        if (trip != null) {
            Date timeStart = trip.getTimeStart();
            int id = indicatorProcessResult.getIndicator().getId();
            Object indicatorResult = indicatorProcessResult.getResultObject();
            if (indicatorResult != null) {
                // Milliseconds since trip start, used only as the timestamp of the speed point.
                long time = System.currentTimeMillis() - timeStart.getTime();
                // For economizer data, the speed with its timestamp and the lph value go to
                // detect(), and the behaviors it returns are added to the trip.
                if (id == 1995) {
                    AvgFuelRate.EconomizerData result = (AvgFuelRate.EconomizerData) indicatorResult;
                    MetricPair metricPair = new MetricPair(time, result.speed);
                    processBehaviors(eventsDetector.detect(trip, metricPair, result.lph));
                } else if (id == 1005) {
                    // The same reading is parsed once for each of the two checks.
                    eventsDetector.detectEngineOverheating(Double.valueOf(indicatorResult.toString()));
                    eventsDetector.detectWarmEngine(Double.valueOf(indicatorResult.toString()));
                } else if (id == 2000) {
                    eventsDetector.detectLowVoltage(Double.valueOf(indicatorResult.toString()));
                } else if (id == 1998) {
                    // The raw list is passed on unchanged; it is the same object as
                    // indicatorResult.
                    eventsDetector.detectNewDtcs((List) indicatorProcessResult.getResultObject());
                } else if (id == 1999) {
                    // Only the fact that this indicator produced a non-null result matters; its
                    // value is not used.
                    eventsDetector.detectClearingDtcs();
                }
            }
        }
    }

    /**
     * Called from both terminal events; it relies on onStart having created the detector.
     */
    private void release() {
        eventsDetector.unregisterVoiceNotification();
    }

    private void processBehaviors(List<Behavior> behaviorsList) {
        // A null or empty list changes nothing.
        if (behaviorsList == null || behaviorsList.isEmpty()) {
            return;
        }
        // Reads the trip again instead of reusing the one from onNext; a null trip or a null
        // behavior list drops the items.
        Trip trip = TripHolder.getInstance(app).getTrip();
        if (trip != null) {
            List<Behavior> behaviors = trip.getBehaviors();
            if (behaviors != null) {
                behaviors.addAll(behaviorsList);
            }
        }
    }
}
