// Stand-in for Google Maps (not served by any registry). It draws nothing: it keeps the camera,
// the markers and the click listener, and click(LatLng) plays a user's tap on the map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final UiSettings mUiSettings = new UiSettings();

    private final List<Marker> mMarkers = new ArrayList<>();

    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);

    private OnMapClickListener mOnMapClickListener;

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        // Takes the position as given, where the real map clamps zoom to its limits.
        mCameraPosition = update.mPosition;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(mMarkers, options.getPosition());
    }

    /**
     * The markers on the map now.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /**
     * A tap on the map at latLng.
     */
    public void click(LatLng latLng) {
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(latLng);
        }
    }
}
