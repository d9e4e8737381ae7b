/*
 * Drives FakeGpsService under Robolectric with a shadow LocationManager that records providers and
 * pushed locations. It starts the service with fixed settings, sends commands through the bound
 * Messenger and advances the main looper's clock to run loop passes. Assertions check providers,
 * pushes, broadcasts, saved preferences and the overlay.
 */
package com.dravatro.fakegpslocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingLocationManager.class)
public class FakeGpsServiceTest {

    private static final String GPS = LocationManager.GPS_PROVIDER;

    private static final String NETWORK = LocationManager.NETWORK_PROVIDER;

    private Application app;

    private FakeGpsService service;

    private Messenger messenger;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The recorded provider map and push list are static, so they are cleared before each
        // test.
        RecordingLocationManager.sProviders.clear();
        RecordingLocationManager.sPushed.clear();
        // From Android M, showJoystick adds nothing without overlay permission.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Starts the service at 10, 20 with the joystick at 30, 40, a 100 m radius, 15 m steps and a
     * 500 ms loop, as MainActivity does.
     */
    private void start(int fakeMode, boolean autoWalk) {
        LocationSettings settings = new LocationSettings();
        settings.mLat = 10;
        settings.mLng = 20;
        settings.mFakeMode = fakeMode;
        settings.mAutoWalk = autoWalk;
        settings.showJoyStick = true;
        settings.mParamX = 30;
        settings.mParamY = 40;
        settings.mRadius = 100;
        settings.mDistanceMove = 15;
        settings.mLoopTime = 500;
        Intent intent = new Intent(app, FakeGpsService.class).putExtra(Constant.LOCATION_SETTINGS, settings);
        // Runs onCreate then onStartCommand, which posts the first loop run.
        service = Robolectric.buildService(FakeGpsService.class, intent).create().startCommand(0, 1).get();
        // The Messenger wraps the binder the service returns, so send reaches handleMessage.
        messenger = new Messenger(service.onBind(intent));
        // Idling runs the first loop pass, which pushes once per provider.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void nextLoop(long millis) {
        // Moves the clock forward, running any loop pass that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void send(int what, Bundle data) throws Exception {
        // With a null data bundle, getData in the service hands back an empty one.
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        messenger.send(msg);
        idle();
    }

    private List<View> overlays() {
        // The shadow WindowManager lists the views added as overlays.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private static Location lastPush() {
        List<Location> pushed = RecordingLocationManager.sPushed;
        return pushed.get(pushed.size() - 1);
    }

    private static Map<String, Boolean> enabled(String... providers) {
        // Each provider is expected as enabled, to compare with the recorded map.
        Map<String, Boolean> map = new TreeMap<>();
        for (String provider : providers) {
            map.put(provider, true);
        }
        return map;
    }

    private static double metres(Location from, Location to) {
        return Utility.getDistanceInMeters(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
    }

    @Test
    public void startFeedsProvidersEveryLoopAndBroadcasts() {
        start(Constant.FAKE_GPS_AND_NETWORK, false);

        assertEquals(enabled(GPS, NETWORK), RecordingLocationManager.sProviders);
        // One pass with two providers gives two pushes.
        assertEquals(2, RecordingLocationManager.sPushed.size());
        Location location = lastPush();
        assertEquals(10, location.getLatitude(), 0);
        assertEquals(20, location.getLongitude(), 0);
        assertTrue(location.hasAccuracy() && location.getTime() > 0 && location.getElapsedRealtimeNanos() > 0);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlays().get(0).getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(40, params.y);

        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Constant.BR_FAKE_GPS_SERVICE_LOCATION, broadcast.getAction());
        assertEquals(app.getPackageName(), broadcast.getPackage());
        // The location broadcast reaches the receiver, which saves the point as "10.0".
        assertEquals("10.0", SharePreferenceUtils.getString(app, Constant.LATITUDE, null));
        assertEquals("20.0", SharePreferenceUtils.getString(app, Constant.LONGITUDE, null));

        nextLoop(500);
        // One more pass after 500 ms adds two more pushes.
        assertEquals(4, RecordingLocationManager.sPushed.size());
    }

    @Test
    public void modeMessagesSwitchProviders() throws Exception {
        start(Constant.FAKE_GPS, false);
        assertEquals(enabled(GPS), RecordingLocationManager.sProviders);

        // 5 is network, 6 is both and 4 is GPS.
        send(5, null);
        assertEquals(enabled(NETWORK), RecordingLocationManager.sProviders);
        send(6, null);
        assertEquals(enabled(GPS, NETWORK), RecordingLocationManager.sProviders);
        send(4, null);
        assertEquals(enabled(GPS), RecordingLocationManager.sProviders);

        RecordingLocationManager.sPushed.clear();
        nextLoop(500);
        // After mode 4 each pass pushes to GPS only.
        assertEquals(GPS, lastPush().getProvider());
        assertEquals(1, RecordingLocationManager.sPushed.size());
    }

