// Stand-in for Google Maps' Marker (not the real library): a marker kept by the map stand-in,
// which draws nothing.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private final Runnable removal;

    /** Made by the map stand-in; removal takes the marker off that map. */
    public Marker(MarkerOptions options, Runnable removal) {
        this.options = options;
        this.removal = removal;
    }

    public void remove() {
        removal.run();
    }
}
