// Stand-in for Google Maps (not served by any registry): the map's on-screen controls, which the
// placeholder map does not draw.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
