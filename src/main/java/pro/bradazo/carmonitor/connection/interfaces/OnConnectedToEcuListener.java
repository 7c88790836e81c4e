package pro.bradazo.carmonitor.connection.interfaces;

import pro.bradazo.carmonitor.connection.results.SuccessfulEcuResult;

/**
 * Interface to send result of the connection thread
 */
public interface OnConnectedToEcuListener {

    /**
     * Called when connection was successful and ecu is ready.
     *
     * @param result info about the result
     */
    void onConnectedToEcu(SuccessfulEcuResult result);
}
