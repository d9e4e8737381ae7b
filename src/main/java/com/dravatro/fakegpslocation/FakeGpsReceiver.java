/*
 * Persists values that arrive by broadcast into shared preferences. A location action saves
 * latitude and longitude as strings, and a joystick action saves x and y as ints, each under a key
 * matching its extra name.
 */
package com.dravatro.fakegpslocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FakeGpsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (Constant.BR_FAKE_GPS_SERVICE_LOCATION.equals(intent.getAction())) {

                // NaN marks a missing extra, and both values must be present or nothing is
                // written, so old and new coordinates never mix.
                double lat = intent.getDoubleExtra(Constant.LATITUDE, Double.NaN);

                double lng = intent.getDoubleExtra(Constant.LONGITUDE, Double.NaN);

                if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                    // String.valueOf turns 48.85 into "48.85", so readers must parse the text back
                    // to a double.
                    SharePreferenceUtils.putString(context, Constant.LATITUDE, String.valueOf(lat));

                    SharePreferenceUtils.putString(context, Constant.LONGITUDE, String.valueOf(lng));
                }

            } else if (Constant.BR_FAKE_GPS_SERVICE_PARAM_JOYSTICK.equals(intent.getAction())) {

                // A missing extra becomes 0 and overwrites the earlier saved value instead of
                // keeping it.
                int x = intent.getIntExtra(Constant.PARAM_X, 0);

                int y = intent.getIntExtra(Constant.PARAM_Y, 0);

                AppLog.d("onStartCommandBR_FAKE_GPS_SERVICE_PARAM_JOYSTICK " + x + " " + y);

                SharePreferenceUtils.putInt(context, Constant.PARAM_X, x);

                SharePreferenceUtils.putInt(context, Constant.PARAM_Y, y);
            }
        }
    }
}
