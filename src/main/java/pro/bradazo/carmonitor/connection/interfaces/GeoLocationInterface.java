package pro.bradazo.carmonitor.connection.interfaces;

import android.location.Location;

/**
 * Interface used like callback for GeoLocation to deliver location updates.
 */

public interface GeoLocationInterface {
    /**
     * Receives every location GeoLocation gets, from the fused API or LocationManager.
     */
    void onLocationChange(Location location);
}
