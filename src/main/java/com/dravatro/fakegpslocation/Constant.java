/*
 * Holds the keys and defaults that the app's classes share: broadcast action names, preference
 * keys, fake-mode codes and numeric bounds.
 */
package com.dravatro.fakegpslocation;

interface Constant {

    String BR_FAKE_GPS_SERVICE_LOCATION = "com.dravatro.fakegpslocation.broadcast.fakegpsservice.location";

    String BR_FAKE_GPS_SERVICE_PARAM_JOYSTICK = "com.dravatro.fakegpslocation.broadcast.fakegpsservice.param.joystick";

    String GOOGLE_APP_URL = "https://play.google.com/store/apps/details?id=com.dravatro.fakegpslocation";

    String MARKET_URL = "market://details?id=com.dravatro.fakegpslocation";

    String GOOGLE_APP_URL_PRO_VERSION = "https://play.google.com/store/apps/details?id=com.dravatro.fakegpspro";

    String MARKET_URL_PRO_VERSION = "market://details?id=com.dravatro.fakegpspro";

    String LOCATION_SETTINGS = "location_settings";

    /**
     * The preference stored under this key holds one of the three int codes below: 0, 1 or 2.
     */
    String FAKE_MODE = "fake_option";

    int FAKE_GPS_AND_NETWORK = 0;

    int FAKE_GPS = 1;

    int FAKE_NETWORK = 2;

    String LATITUDE = "latitude";

    String LONGITUDE = "longitude";

    String CLOSE_WHEN_START = "close_when_start";

    String MOVE_DISTANCE = "move_distance";

    int MOVE_DISTANCE_DEFAULT = 15;

    String RADIUS = "radius";

    int RADIUS_DEFAULT = 100;

    String AUTO_WALK = "auto_walk";

    /**
     * The saved preference key is "show_overlay", not the constant's name, so changing this string
     * would orphan values already stored.
     */
    String SHOW_JOY_STICK = "show_overlay";

    boolean SHOW_DEFAULT = true;

    String PARAM_X = "param_x";

    String PARAM_Y = "param_y";

    String LOOP_TIME = "loop_time";

    /**
     * These are the bounds and default for the value stored under LOOP_TIME: the default 500 lies
     * between the minimum 50 and the maximum 1000.
     */
    long LOOP_TIME_MIN = 50;

    long LOOP_TIME_DEFAULT = 500;

    long LOOP_TIME_MAX = 1000;

    String AD_INTERSTIAL_COUNT = "ad_count";

    /**
     * This is the limit paired with the counter stored under "ad_count".
     */
    int AD_INTERSTIAL_COUNT_LIMIT = 2;
}
