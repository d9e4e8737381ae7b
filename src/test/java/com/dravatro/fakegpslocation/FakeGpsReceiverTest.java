/*
 * Sends the service's two broadcasts to the app and checks that FakeGpsReceiver saves them in
 * SharedPreferences.
 */
package com.dravatro.fakegpslocation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FakeGpsReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Receivers run on the main looper, so it is idled before any assert reads the saved values.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savesWholeLocationsAndJoystickPosition() {
        broadcast(new Intent(Constant.BR_FAKE_GPS_SERVICE_LOCATION)
                .putExtra(Constant.LATITUDE, 1.25).putExtra(Constant.LONGITUDE, -2.5));
        // A location with no longitude changes nothing, so the saved point stays 1.25, -2.5.
        broadcast(new Intent(Constant.BR_FAKE_GPS_SERVICE_LOCATION).putExtra(Constant.LATITUDE, 9.0));
        broadcast(new Intent(Constant.BR_FAKE_GPS_SERVICE_PARAM_JOYSTICK)
                .putExtra(Constant.PARAM_X, 12).putExtra(Constant.PARAM_Y, 34));

        // Coordinates are saved as strings, so they are read with getString.
        assertEquals("1.25", SharePreferenceUtils.getString(app, Constant.LATITUDE, null));
        assertEquals("-2.5", SharePreferenceUtils.getString(app, Constant.LONGITUDE, null));
        // Joystick coordinates are saved as ints.
        assertEquals(12, SharePreferenceUtils.getInt(app, Constant.PARAM_X, 0));
        assertEquals(34, SharePreferenceUtils.getInt(app, Constant.PARAM_Y, 0));
    }
}
