/*
 * Engine data from the server: the cylinder count and the capacity. Both stay 0 when the JSON
 * lacks them.
 */
package pro.bradazo.carmonitor.api.results;

public class GetEngineInfoResult {
    private int cylinders;
    private double capacity;

    public int getCylinders() {
        return cylinders;
    }

    public double getCapacity() {
        return capacity;
    }
}