    @Test
    public void pointAndSettingsMessagesApplyFromNextPush() throws Exception {
        start(Constant.FAKE_GPS, false);
        Bundle point = new Bundle();
        // These literal keys must equal Constant.LATITUDE, LONGITUDE, RADIUS, MOVE_DISTANCE and
        // LOOP_TIME.
        point.putDouble("latitude", 1.5);
        point.putDouble("longitude", 2.5);
        Bundle settings = new Bundle();
        settings.putInt("radius", 50);
        settings.putInt("move_distance", 5);
        settings.putLong("loop_time", 100);

        send(7, point);
        send(10, settings);
        // The pass queued before message 10 still waits 500 ms; it pushes the new point and queues
        // the next with 100 ms.
        nextLoop(500);
        assertEquals(1.5, lastPush().getLatitude(), 0);
        assertEquals(2.5, lastPush().getLongitude(), 0);

        int pushes = RecordingLocationManager.sPushed.size();
        // From now on, 100 ms gives exactly one more push.
        nextLoop(100);
        assertEquals(pushes + 1, RecordingLocationManager.sPushed.size());
        Location before = lastPush();
        overlays().get(0).findViewById(R.id.tvUp).performClick();
        nextLoop(100);
        // With a step of 5, one tap of up moves the point 5 m.
        assertEquals(5, metres(before, lastPush()), 0.1);
    }

    @Test
    public void joystickArrowsMovePointThatWay() {
        start(Constant.FAKE_GPS, false);
        View joystick = overlays().get(0);
        // Each arrow with the signs of the change it makes to latitude and longitude.
        int[][] arrows = {{R.id.tvUp, 1, 0}, {R.id.tvRight, 0, 1}, {R.id.tvDown, -1, 0}, {R.id.tvLeft, 0, -1}};

        for (int[] arrow : arrows) {
            Location before = lastPush();
            joystick.findViewById(arrow[0]).performClick();
            nextLoop(500);
            Location after = lastPush();
            // Each tap moves the point one step of 15 m.
            assertEquals(15, metres(before, after), 0.1);
            // Example for up at latitude 10: latitude grows about 0.0001347, which becomes 134.7,
            // rounds to 135 and gives sign 1. Longitude is unchanged, which gives 0; rounding
            // hides float noise.
            assertEquals(arrow[1], (int) Math.signum(Math.round((after.getLatitude() - before.getLatitude()) * 1e6)));
            assertEquals(arrow[2], (int) Math.signum(Math.round((after.getLongitude() - before.getLongitude()) * 1e6)));
        }
    }

    @Test
    public void overlayMessagesHideAndShowJoystick() throws Exception {
        start(Constant.FAKE_GPS, false);
        assertEquals(1, overlays().size());

        send(3, null);
        assertEquals(Collections.emptyList(), overlays());
        send(2, null);
        assertEquals(1, overlays().size());
    }

    @Test
    public void autoWalkStaysInsideRadiusUntilTurnedOff() throws Exception {
        start(Constant.FAKE_GPS, false);
        Location center = lastPush();
        send(8, null);

        for (int loop = 0; loop < 200; loop++) {
            Location before = lastPush();
            nextLoop(500);
            // Every pass moves the walking point.
            assertNotEquals(before.getLatitude() + "," + before.getLongitude(),
                    lastPush().getLatitude() + "," + lastPush().getLongitude());
            // It never leaves the 100 m circle around the start.
            assertTrue(metres(center, lastPush()) <= 100);
        }

        send(9, null);
        // This pass settles the state after message 9 before the resting point is recorded.
        nextLoop(500);
        Location stopped = lastPush();
        nextLoop(500);
        // With walking off, the point stays still.
        assertEquals(0, metres(stopped, lastPush()), 0);
    }

    @Test
    public void stopMessageReleasesProvidersAndOverlay() throws Exception {
        start(Constant.FAKE_GPS_AND_NETWORK, false);

        send(1, null);

        assertTrue(RecordingLocationManager.sProviders.isEmpty());
        assertEquals(Collections.emptyList(), overlays());
        // Message 1 removes providers and the overlay, then stops the service.
        assertTrue(shadowOf(service).isStoppedBySelf());
        int pushes = RecordingLocationManager.sPushed.size();
        // No loop pass runs after the stop.
        nextLoop(1000);
        assertEquals(pushes, RecordingLocationManager.sPushed.size());
    }

    @Test
    public void draggingJoystickMovesWindowAndSavesPosition() {
        start(Constant.FAKE_GPS, false);
        View joystick = overlays().get(0);
        View handle = joystick.findViewById(R.id.tvMove);
        long now = SystemClock.uptimeMillis();

        // Down at 100, 100 then a move to 130, 150 from a window at 30, 40 puts it at 60, 90.
        for (MotionEvent event : Arrays.asList(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0),
                MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 130, 150, 0),
                MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 130, 150, 0))) {
            handle.dispatchTouchEvent(event);
        }
        // Idling lets the receiver save the broadcast sent on release.
        idle();

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) joystick.getLayoutParams();
        assertEquals(60, params.x);
        assertEquals(90, params.y);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent moved = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Constant.BR_FAKE_GPS_SERVICE_PARAM_JOYSTICK, moved.getAction());
        // The receiver saved the dropped position for the next start.
        assertEquals(60, SharePreferenceUtils.getInt(app, Constant.PARAM_X, 0));
        assertEquals(90, SharePreferenceUtils.getInt(app, Constant.PARAM_Y, 0));
    }
}
