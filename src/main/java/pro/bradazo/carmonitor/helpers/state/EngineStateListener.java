/*
 * Callback that receives each engine state value State publishes.
 */
package pro.bradazo.carmonitor.helpers.state;

public interface EngineStateListener {
    void onEngineStateSet(int engineState);
}
