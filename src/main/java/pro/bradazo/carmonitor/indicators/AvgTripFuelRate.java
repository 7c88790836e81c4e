/*
 * Reports average consumption for the current trip from the stored trip totals instead of querying
 * the engine. It reuses the parent's result type, gauge range and dimension, and is always
 * available, local and not from the ECU.
 */
package pro.bradazo.carmonitor.indicators;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.db.TripHolder;
import pro.bradazo.carmonitor.models.Trip;
import pro.bradazo.carmonitor.obd.IndicatorRequest;
import pro.bradazo.carmonitor.obd.IndicatorResponse;

public class AvgTripFuelRate extends AvgFuelRate {
    @Override
    public EconomizerData processResponseToResultObject(IndicatorResponse response) {
        Trip trip = TripHolder.getInstance(BradazoApp.getInstance()).getTrip();
        EconomizerData result = new EconomizerData();
        // With no trip or zero mileage, lp100km keeps its default of 0. Otherwise it is fuel
        // divided by mileage, times 100.
        if (trip != null && trip.getMileage() != 0) {
            result.lp100km = trip.getFuel() / trip.getMileage() * 100.0;
        }
        return result;
    }

    @Override
    public IndicatorRequest getRequest() {
        // No inner sensor requests are bundled, unlike in the parent.
        return new IndicatorRequest(this);
    }

    @Override
    public int getId() {
        return 2001;
    }

    @Override
    public int getTitle() {
        return R.string.indicatorAvgTripFuelRate;
    }

    @Override
    public Boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isFromEcu() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return true;
    }
}
