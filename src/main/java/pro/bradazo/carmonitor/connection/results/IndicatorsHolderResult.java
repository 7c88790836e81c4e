/*
 * Memberless marker type for single- and multi-indicator holder results.
 */
package pro.bradazo.carmonitor.connection.results;

public interface IndicatorsHolderResult {
}
