/*
 * Fixes the subscription holder to observables of device connection results.
 */
package pro.bradazo.carmonitor.connection;

import pro.bradazo.carmonitor.connection.results.ConnectionToDeviceResult;

public abstract class ToDeviceSubscribingInfo extends SubscribingInfo<ConnectionToDeviceResult> {

}
