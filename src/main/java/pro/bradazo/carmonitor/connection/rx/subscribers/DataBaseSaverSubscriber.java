/*
 * Stores indicator readings in the current trip held by TripHolder. Each IndicatorProcessResult is
 * routed by the exact class of its indicator. Fault-code lists update the trip's DTCs,
 * fuel-economizer data is split into two metrics, and any other non-null result is stored as a
 * numeric point under the indicator's id. Timestamps are milliseconds since the trip started, and
 * readings that arrive with no current trip are dropped. onStart must run before onNext, because
 * it fetches the TripHolder.
 */
package pro.bradazo.carmonitor.connection.rx.subscribers;

import java.util.Date;
import java.util.List;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.db.DAO.Metric;
import pro.bradazo.carmonitor.db.DAO.MetricPair;
import pro.bradazo.carmonitor.db.TripHolder;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.indicators.AbstractIndicator;
import pro.bradazo.carmonitor.indicators.AvgFuelRate;
import pro.bradazo.carmonitor.indicators.FaultCodesIndicator;
import pro.bradazo.carmonitor.indicators.FaultCodesPendingIndicator;
import pro.bradazo.carmonitor.models.Trip;
import pro.bradazo.carmonitor.obd.IndicatorProcessResult;

import rx.Subscriber;

public class DataBaseSaverSubscriber extends Subscriber<IndicatorProcessResult> {
    private static final String TAG = DataBaseSaverSubscriber.class.getSimpleName();
    private TripHolder tripHolder;

    @Override
    public void onStart() {
        Log.d(Constants.TAG, TAG + " - onStart()");
        tripHolder = TripHolder.getInstance(BradazoApp.getInstance());
    }

    @Override
    public void onCompleted() {
        Log.d(Constants.TAG, TAG + " - onCompleted()");
    }

    @Override
    public void onError(Throwable e) {
        if (e != null) {
            Log.e(Constants.TAG, TAG + " - onError(): " + e.getMessage(), e);
        } else {
            Log.e(Constants.TAG, TAG + " - onError(): " + null);
        }
    }

    @Override
    public void onNext(IndicatorProcessResult indicatorProcessResult) {
        Trip trip = tripHolder.getTrip();
        if (trip != null) {
            Date timeStart = trip.getTimeStart();
            // Example: a trip that started at 1,000,000 ms with the clock now at 1,005,000 ms
            // gives a time of 5000.
            long time = System.currentTimeMillis() - timeStart.getTime();

            AbstractIndicator indicator = indicatorProcessResult.getIndicator();
            Object resultObject = indicatorProcessResult.getResultObject();
            // The classes are compared exactly, so subclasses of these indicators fall through to
            // the generic branch.
            if (indicator.getClass() == FaultCodesIndicator.class) {
                // The raw List is passed on as is, null included.
                tripHolder.updateDTCs((List) resultObject);
            } else if (indicator.getClass() == FaultCodesPendingIndicator.class) {
                tripHolder.updatePendingDTCs((List) resultObject);
            } else if (indicator.getClass() == AvgFuelRate.class) {
                AvgFuelRate.EconomizerData result = (AvgFuelRate.EconomizerData) resultObject;
                if (result != null) {
                    // Each part is saved only when its has-flag is set, under its own fixed metric
                    // id rather than the indicator's id.
                    if (result.hasLph) {
                        saveMetric(1094, result.lph, time);
                    }
                    if (result.hasLp100km) {
                        saveMetric(1997, result.lp100km, time);
                    }
                }
            } else if (resultObject != null) {
                Metric metric = new Metric(indicator.getId());
                MetricPair pair = new MetricPair(time, Double.valueOf(resultObject.toString()));
                tripHolder.addPairToMetric(metric, pair);
            }
        }
    }

    /**
     * Stores a point in the same way as the generic branch, but under the metric id given by the
     * caller.
     */
    private void saveMetric(int metricId, Object result, long time) {
        Metric metric = new Metric(metricId);
        MetricPair pair = new MetricPair(time, Double.valueOf(result.toString()));
        tripHolder.addPairToMetric(metric, pair);
    }
}
