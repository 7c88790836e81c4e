/*
 * Declares an empty class with no fields or methods.
 */
package pro.bradazo.carmonitor.db;

public class TroubleCodesHelper {
}
