package pro.bradazo.carmonitor.connection.interfaces;

import pro.bradazo.carmonitor.obd.IndicatorProcessResult;

import rx.observables.ConnectableObservable;

/**
 * Interface which helps to get the ecu observable
 */
public interface OnEcuObservableListener {

    /**
     * Method which is invoked when observable is ready to be subscribed to.
     *
     * @param ecuObservable connected to ecu observable
     */
    void onEcuObservableGotten(ConnectableObservable<IndicatorProcessResult> ecuObservable);
}
