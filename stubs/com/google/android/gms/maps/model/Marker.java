// Stand-in for Google Maps (not served by any registry): a marker that stays on its map's list
// until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mMarkers;

    private final LatLng mPosition;

    public Marker(List<Marker> markers, LatLng position) {
        mMarkers = markers;
        mPosition = position;
        markers.add(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void remove() {
        mMarkers.remove(this);
    }
}
