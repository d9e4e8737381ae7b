/*
 * Runs as a foreground service that registers Android test location providers and, on a repeating
 * main-looper loop, pushes one point to them and broadcasts it back to the app. onStartCommand
 * copies a LocationSettings into fields, picks the providers, may show the joystick overlay and
 * posts the loop. handleMessage and the overlay listeners later change the same fields, and the
 * next loop run reads them. The loop, the messages and the listeners all run on the main thread,
 * so the fields need no locking. release undoes everything the start set up, and it runs both on
 * the stop message and in onDestroy.
 */
package com.dravatro.fakegpslocation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Random;

/**
 * Feeds the chosen point to the test location providers every loop time. MainActivity starts it
 * with a LocationSettings and steers it through the Messenger that onBind returns.
 */
public class FakeGpsService extends Service implements Handler.Callback {

    /**
     * startForeground rejects an id of 0, so this must stay non-zero.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The same id creates the channel on Android O and later and is given to the builder; the two
     * must match or the notification has no channel there.
     */
    private static final String CHANNEL_ID = "fake_gps";

    /**
     * Metres in one degree of latitude, and in one degree of longitude at the equator.
     */
    private static final double METRES_PER_DEGREE = 111320;

    /**
     * Carries both the loop and the messages from MainActivity.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), this);

    /**
     * Wraps mHandler, so a message a bound client sends arrives in handleMessage on the main
     * thread.
     */
    private final Messenger mMessenger = new Messenger(mHandler);

    /**
     * Picks the starting heading and the random turn when a walk step would leave the circle.
     */
    private final Random mRandom = new Random();

    private LocationManager mLocationManager;

    private WindowManager mWindowManager;

    /**
     * Null whenever no overlay is on screen; showJoystick and hideJoystick use that null as the
     * shown flag.
     */
    private View mJoystick;

    /**
     * Always holds exactly the providers currently added as test providers. It starts empty, so
     * the removeProviders call inside the first setFakeMode has nothing to remove.
     */
    private String[] mProviders = new String[0];

    /**
     * The point pushed to the providers, and the chosen point that auto walk circles around.
     */
    private double mLat, mLng, mCenterLat, mCenterLng;

    /**
     * Degrees clockwise from north, used only by auto walk. It is random at each start and is
     * replaced only when a step would leave the circle, so the walk goes straight until it meets
     * the edge.
     */
    private double mHeading;

    private boolean mAutoWalk;

    /**
     * mParamX and mParamY are the overlay's pixel offset from the top-left corner; mRadius and
     * mDistanceMove are in metres.
     */
    private int mParamX, mParamY, mRadius, mDistanceMove;

    /**
     * Milliseconds between pushes. It is read on every repost, so a new value from message 10
     * applies after the run already queued.
     */
    private long mLoopTime;

