// Stand-in for Google Maps' Polyline (not the real library): a line kept by the map stand-in,
// which draws nothing.
package com.google.android.gms.maps.model;

public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }
}
