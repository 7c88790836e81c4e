/*
 * Fixes the subscription holder to observables of ECU connection results.
 */
package pro.bradazo.carmonitor.connection;

import pro.bradazo.carmonitor.connection.results.ConnectionToEcuResult;

public abstract class ToEcuSubscribingInfo extends SubscribingInfo<ConnectionToEcuResult> {

}
