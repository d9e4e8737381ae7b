/*
 * Replaces LocationManager for tests that declare it: adding a test provider records it as
 * disabled, enabling only counts for providers already added, removal drops it, and locations are
 * kept only for known providers. Both collections are static, so they outlive a single service or
 * manager instance.
 */
package com.dravatro.fakegpslocation;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Robolectric's LocationManager ignores test providers; this one records them: each test
 * provider with whether it is enabled, and every location pushed to one.
 */
@Implements(LocationManager.class)
public class RecordingLocationManager extends ShadowLocationManager {

    /**
     * Keyed by provider name and sorted, so a test sees providers in a stable order.
     */
    static final Map<String, Boolean> sProviders = new TreeMap<>();

    static final List<Location> sPushed = new ArrayList<>();

    @Implementation
    protected void addTestProvider(String name, boolean requiresNetwork, boolean requiresSatellite, boolean requiresCell,
                                   boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed,
                                   boolean supportsBearing, int powerUsage, int accuracy) {
        // Starts disabled, as a newly added provider is, until setTestProviderEnabled turns it on.
        sProviders.put(name, false);
    }

    @Implementation
    protected void setTestProviderEnabled(String name, boolean enabled) {
        // Calls for a provider that was never added, or was removed, are ignored.
        if (sProviders.containsKey(name)) {
            sProviders.put(name, enabled);
        }
    }

    @Implementation
    protected void removeTestProvider(String name) {
        sProviders.remove(name);
    }

    @Implementation
    protected void setTestProviderLocation(String name, Location location) {
        if (sProviders.containsKey(name)) {
            // Stores a copy, so a later change to the caller's Location object cannot alter what
            // was recorded.
            sPushed.add(new Location(location));
        }
    }
}
