/*
 * Small static helpers: distance in metres between two points, and a check for a su binary.
 */
package com.dravatro.fakegpslocation;

import android.content.Context;
import android.location.Location;

import java.io.File;

public class Utility {

    /**
     * Places where a su binary lives on a rooted device.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    /**
     * Measured on the WGS84 ellipsoid; with an array of one, only the distance is filled.
     */
    public static double getDistanceInMeters(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    public static boolean hasRootPermission(Context context) {
        // Returns true at the first path that exists; the file is never run or read.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
