/*
 * Empty common base type for ECU connection stage results.
 */
package pro.bradazo.carmonitor.connection.results;

public abstract class ConnectionToEcuResult {

}
