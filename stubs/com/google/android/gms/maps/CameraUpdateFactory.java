// Stand-in for Google Maps' CameraUpdateFactory (not the real library): a bounds update centres
// the camera on the bounds (the stand-in map has no size, so no zoom is worked out).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(new CameraPosition(bounds.getCenter()));
    }
}
