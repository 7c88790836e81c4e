/*
 * Fixes the SubscribingInfo type parameter to IndicatorProcessResult for subclasses.
 */
package pro.bradazo.carmonitor.connection;

import pro.bradazo.carmonitor.obd.IndicatorProcessResult;

public abstract class WithEcuSubscribingInfo extends SubscribingInfo<IndicatorProcessResult>
{
}