    /**
     * Walks before pushing, so the pushed point is the one just stepped to; each run queues the
     * next, which keeps a single chain alive until removeCallbacks stops it.
     */
    private final Runnable mLoop = new Runnable() {
        @Override
        public void run() {
            if (mAutoWalk) {
                walk();
            }
            pushLocation();
            mHandler.postDelayed(this, mLoopTime);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // pushLocation and setFakeMode use this without a null check; the system always runs
        // onCreate before onStartCommand.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_REDELIVER_INTENT below means a restart hands back this same intent, so the
        // settings are still here after the process is killed.
        LocationSettings settings = (LocationSettings) intent.getSerializableExtra(Constant.LOCATION_SETTINGS);
        // Current point and centre start equal, so the walk begins at the centre of its circle.
        mLat = mCenterLat = settings.mLat;
        mLng = mCenterLng = settings.mLng;
        mAutoWalk = settings.mAutoWalk;
        mParamX = settings.mParamX;
        mParamY = settings.mParamY;
        mRadius = settings.mRadius;
        mDistanceMove = settings.mDistanceMove;
        mLoopTime = settings.mLoopTime;
        // A heading from 0 up to, but not including, 360 degrees.
        mHeading = mRandom.nextDouble() * 360;

        // Foreground status with an ongoing notification keeps the system from stopping the
        // service while it mocks in the background.
        startForeground(NOTIFICATION_ID, buildNotification());
        // Any providers from an earlier start command are removed inside setFakeMode before the
        // new set is added.
        setFakeMode(settings.mFakeMode);
        // showJoystick does nothing when the overlay is already up, so a repeated start command
        // never adds a second one.
        if (settings.showJoyStick) {
            showJoystick();
        }
        // Removing first stops a repeated start command from running two loop chains at once; the
        // first run is then posted with no delay.
        mHandler.removeCallbacks(mLoop);
        mHandler.post(mLoop);
        // Restarted by the system with the same settings, so mocking goes on after the app closes.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, so all clients share one handler and one set of fields.
        return mMessenger.getBinder();
    }

    /**
     * The messages MainActivity sends; Message.what is the command.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // getData creates an empty Bundle when the sender set none; only commands 7 and 10 read
        // it.
        Bundle data = msg.getData();
        switch (msg.what) {
            // Release runs here before stopSelf, so the loop, providers and overlay are gone at
            // once. onDestroy calls release again, and that finds nothing left to undo.
            case 1:
                release();
                stopSelf();
                break;
            case 2:
                showJoystick();
                break;
            case 3:
                hideJoystick();
                break;
            case 4:
                setFakeMode(Constant.FAKE_GPS);
                break;
            case 5:
                setFakeMode(Constant.FAKE_NETWORK);
                break;
            case 6:
                setFakeMode(Constant.FAKE_GPS_AND_NETWORK);
                break;
            case 7:
                // The new point also becomes the centre, so auto walk then circles it. It is only
                // pushed on the next loop run, not here.
                mLat = mCenterLat = data.getDouble(Constant.LATITUDE);
                mLng = mCenterLng = data.getDouble(Constant.LONGITUDE);
                break;
            case 8:
                // Turning walking on or off leaves the point where it is; the next run either
                // steps from it or pushes it unchanged.
                mAutoWalk = true;
                break;
            case 9:
                mAutoWalk = false;
                break;
            case 10:
                // Bundle getters return 0 for missing keys, so a partial bundle zeroes the unset
                // values.
                mRadius = data.getInt(Constant.RADIUS);
                mDistanceMove = data.getInt(Constant.MOVE_DISTANCE);
                mLoopTime = data.getLong(Constant.LOOP_TIME);
                break;
            default:
                // Returning false lets the Handler pass the message to its own handleMessage,
                // which does nothing here.
                return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // This covers stops by the system or by stopService, not only message 1.
        release();
        super.onDestroy();
    }

    /**
     * stopForeground(true) also removes the notification. Each step is safe to repeat, so a second
     * release call changes nothing.
     */
    private void release() {
        mHandler.removeCallbacks(mLoop);
        removeProviders();
        hideJoystick();
        stopForeground(true);
    }

    private Notification buildNotification() {
        // Channels exist only from Android O. Creating a channel whose id already exists makes no
        // second channel, so every start may call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.fake_location_running))
                .build();
    }

    /**
     * Replaces the test providers with those of the mode: Constant.FAKE_GPS, FAKE_NETWORK or
     * FAKE_GPS_AND_NETWORK.
     */
    private void setFakeMode(int mode) {
        // The current set is removed first, so switching from GPS to network leaves only network
        // mocked.
        removeProviders();
        if (mode == Constant.FAKE_GPS) {
            mProviders = new String[]{LocationManager.GPS_PROVIDER};
        } else if (mode == Constant.FAKE_NETWORK) {
            mProviders = new String[]{LocationManager.NETWORK_PROVIDER};
        } else {
            mProviders = new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        }
        // The flags say no network, satellite, cell or cost is needed and that altitude, speed and
        // bearing are supported. addTestProvider throws SecurityException unless this app is the
        // device's selected mock location app.
        for (String provider : mProviders) {
            mLocationManager.addTestProvider(provider, false, false, false, false, true, true, true,
                    Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            mLocationManager.setTestProviderEnabled(provider, true);
        }
    }

    private void removeProviders() {
        for (String provider : mProviders) {
            // Afterwards the array is emptied, so a second call removes nothing and pushLocation
            // pushes to no provider.
            mLocationManager.removeTestProvider(provider);
        }
        mProviders = new String[0];
    }

    /**
     * Gives the point to each provider and tells the app, whose receivers move the marker and
     * save the point.
     */
    private void pushLocation() {
        // Each provider gets its own Location because the provider name is part of it.
        for (String provider : mProviders) {
            Location location = new Location(provider);
            location.setLatitude(mLat);
            location.setLongitude(mLng);
            // setTestProviderLocation rejects a location without accuracy, time and elapsed
            // realtime, so all three are always set.
            location.setAccuracy(1);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            mLocationManager.setTestProviderLocation(provider, location);
        }
        // setPackage limits the broadcast to this app's own receivers.
        sendBroadcast(new Intent(Constant.BR_FAKE_GPS_SERVICE_LOCATION).setPackage(getPackageName())
                .putExtra(Constant.LATITUDE, mLat)
                .putExtra(Constant.LONGITUDE, mLng));
    }

    /**
     * One step along the heading. A step that would leave the circle turns back towards the
     * chosen point, give or take 45 degrees; where even that leaves it, the walk restarts there.
     */
    private void walk() {
        // Example: 15 m steps, radius 100. A next point 104 m from the centre fails the check.
        // Suppose the bearing to the centre is 200 and nextDouble gives 0.75; the new heading is
        // 200 + 0.25 × 90 = 222.5. That new heading is kept for the following steps.
        double[] next = move(mHeading);
        if (Utility.getDistanceInMeters(mCenterLat, mCenterLng, next[0], next[1]) > mRadius) {
            float[] results = new float[2];
            // With an array of two, distanceBetween puts the distance in results[0] and the
            // initial bearing to the centre, in degrees, in results[1].
            Location.distanceBetween(mLat, mLng, mCenterLat, mCenterLng, results);
            mHeading = results[1] + (mRandom.nextDouble() - 0.5) * 90;
            next = move(mHeading);
            if (Utility.getDistanceInMeters(mCenterLat, mCenterLng, next[0], next[1]) > mRadius) {
                // Even the turned step would leave the circle, so the point jumps straight to the
                // centre.
                next = new double[]{mCenterLat, mCenterLng};
            }
        }
        mLat = next[0];
        mLng = next[1];
    }

    /**
     * The point mDistanceMove metres from the current one along heading, in degrees from north.
     */
    private double[] move(double heading) {
        // Example at latitude 10 with 15 m steps. Heading 0 adds 15 / 111320 ≈ 0.0001347 to
        // latitude. Heading 90 adds 15 / (111320 × cos 10°) ≈ 15 / 109628 ≈ 0.0001368 to
        // longitude, because degrees of longitude shrink away from the equator.
        double radians = Math.toRadians(heading);
        double lat = mLat + mDistanceMove * Math.cos(radians) / METRES_PER_DEGREE;
        double lng = mLng + mDistanceMove * Math.sin(radians) / (METRES_PER_DEGREE * Math.cos(Math.toRadians(mLat)));
        return new double[]{lat, lng};
    }

    private void showJoystick() {
        // From Android M the overlay needs the draw-over-apps permission. Without it, the method
        // returns without a sign to the caller and the loop runs with no joystick.
        if (mJoystick != null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))) {
            return;
        }
        // Inflated with no root, so the window size and place come only from the WindowManager
        // params below.
        mJoystick = LayoutInflater.from(this).inflate(R.layout.joystick_layout, null);

        View.OnClickListener arrowListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Headings use the same degrees-from-north as move; the default case serves
                // tvLeft, the only other view given this listener.
                double heading;
                switch (v.getId()) {
                    case R.id.tvUp:
                        heading = 0;
                        break;
                    case R.id.tvRight:
                        heading = 90;
                        break;
                    case R.id.tvDown:
                        heading = 180;
                        break;
                    default:
                        heading = 270;
                        break;
                }
                // A tap moves the current point by one mDistanceMove step but not the centre, so a
                // running walk keeps its circle; the next loop run pushes the new point.
                double[] next = move(heading);
                mLat = next[0];
                mLng = next[1];
            }
        };
        mJoystick.findViewById(R.id.tvUp).setOnClickListener(arrowListener);
        mJoystick.findViewById(R.id.tvRight).setOnClickListener(arrowListener);
        mJoystick.findViewById(R.id.tvDown).setOnClickListener(arrowListener);
        mJoystick.findViewById(R.id.tvLeft).setOnClickListener(arrowListener);

        // Android O and later accept only TYPE_APPLICATION_OVERLAY for app overlays; TYPE_PHONE is
        // used below that.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Top-start gravity makes x and y pixel offsets from the top-left corner, matching the
        // saved mParamX and mParamY.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = mParamX;
        params.y = mParamY;

        // Dragging the middle control moves the window. Where it is let go is kept for the next
        // start through FakeGpsReceiver.
        mJoystick.findViewById(R.id.tvMove).setOnTouchListener(new View.OnTouchListener() {
            // Window position and finger position at ACTION_DOWN; each move is measured from
            // these, not from the last move.
            private int mStartX, mStartY;
            private float mTouchX, mTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mStartX = params.x;
                        mStartY = params.y;
                        mTouchX = event.getRawX();
                        mTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Example: window at 30, 40, finger down at 100, 100, then moved to 130,
                        // 150. The window goes to 30 + 30 = 60 and 40 + 50 = 90.
                        params.x = mStartX + (int) (event.getRawX() - mTouchX);
                        params.y = mStartY + (int) (event.getRawY() - mTouchY);
                        mWindowManager.updateViewLayout(mJoystick, params);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The position is saved and broadcast only when the finger lifts, so one
                        // drag sends one broadcast.
                        mParamX = params.x;
                        mParamY = params.y;
                        sendBroadcast(new Intent(Constant.BR_FAKE_GPS_SERVICE_PARAM_JOYSTICK).setPackage(getPackageName())
                                .putExtra(Constant.PARAM_X, mParamX)
                                .putExtra(Constant.PARAM_Y, mParamY));
                        return true;
                }
                // Other actions, such as cancel, are not consumed.
                return false;
            }
        });

        mWindowManager.addView(mJoystick, params);
    }

    private void hideJoystick() {
        if (mJoystick != null) {
            // Clearing the field lets showJoystick add the overlay again and makes a second hide
            // do nothing.
            mWindowManager.removeView(mJoystick);
            mJoystick = null;
        }
    }
}
