/*
 * Callback that receives each connection state value State publishes.
 */
package pro.bradazo.carmonitor.helpers.state;

public interface ConnectionStateListener {
    void onConnectionStateSet(int newState);
}
