/*
 * Keeps two CumulativeIntegrator instances, created in onStart, and after every economizer reading
 * writes their running sums into the current trip as mileage and fuel. Each item's result is cast
 * to AvgFuelRate.EconomizerData. A null result or a missing trip leaves the sums untouched, and
 * completion and errors are only logged.
 */
package pro.bradazo.carmonitor.connection.rx.subscribers;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.db.TripHolder;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.indicators.AvgFuelRate;
import pro.bradazo.carmonitor.logic.CumulativeIntegrator;
import pro.bradazo.carmonitor.models.Trip;
import pro.bradazo.carmonitor.obd.IndicatorProcessResult;

import rx.Subscriber;

/**
 * Integrates fuel rate and speed over time to get the fuel consumption and mileage of the current trip.
 */
public class MileageAndConsumptionSubscriber extends Subscriber<IndicatorProcessResult> {
    private static final String TAG = MileageAndConsumptionSubscriber.class.getSimpleName();
    /**
     * The sums live in this subscriber, so a new subscription starts both totals from zero.
     */
    private CumulativeIntegrator consumption;
    private CumulativeIntegrator mileage;

    @Override
    public void onStart() {
        Log.d(Constants.TAG, TAG + " - onStart()");
        consumption = new CumulativeIntegrator();
        mileage = new CumulativeIntegrator();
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
        Trip trip = TripHolder.getInstance(BradazoApp.getInstance()).getTrip();
        if (trip != null) {
            AvgFuelRate.EconomizerData result = (AvgFuelRate.EconomizerData) indicatorProcessResult.getResultObject();
            if (result != null) {
                double consumptionLph = result.lph;
                // Dividing by 3,600,000, the number of milliseconds in an hour, turns a per-hour
                // rate into a per-millisecond one that matches the millisecond timestamps. For
                // example, 36 per hour becomes 0.00001, and one minute (60,000 ms) at that rate
                // adds 0.6.
                consumption.add(System.currentTimeMillis(), consumptionLph / 3600000);
                double speed = result.speed;
                mileage.add(System.currentTimeMillis(), speed / 3600000);

                // The trip receives the whole running total each time, not an increment.
                trip.setMileage(mileage.getSum());
                trip.setFuel(consumption.getSum());
            }
        }
    }
}
