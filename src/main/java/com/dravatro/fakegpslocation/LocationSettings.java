/*
 * Carries one start's settings from MainActivity to FakeGpsService as a Serializable intent extra;
 * onStartCommand copies every field.
 */
package com.dravatro.fakegpslocation;

import java.io.Serializable;

/**
 * What MainActivity hands to FakeGpsService as the intent extra Constant.LOCATION_SETTINGS.
 */
public class LocationSettings implements Serializable {
    public boolean mAutoWalk;
    public double mLat;
    public double mLng;
    public boolean showJoyStick;
    public int mFakeMode;
    /**
     * mParamX and mParamY are the joystick window's pixel offset from the top-left corner.
     */
    public int mParamX;
    public int mParamY;
    public int mRadius;
    public int mDistanceMove;
    /**
     * Milliseconds between location pushes.
     */
    public long mLoopTime;
}
