/*
 * Drives MainActivity under Robolectric and checks what each control does: map taps, typed and
 * searched coordinates, the play button, settings toggles, the favorites and history lists, and
 * outside links. Tests write preferences and database rows first, because the activity reads them
 * when it is created. Each test then opens the activity through launch, choosing whether a running
 * service answers the bind. After most actions the test drains the main looper so posted work
 * finishes before it checks anything. Results are read back from preferences, the database, the
 * map's markers and camera, shown dialogs and toasts, started intents, and the messages collected
 * in sent.
 */
package com.dravatro.fakegpslocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravatro.fakegpslocation.data.DataContract;
import com.dravatro.fakegpslocation.data.DataManager;
import com.dravatro.fakegpslocation.data.DbHelper;
import com.dravatro.fakegpslocation.data.ItemInfo;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Geocoder is replaced by TestGeocoder, so address lookups return whatever a test puts in its
 * static list, or fail when its flag is set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public class MainActivityTest {

    /**
     * The Robolectric application of the current test, used for preferences, the database path and
     * shadows of bind and start calls.
     */
    private Application app;

    /**
     * Set by launch; it is null until a test calls launch.
     */
    private MainActivity activity;

    /**
     * What the activity sent to a running service.
     */
    private final List<Message> sent = new ArrayList<>();

    /**
     * Runs before every test to reset state that is kept in static fields.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the static helper reference, since Robolectric gives each test a fresh
        // application and database while static fields can outlive a test.
        DbHelper.mDbHelper = null;
        // Starts every test with no geocoder results and no forced failure; tests that need an
        // address set one before launch.
        TestGeocoder.sAddresses = new ArrayList<>();
        TestGeocoder.sFail = false;
        // Runs AsyncTask background work at once on the calling thread, so only its posted results
        // wait for idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Opens MainActivity. With a running service, the activity binds to a Messenger that keeps
     * what it is sent; without one, the bind finds nothing.
     */
    private void launch(boolean serviceRunning) {
        ComponentName service = new ComponentName(app, FakeGpsService.class);
        if (serviceRunning) {
            // The handler keeps a copy made with Message.obtain, because the Looper recycles a
            // message once it has been handled and its fields would be cleared.
            Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> sent.add(Message.obtain(msg))));
            // Any bindService to FakeGpsService now connects to this Messenger's binder, so the
            // activity believes a service is running.
            shadowOf(app).setComponentNameAndServiceForBindService(service, messenger.getBinder());
        } else {
            // Makes bindService to the service fail, which the activity treats as no running
            // service.
            shadowOf(app).declareComponentUnbindable(service);
        }
        // setup runs create, start, resume and the first layout, so the views and the map fragment
        // exist afterwards.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Delivers the bind callback and other posted work, so the fab icon and markers are
        // settled before the test checks them.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fetches the map that the fragment hands out asynchronously; the one-element array lets the
     * lambda store it, and idle makes the callback run before the return.
     */
    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /**
     * Clicks a view of the activity, then idles so any posted follow-up work has finished.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Stores the point as strings, in the same form the activity writes after a map tap, for
     * example "1.0".
     */
    private void savePoint(double lat, double lng) {
        SharePreferenceUtils.putString(app, Constant.LATITUDE, String.valueOf(lat));
        SharePreferenceUtils.putString(app, Constant.LONGITUDE, String.valueOf(lng));
    }

    /**
     * Inserts a row as the activity would; the time doubles as the item id, and type 1 marks a
     * favorite while type 0 marks history, as the list tests show.
     */
    private void saveItem(String name, double lat, double lng, long time, int type) {
        ItemInfo info = new ItemInfo();
        info.mItemId = String.valueOf(time);
        info.mName = name;
        info.mLat = lat;
        info.mLng = lng;
        info.mTime = time;
        info.mType = type;
        DataManager.getInstance().insert(app, info);
    }

    /**
     * Compares with a tolerance of 1e-9 degrees, so doubles that went through strings or the map
     * still match.
     */
    private static void assertPoint(double lat, double lng, LatLng point) {
        assertEquals(lat, point.latitude, 1e-9);
        assertEquals(lng, point.longitude, 1e-9);
    }

    /**
     * Checks only the newest message sent to the service; it throws if nothing was sent at all.
     */
    private Message lastSent(int what) {
        Message msg = sent.get(sent.size() - 1);
        assertEquals(what, msg.what);
        return msg;
    }

    /**
     * Compares the text of the latest toast with the string resource, so the check does not depend
     * on the wording.
     */
    private static void assertToast(int resId) {
        assertEquals(RuntimeEnvironment.getApplication().getString(resId), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The row at position of a list in a dialog, laid out as the screen would.
     */
    private static View row(Dialog dialog, int position) {
        RecyclerView recyclerView = dialog.findViewById(R.id.recyclerView);
        // A RecyclerView creates view holders only after measure and layout; without this the
        // lookup below returns null and the caller throws.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 600, 800);
        // Throws if the position is outside the rows laid out in 600 × 800.
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view) {
        return ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
    }

    private int fabIcon() {
        // Reads which drawable resource the fab's image was created from, so play and pause can be
        // compared as resource ids.
        return shadowOf(((android.widget.ImageView) activity.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Waits for the play button's history row, read through a connection of the test's own,
     * since the app's writer closes the one it shares; returns the history names, newest first.
     */
    private List<String> waitForHistory(String name) throws InterruptedException {
        // Opened read-only, so the test never writes to the app's data.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(DbHelper.DATABASE_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            // Polls up to 100 times with 50 ms sleeps, about 5 seconds, because the row is written
            // off the test thread.
            for (int i = 0; i < 100; i++) {
                List<String> names = new ArrayList<>();
                // Type 0 rows are the history; casting the time makes rows sort as numbers even if
                // stored as text, so 100 comes before 99.
                try (Cursor cursor = db.rawQuery("SELECT " + DataContract.Columns.NAME + " FROM " + DataContract.TABLE_NAME
                        + " WHERE " + DataContract.Columns.TYPE + " = 0 ORDER BY CAST(" + DataContract.Columns.TIME
                        + " AS INTEGER) DESC", null)) {
                    while (cursor.moveToNext()) {
                        names.add(cursor.getString(0));
                    }
                }
                // Returns only when the newest row carries the expected name, so rows already
                // there cannot satisfy the wait.
                if (!names.isEmpty() && name.equals(names.get(0))) {
                    return names;
                }
                Thread.sleep(50);
            }
        } finally {
            db.close();
        }
        // Reached only after every poll failed to find the row at the top.
        throw new AssertionError("no history row named " + name);
    }

    @Test
    public void openAppRestoresPointAndAsksForSettings() {
        // Marks mock locations as not allowed for this app, which makes the activity show the
        // guide dialog.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        savePoint(10.5, 20.5);

        // Without a bound service the fab shows the play icon.
        launch(false);

        for (int id : new int[]{R.id.toolbar, R.id.searchView, R.id.fab, R.id.map, R.id.modeGps, R.id.tvMoreSettings}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals(R.drawable.play, fabIcon());
        // With no saved preference the joystick box starts checked.
        assertTrue(((CheckBox) activity.findViewById(R.id.cbShowJoystick)).isChecked());
        List<Marker> markers = map().getMarkers();
        assertEquals(1, markers.size());
        assertPoint(10.5, 20.5, markers.get(0).getPosition());
        // Overlay drawing is not allowed by default under Robolectric, so launching asks for that
        // permission.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertNotNull(guide.findViewById(R.id.lnOpenSettings));
    }

    @Test
    public void mapTapSavesPointAndTellsService() {
        // The bound Messenger counts as a running service, so the fab shows pause.
        launch(true);
        assertEquals(R.drawable.pause, fabIcon());

        // Simulates a tap on the map; the tap's handling is posted, hence the idle below.
        map().click(new LatLng(1, 2));
        idle();

        // The point is kept as the string form of the double.
        assertEquals("1.0", SharePreferenceUtils.getString(app, Constant.LATITUDE, null));
        assertEquals("2.0", SharePreferenceUtils.getString(app, Constant.LONGITUDE, null));
        List<Marker> markers = map().getMarkers();
        assertEquals(1, markers.size());
        assertPoint(1, 2, markers.get(0).getPosition());
        // Message code 7 carries the tapped point in its data bundle.
        Message msg = lastSent(7);
        assertEquals(1, msg.getData().getDouble(Constant.LATITUDE), 0);
        assertEquals(2, msg.getData().getDouble(Constant.LONGITUDE), 0);
        // No favorite is stored, so the favorite button is offered for the new point.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.favorite).getVisibility());
    }

    @Test
    public void favoriteButtonHiddenWithin200MetresOfAFavorite() {
        // A favorite named Home at (1, 2) with time 1.
        saveItem("Home", 1, 2, 1, 1);
        launch(false);

        // About 111 m north of the favorite, then about 1.1 km.
        map().click(new LatLng(1.001, 2));
        // 0.001° of latitude is about 111 m, within 200 m of Home, so the button hides; 0.01° is
        // about 1.1 km, so it shows again.
        assertEquals(View.GONE, activity.findViewById(R.id.favorite).getVisibility());
        map().click(new LatLng(1.01, 2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.favorite).getVisibility());
    }

    @Test
    public void typedCoordinatesMoveMarkerAndCamera() {
        launch(false);
        // Opens the dialog for typing coordinates.
        click(R.id.imgEdit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtLat)).setText("3.5");

        // Only latitude is filled, so OK is refused with a toast and the dialog stays open.
        dialog.findViewById(R.id.tvOk).performClick();
        assertToast(R.string.please_input_latitude_and_longitude);
        assertTrue(dialog.isShowing());

        // A lone sign is not yet a number.
        ShadowToast.reset();
        ((EditText) dialog.findViewById(R.id.edtLng)).setText("-");
        dialog.findViewById(R.id.tvOk).performClick();
        assertToast(R.string.please_input_latitude_and_longitude);
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.edtLng)).setText("-4.25");
        // Both fields now parse, so the dialog closes and the point moves.
        dialog.findViewById(R.id.tvOk).performClick();

        assertFalse(dialog.isShowing());
        GoogleMap map = map();
        assertPoint(3.5, -4.25, map.getMarkers().get(0).getPosition());
        // The camera is centred on the typed point as well as the marker.
        assertPoint(3.5, -4.25, map.getCameraPosition().target);
        assertEquals("3.5", SharePreferenceUtils.getString(app, Constant.LATITUDE, null));
    }

    @Test
    public void addressSearchListsResultsAndMovesCamera() {
        // The shadowed geocoder will answer with one address at (5, 6).
        TestGeocoder.sAddresses = Collections.singletonList(TestGeocoder.address("1 Main St", 5, 6));
        launch(false);
        SearchView searchView = activity.findViewById(R.id.searchView);

        // Submitting the query shows a progress dialog until the lookup's result is posted.
        searchView.setQuery("Main St", true);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Runs the posted result, which closes the progress dialog and opens the results dialog.
        idle();

        assertFalse(progress.isShowing());
        Dialog results = ShadowDialog.getLatestDialog();
        View first = row(results, 0);
        assertEquals("1 Main St", text(first));
        // Tapping a result closes the list and moves the camera to its coordinates.
        first.performClick();
        assertFalse(results.isShowing());
        assertPoint(5, 6, map().getCameraPosition().target);

        // An empty result list shows the title message and hides the list.
        TestGeocoder.sAddresses = new ArrayList<>();
        searchView.setQuery("Nowhere", true);
        idle();
        Dialog none = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, none.findViewById(R.id.tvTitle).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void playWithoutPointShowsToast() {
        launch(false);
        // No point is saved, so play is refused before any service is started.
        click(R.id.fab);

        assertToast(R.string.please_select_location_to_mock);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void playStartsServiceWithSettingsAndSavesHistory() throws Exception {
        // Every setting is written before launch, so the values placed into the service intent can
        // be traced back to these numbers.
        savePoint(7, 8);
        SharePreferenceUtils.putInt(app, Constant.FAKE_MODE, Constant.FAKE_NETWORK);
        SharePreferenceUtils.putInt(app, Constant.RADIUS, 50);
        SharePreferenceUtils.putInt(app, Constant.MOVE_DISTANCE, 5);
        SharePreferenceUtils.putLong(app, Constant.LOOP_TIME, 200);
        SharePreferenceUtils.putBoolean(app, Constant.SHOW_JOY_STICK, false);
        SharePreferenceUtils.putBoolean(app, Constant.AUTO_WALK, true);
        SharePreferenceUtils.putBoolean(app, Constant.CLOSE_WHEN_START, true);
        TestGeocoder.sAddresses = Collections.singletonList(TestGeocoder.address("1 Main St", 7, 8));
        launch(false);

        click(R.id.fab);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FakeGpsService.class.getName(), started.getComponent().getClassName());
        // The settings travel as one Serializable extra of the start intent.
        LocationSettings settings = (LocationSettings) started.getSerializableExtra(Constant.LOCATION_SETTINGS);
        assertEquals(7, settings.mLat, 0);
        assertEquals(8, settings.mLng, 0);
        assertEquals(Constant.FAKE_NETWORK, settings.mFakeMode);
        assertEquals(50, settings.mRadius);
        assertEquals(5, settings.mDistanceMove);
        assertEquals(200, settings.mLoopTime);
        assertFalse(settings.showJoyStick);
        assertTrue(settings.mAutoWalk);
        assertEquals(R.drawable.pause, fabIcon());
        // CLOSE_WHEN_START is on, so the activity finishes once the service is started.
        assertTrue(activity.isFinishing());
        // The history row is named after the geocoded address of the point.
        assertEquals(1, waitForHistory("1 Main St, Town, Land").size());
    }

    @Test
    public void playKeepsAtMost100HistoryRowsNamedUnknownWithoutAddress() throws Exception {
        // Fills the history with exactly 100 rows, times 1 to 100.
        for (int time = 1; time <= 100; time++) {
            saveItem("old " + time, 1, 1, time, 0);
        }
        savePoint(7, 8);
        launch(false);

        // Playing adds a 101st row, so the oldest, "old 1", is dropped.
        click(R.id.fab);

        // No geocoder address is set, so each part of the name is "unknown".
        List<String> history = waitForHistory("unknown, unknown, unknown");
        assertEquals(100, history.size());
        // The list is newest first, so index 99 is the oldest row kept, "old 2".
        assertEquals("old 2", history.get(99));
    }

    @Test
    public void playRunsRealServiceWhoseMarkerFollowsUntilStop() {
        // Overlay drawing is allowed, so the service can add its joystick window.
        ShadowSettings.setCanDrawOverlays(true);
        savePoint(7, 8);
        launch(false);
        click(R.id.fab);

        // The started service comes up and, as Android does, connects the activity's binding.
        Intent started = shadowOf(app).getNextStartedService();
        // Builds the real service from the started intent; startCommand runs what a start would
        // run.
        FakeGpsService service = Robolectric.buildService(FakeGpsService.class, started).create().startCommand(0, 1).get();
        IBinder binder = service.onBind(started);
        // Hands the service's binder to every connection the activity opened, so later messages
        // reach the real service.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(started.getComponent(), binder);
        }
        // The new point is sent to the service, which then moves its fake position from there.
        map().click(new LatLng(9, 10));
        idle();
        // Finds the service's overlay windows and presses the up control in the one that has it.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windowManager.getViews()) {
            if (window.findViewById(R.id.tvUp) != null) {
                window.findViewById(R.id.tvUp).performClick();
            }
        }
        // One second of main-looper time lets the service step its position and report it back to
        // the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        LatLng marker = map().getMarkers().get(0).getPosition();
        // The marker ends 15 m from (9, 10), the move distance shown as the default in the
        // settings dialog, and north of it since latitude grew.
        assertEquals(15, Utility.getDistanceInMeters(9, 10, marker.latitude, marker.longitude), 0.1);
        assertTrue(marker.latitude > 9);

        // With a service running the fab stops it, and the icon returns to play.
        click(R.id.fab);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(R.drawable.play, fabIcon());
    }

    @Test
    public void fakeModeRadiosSaveAndTellService() {
        launch(true);
        // Each radio with the mode it saves and the message it sends.
        int[][] radios = {{R.id.modeNetwork, 2, 5}, {R.id.modeGpsAndNetwork, 0, 6}, {R.id.modeGps, 1, 4}};

        for (int[] radio : radios) {
            click(radio[0]);
            assertTrue(((CompoundButton) activity.findViewById(radio[0])).isChecked());
            assertEquals(radio[1], SharePreferenceUtils.getInt(app, Constant.FAKE_MODE, -1));
            lastSent(radio[2]);
        }
    }

    @Test
    public void joystickToggleAsksForOverlayPermissionBeforeShowing() {
        // Joystick starts checked and overlay permission is not granted.
        launch(true);
        CheckBox checkBox = activity.findViewById(R.id.cbShowJoystick);

        // Turning the joystick off needs no permission and sends message code 3.
        click(R.id.rlShowJoyStick);
        assertFalse(SharePreferenceUtils.getBoolean(app, Constant.SHOW_JOY_STICK, true));
        assertFalse(checkBox.isChecked());
        lastSent(3);

        // Drains the overlay permission intent started at launch, so the next check sees only the
        // new request.
        shadowOf(activity).getNextStartedActivity();
        // Turning it on without overlay permission opens the permission screen for a result and
        // leaves the preference off.
        click(R.id.rlShowJoyStick);
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        assertFalse(SharePreferenceUtils.getBoolean(app, Constant.SHOW_JOY_STICK, true));

        ShadowSettings.setCanDrawOverlays(true);
        // The result arrives with permission now granted, so the joystick turns on and message
        // code 2 is sent.
        shadowOf(activity).receiveResult(permission, Activity.RESULT_OK, null);
        idle();
        assertTrue(SharePreferenceUtils.getBoolean(app, Constant.SHOW_JOY_STICK, false));
        assertTrue(checkBox.isChecked());
        lastSent(2);
    }

    @Test
    public void autoWalkToggleSavesAndTellsService() {
        launch(true);
        CheckBox checkBox = activity.findViewById(R.id.cbAutoWalk);

        // Each toggle flips the stored value; on sends code 8, off sends code 9.
        click(R.id.rlAutoWalk);
        assertTrue(SharePreferenceUtils.getBoolean(app, Constant.AUTO_WALK, false));
        assertTrue(checkBox.isChecked());
        lastSent(8);

        click(R.id.rlAutoWalk);
        assertFalse(SharePreferenceUtils.getBoolean(app, Constant.AUTO_WALK, true));
        lastSent(9);
    }

    @Test
    public void closeWhenStartToggles() {
        // This setting is only stored; no message is checked because no service is bound.
        launch(false);
        CheckBox checkBox = activity.findViewById(R.id.cbCloseWhenStart);

        click(R.id.rlCloseWhenStart);
        assertTrue(SharePreferenceUtils.getBoolean(app, Constant.CLOSE_WHEN_START, false));
        assertTrue(checkBox.isChecked());

        click(R.id.rlCloseWhenStart);
        assertFalse(SharePreferenceUtils.getBoolean(app, Constant.CLOSE_WHEN_START, true));
        assertFalse(checkBox.isChecked());
    }

    @Test
    public void moreSettingsSavesAndTellsService() {
        launch(true);
        click(R.id.tvMoreSettings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText moveDistance = dialog.findViewById(R.id.edtMoveDistance);
        EditText radius = dialog.findViewById(R.id.edtRadius);
        TextView loopTime = dialog.findViewById(R.id.tvLoopTime);
        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
        // The dialog opens with defaults, since no settings were stored: 15 m, 100 m, 500 ms, seek
        // bar at 47.
        assertEquals("15", moveDistance.getText().toString());
        assertEquals("100", radius.getText().toString());
        assertEquals("500 ms", loopTime.getText().toString());
        assertEquals(47, seekBar.getProgress());

        // An empty radius is refused with a toast and the dialog stays open.
        radius.setText("");
        dialog.findViewById(R.id.tvOk).performClick();
        assertToast(R.string.please_input_all_field_required);
        assertTrue(dialog.isShowing());

        // Too large for an int: nothing is saved.
        ShadowToast.reset();
        // 99999999999 is larger than Integer.MAX_VALUE, 2147483647, so it gives the same toast as
        // an empty field.
        radius.setText("99999999999");
        dialog.findViewById(R.id.tvOk).performClick();
        assertToast(R.string.please_input_all_field_required);
        assertTrue(dialog.isShowing());
        // -1 is the fallback, so the move distance preference still does not exist.
        assertEquals(-1, SharePreferenceUtils.getInt(app, Constant.MOVE_DISTANCE, -1));

        // Reset puts the defaults back into the fields.
        dialog.findViewById(R.id.tvReset).performClick();
        assertEquals("100", radius.getText().toString());
        radius.setText("70");
        moveDistance.setText("9");
        // Calls the listener directly as a user drag would; progress 100 shows 1000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
        assertEquals("1000 ms", loopTime.getText().toString());
        dialog.findViewById(R.id.tvOk).performClick();
        idle();

        assertFalse(dialog.isShowing());
        assertEquals(70, SharePreferenceUtils.getInt(app, Constant.RADIUS, 0));
        assertEquals(9, SharePreferenceUtils.getInt(app, Constant.MOVE_DISTANCE, 0));
        assertEquals(1000, SharePreferenceUtils.getLong(app, Constant.LOOP_TIME, 0));
        // Message code 10 carries all three new values together.
        Message msg = lastSent(10);
        assertEquals(70, msg.getData().getInt(Constant.RADIUS));
        assertEquals(9, msg.getData().getInt(Constant.MOVE_DISTANCE));
        assertEquals(1000, msg.getData().getLong(Constant.LOOP_TIME));
    }

    @Test
    public void favoriteButtonSavesPointOrComesBackOnFailure() {
        // The saved point has no favorite nearby, so the button is visible after launch.
        savePoint(7, 8);
        TestGeocoder.sAddresses = Collections.singletonList(TestGeocoder.address("1 Main St", 7, 8));
        launch(false);
        View favorite = activity.findViewById(R.id.favorite);
        assertEquals(View.VISIBLE, favorite.getVisibility());

        // Saving runs through a lookup whose result is posted; click idles so the row is written
        // before the check.
        click(R.id.favorite);

        List<ItemInfo> favorites = DataManager.getInstance().getItemListByType(app, 1);
        assertEquals(1, favorites.size());
        assertEquals("1 Main St, Town, Land", favorites.get(0).mName);
        assertEquals(View.GONE, favorite.getVisibility());

        // The next geocoder lookup fails.
        TestGeocoder.sFail = true;
        // (17, 18) is far from the first favorite, so the button shows for it.
        map().click(new LatLng(17, 18));
        click(R.id.favorite);
        assertToast(R.string.favorite_coordinate_fail);
        // On failure the button comes back and no second favorite is stored.
        assertEquals(View.VISIBLE, favorite.getVisibility());
        assertEquals(1, DataManager.getInstance().getItemListByType(app, 1).size());
    }

    @Test
    public void favoritesListNewestFirstAndTapMovesMarker() {
        // Times 1 and 2 order the list, so "New" comes first.
        saveItem("Old", 1, 1, 1, 1);
        saveItem("New", 2, 3, 2, 1);
        launch(true);

        click(R.id.lnFavorites);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Old", text(row(dialog, 1)));
        View first = row(dialog, 0);
        assertEquals("New", text(first));
        // Tapping a favorite moves the marker and camera, and sends code 7 as a map tap does.
        first.performClick();
        idle();
        assertFalse(dialog.isShowing());
        GoogleMap map = map();
        assertPoint(2, 3, map.getMarkers().get(0).getPosition());
        assertPoint(2, 3, map.getCameraPosition().target);
        assertEquals(3, lastSent(7).getData().getDouble(Constant.LONGITUDE), 0);
    }

    @Test
    public void historyListShowsOnlyHistory() {
        // One history row and one favorite; only the history row is listed.
        saveItem("Visited", 1, 1, 1, 0);
        saveItem("Liked", 2, 2, 2, 1);
        launch(false);

        click(R.id.lnHistory);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Visited", text(row(dialog, 0)));
        assertEquals(1, ((RecyclerView) dialog.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void emptyListShowsToast() {
        launch(false);
        // No favorites exist, so only a toast appears and no dialog opens.
        click(R.id.lnFavorites);

        assertToast(R.string.data_is_empty);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void shareRateAndUpgradeOpenLinks() {
        launch(false);
        // Drains the overlay permission intent from launch.
        shadowOf(activity).getNextStartedActivity();
        // From now on startActivity fails for intents that nothing resolves, so only the three
        // registered here can open.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), new ResolveInfo());
        Intent storeApp = new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.MARKET_URL_PRO_VERSION));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(storeApp, new ResolveInfo());
        Intent webRate = new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.GOOGLE_APP_URL));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(webRate, new ResolveInfo());

        click(R.id.lnShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps a text intent with the app's link in a chooser.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Constant.GOOGLE_APP_URL, share.getStringExtra(Intent.EXTRA_TEXT));

        // No store app for the rating link: the web page opens instead.
        click(R.id.lnRate);
        assertEquals(Uri.parse(Constant.GOOGLE_APP_URL), shadowOf(activity).getNextStartedActivity().getData());

        // The upgrade link resolves, so it opens directly.
        click(R.id.lnUpToPro);
        assertEquals(Uri.parse(Constant.MARKET_URL_PRO_VERSION), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void everyThirdActionShowsInterstitialThenRunsIt() {
        savePoint(7, 8);
        // Sets the counter to its limit, so the next action first shows an interstitial.
        SharePreferenceUtils.putInt(app, Constant.AD_INTERSTIAL_COUNT, Constant.AD_INTERSTIAL_COUNT_LIMIT);
        launch(false);

        // No idle here: the action waits behind the interstitial, and the counter is back at 0.
        activity.findViewById(R.id.fab).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, SharePreferenceUtils.getInt(app, Constant.AD_INTERSTIAL_COUNT, -1));

        // Idling lets the delayed action run, so the service then starts.
        idle();
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void guideOpensDeveloperSettingsOrExplainsWhenMissing() {
        // Mock locations are not allowed, so launch shows the guide.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch(false);
        // Drains the overlay permission intent from launch.
        shadowOf(activity).getNextStartedActivity();
        Dialog guide = ShadowDialog.getLatestDialog();

        // The guide opens the developer settings screen and closes itself.
        guide.findViewById(R.id.lnOpenSettings).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(guide.isShowing());

        // The play button shows the guide again while mock locations aren't allowed.
        click(R.id.fab);
        assertNull(shadowOf(app).getNextStartedService());
        guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        // Nothing resolves the developer settings intent now, so the guide explains how to turn
        // developer mode on instead.
        shadowOf(app).checkActivities(true);
        guide.findViewById(R.id.lnOpenSettings).performClick();
        assertToast(R.string.text_guide_enable_developer_mode);
    }

    @Test
    public void backClosesDrawerFirst() {
        launch(false);
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        // Opened without animation, so the drawer is fully open right away.
        drawer.openDrawer(GravityCompat.START, false);

        // Back closes the drawer rather than finishing the activity.
        activity.onBackPressed();
        // The drawer slides shut as the screen is drawn.
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the screen size so each draw pass moves the drawer's closing
        // animation on.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Stops as soon as it is closed, or after 60 frames of 20 ms, 1.2 s in all.
        for (int frame = 0; frame < 60 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            screen.draw(canvas);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // With the drawer shut, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
