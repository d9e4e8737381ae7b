/*
 * Stands in for Geocoder under Robolectric, and tests steer it through two static fields instead
 * of a network. Both lookups ignore their arguments: the name lookup forwards to the reverse
 * lookup, which throws IOException when sFail is set and otherwise returns sAddresses.
 */
package com.dravatro.fakegpslocation;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoder for tests: every Geocoder the app creates answers with sAddresses, or
 * fails when sFail is set.
 */
@Implements(Geocoder.class)
public class TestGeocoder {

    /**
     * Every Geocoder instance shares this list, and since it is static it persists from one test
     * to the next until a test replaces or clears it.
     */
    static List<Address> sAddresses = new ArrayList<>();

    static boolean sFail;

    static Address address(String line, double lat, double lng) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLocality("Town");
        address.setCountryName("Land");
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        return getFromLocation(0, 0, maxResults);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        if (sFail) {
            throw new IOException("no network");
        }
        return sAddresses;
    }
}
