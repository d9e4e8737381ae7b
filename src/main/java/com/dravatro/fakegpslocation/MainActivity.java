/*
 * Hosts the main screen of a location-mocking app: a map on which the user picks a point, a drawer
 * of settings, and saved favorites and history. The screen drives FakeGpsService through an Intent
 * carrying a LocationSettings extra. Once bound, it sends the service numbered Messages for stop,
 * overlay, mode, position, auto-walk and tuning changes. Settings persist through
 * SharePreferenceUtils, and favorites and history through DataManager, with Geocoder supplying
 * names off the main thread. The service reports positions back by broadcast, which only redraws
 * the marker. Three drawer actions can be routed through an interstitial ad first, and run when it
 * closes.
 */
package com.dravatro.fakegpslocation;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dravatro.fakegpslocation.data.DataManager;
import com.dravatro.fakegpslocation.data.ItemInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {

    /**
     * Request code for the draw-over-apps settings screen that is opened from the joystick toggle;
     * onActivityResult reacts only to this code.
     */
    public static int OVERLAY_PERMISSION_REQ_CODE = 1234;

    /**
     * Radius in meters, compared with Utility.getDistanceInMeters: a marker within this distance
     * of any favorite hides the add-favorite button, for example a favorite 150 m away.
     */
    private double MIN_DISTANCE = 200;

    private SupportMapFragment mMapFragment;

    /**
     * Act as one radio group by hand: each mode click checks its own button and clears the other
     * two.
     */
    private RadioButton modeGps, modeNetwork, modeGpsAndNetwork;
    private FloatingActionButton fab, favorite;
    private TextView tvMoreSettings;
    private CheckBox cbShowJoystick, cbCloseWhenStart, cbAutoWalk;
    private RelativeLayout rlShowJoyStick, rlAutoWalk, rlCloseWhenStart;
    private GoogleMap mGoogleMap;
    private Marker mMarker;
    private DrawerLayout drawerLayout;
    private LinearLayout lnShare, lnFavorites, lnHistory, lnRate, lnUpToPro;
    private ImageView imgEdit;


    /**
     * Built once in onCreate and reused for start, bind and stop, so the LocationSettings extra
     * put in handleFabClick replaces the earlier one on the same Intent.
     */
    private Intent mIntentService;
    /**
     * Non-null only while a connection to the service exists; every message send checks it, and
     * the fab uses it to choose between starting and stopping.
     */
    private Messenger mService;

    /**
     * Kept as fields so a second tap can see an already showing dialog and skip building another
     * one.
     */
    private Dialog mDialog, progressDialog, mDialogList, mDialogInput, mDialogMoreSetting;

    /**
     * Filled by getDataList on a background thread, so they stay null until that finishes; all
     * readers check for null first.
     */
    private ArrayList<ItemInfo> mFavoriteList, mHistoryList;
    /**
     * True from a favorite tap until its background save ends, and keeps the add-favorite button
     * hidden meanwhile so the same point can't be saved twice.
     */
    private boolean isFavoriteAdding = false;


    // ads banner
    private AdView mAdView;

    // add interstitial
    private InterstitialAd mInterstitialAd;
    /**
     * Tell onAdClosed which click an interstitial interrupted, so that click's action runs once
     * the ad is dismissed.
     */
    private final int TYPE_FAB = 0, TYPE_FAVORITE = 1, TYPE_HISTORY = 2;
    private int mTypeInterstitialShow;

    /**
     * Working loop time for the more-settings dialog; the seek bar and Reset change it, and only
     * OK writes it to preferences.
     */
    private long mLoopTime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up ads, views, listeners and saved settings, then asks for the map and loads the
        // lists in the background. The mock-location and overlay checks only prompt the user and
        // block nothing.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_main_layout);

        // init ad banner
        MobileAds.initialize(this, getString(R.string.app_admod_id));
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // add interstitial
        mInterstitialAd = new InterstitialAd(this);
        // The ad loaded here is reloaded after each close by requestNewInterstitial, so isLoaded()
        // can be true again for the next gated click.
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.ad_interstial));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loads the next ad before running the deferred action, so a later click can show
                // it.
                requestNewInterstitial();

                // Runs the action whose click showed the ad, so the user still gets what they
                // tapped. Here the ad counter was already reset to 0 by the click handler.
                switch (mTypeInterstitialShow) {

                    case TYPE_FAB:
                        handleFabClick();
                        break;

                    case TYPE_FAVORITE:
                        handleFavoriteClick();
                        break;

                    case TYPE_HISTORY:
                        handleHistoryClick();
                        break;
                }
            }
        });
        // end init interstitial
        requestNewInterstitial();

        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);


        drawerLayout = findViewById(R.id.drawerLayout);
        Toolbar toolbar = findViewById(R.id.toolbar);

        // Starts with no favorite save in flight, so a restored marker can show the add-favorite
        // button.
        isFavoriteAdding = false;

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                drawerLayout, toolbar, R.string.empty, R.string.empty);
        drawerLayout.addDrawerListener(toggle);

        // Allows views inside the drawer, such as the search box, to take focus after their
        // children.
        drawerLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        toggle.syncState();


        rlShowJoyStick = findViewById(R.id.rlShowJoyStick);
        rlAutoWalk = findViewById(R.id.rlAutoWalk);
        rlCloseWhenStart = findViewById(R.id.rlCloseWhenStart);

        cbShowJoystick = findViewById(R.id.cbShowJoystick);
        cbCloseWhenStart = findViewById(R.id.cbCloseWhenStart);
        cbAutoWalk = findViewById(R.id.cbAutoWalk);

        fab = findViewById(R.id.fab);
        modeGps = findViewById(R.id.modeGps);
        modeNetwork = findViewById(R.id.modeNetwork);
        modeGpsAndNetwork = findViewById(R.id.modeGpsAndNetwork);

        tvMoreSettings = findViewById(R.id.tvMoreSettings);

        lnShare = findViewById(R.id.lnShare);
        lnFavorites = findViewById(R.id.lnFavorites);
        lnHistory = findViewById(R.id.lnHistory);
        lnRate = findViewById(R.id.lnRate);
        lnUpToPro = findViewById(R.id.lnUpToPro);
        favorite = findViewById(R.id.favorite);
        imgEdit = findViewById(R.id.imgEdit);

        tvMoreSettings.setOnClickListener(this);
        imgEdit.setOnClickListener(this);
        favorite.setOnClickListener(this);
        lnShare.setOnClickListener(this);
        lnFavorites.setOnClickListener(this);
        lnHistory.setOnClickListener(this);
        lnRate.setOnClickListener(this);
        lnUpToPro.setOnClickListener(this);

        modeGps.setOnClickListener(this);
        modeNetwork.setOnClickListener(this);
        modeGpsAndNetwork.setOnClickListener(this);

        fab.setOnClickListener(this);
        rlAutoWalk.setOnClickListener(this);
        rlShowJoyStick.setOnClickListener(this);
        rlCloseWhenStart.setOnClickListener(this);

        // Restores the drawer checkboxes from preferences, so they match what handleFabClick will
        // later send to the service.
        boolean show = SharePreferenceUtils.getBoolean(this, Constant.SHOW_JOY_STICK, Constant.SHOW_DEFAULT);
        cbShowJoystick.setChecked(show);

        boolean close = SharePreferenceUtils.getBoolean(this, Constant.CLOSE_WHEN_START, false);
        cbCloseWhenStart.setChecked(close);

        // set fake option
        modeGps.setChecked(false);
        modeNetwork.setChecked(false);
        modeGpsAndNetwork.setChecked(false);

        // Any stored mode other than FAKE_GPS or FAKE_NETWORK, including an unexpected value,
        // shows as GPS and network.
        int option = SharePreferenceUtils.getInt(this, Constant.FAKE_MODE, Constant.FAKE_GPS);
        switch (option) {
            case Constant.FAKE_GPS:
                modeGps.setChecked(true);
                break;

            case Constant.FAKE_NETWORK:
                modeNetwork.setChecked(true);
                break;

            default:
                modeGpsAndNetwork.setChecked(true);
                break;
        }

        boolean isAutoWalk = SharePreferenceUtils.getBoolean(this, Constant.AUTO_WALK, false);
        cbAutoWalk.setChecked(isAutoWalk);

        mIntentService = new Intent(this, FakeGpsService.class);

        final SearchView searchView = findViewById(R.id.searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {

                // Empty submissions are ignored. Returning false below lets the SearchView run its
                // own submit handling as well.
                if (!TextUtils.isEmpty(query)) {
                    // get latitude longitude of address
                    new AsyncTask<Void, Void, List<Address>>() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();

                            // Non-cancelable, so the user can't interact until onPostExecute
                            // dismisses it.
                            progressDialog = new Dialog(MainActivity.this);
                            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            progressDialog.setCancelable(false);
                            progressDialog.setContentView(R.layout.progress_dialog);
                            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            progressDialog.show();
                        }

                        @Override
                        protected List<Address> doInBackground(Void... params) {

                            List<Address> addresses = null;

                            try {
                                Geocoder geocoder = new Geocoder(MainActivity.this);
                                // Asks for up to 100 matches. An IOException, such as no geocoding
                                // backend or no network, leaves the list null, and the dialog then
                                // shows its empty state.
                                addresses = geocoder.getFromLocationName(query, 100);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            return addresses;
                        }

                        @Override
                        protected void onPostExecute(List<Address> addresses) {
                            super.onPostExecute(addresses);

                            // Checked because the dialog may already be gone if the activity went
                            // away during the lookup.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // show search list
                            try {

                                // Wrapped in a try because showing a dialog can throw if the
                                // activity is finishing by the time the lookup returns.
                                showDialogResultSearchList(addresses);
                            } catch (Exception e) {
                                AppLog.e("Exception " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }.execute();
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        // The guide dialog appears when mock locations aren't allowed. The exception is a rooted
        // device below Android M, where root alone is accepted.
        if (!isMockSettingsEnabled() && (!Utility.hasRootPermission(this) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            showDialogSetting();
        }

        // The map arrives later in onMapReady. Until then mGoogleMap is null, and every marker and
        // camera call is skipped.
        mMapFragment.getMapAsync(this);

        // get favorite and history lists
        getDataList();


        // overlay
        // check if we already  have permission to draw over other apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {

                // Opened with startActivity, not for a result, so granting here doesn't pass
                // through onActivityResult or change the joystick setting.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
    }

    /**
     * Loads favorites (type 1) and history (type 0) in the background and stores them in the
     * fields. When a marker already exists, it then sets the add-favorite button the same way
     * mockToLocation does.
     */
    private void getDataList() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                DataManager dataManager = DataManager.getInstance();
                mFavoriteList = dataManager.getItemListByType(MainActivity.this, 1);
                mHistoryList = dataManager.getItemListByType(MainActivity.this, 0);


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (mMarker != null) {
                    try {
                        // Hidden first. It becomes visible only if the loop finds no favorite
                        // within MIN_DISTANCE, and it stays hidden if the list is null or a save
                        // is running.
                        favorite.setVisibility(View.GONE);

                        // check if mMarker is in mFavorite location
                        if (mFavoriteList != null && !isFavoriteAdding) {
                            for (ItemInfo info : mFavoriteList) {
                                double distance = Utility.getDistanceInMeters(info.mLat, info.mLng, mMarker.getPosition().latitude, mMarker.getPosition().longitude);
                                AppLog.d("distance " + distance);
                                // Returns as soon as one favorite is close enough. For example,
                                // with favorites at 500 m and 120 m, the second one ends the loop
                                // and the button stays hidden.
                                if (distance <= MIN_DISTANCE) {
                                    return;
                                }
                            }

                            favorite.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }.execute();


    }

    /**
     * Shows a saved list, either favorites or history, in a fresh dialog, dismissing any previous
     * list dialog first so only one is open.
     */
    private void showDialogItemList(ArrayList<ItemInfo> data) {

        if (mDialogList != null && mDialogList.isShowing()) {
            mDialogList.dismiss();
        }

        mDialogList = new Dialog(this, R.style.ThemeCustomDialog);
        mDialogList.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogList.setContentView(R.layout.item_info_list_layout);

        // set list view
        RecyclerView rv = mDialogList.findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(this));

        // ItemListAdapter is given the dialog as well as the list, as its constructor requires.
        ItemListAdapter adapter = new ItemListAdapter(this, mDialogList, data,
                new ItemListAdapter.OnClickItemListener() {
                    @Override
                    public void onClick(ItemInfo info) {
                        // Picking an item moves the marker and informs the running service through
                        // changeMarker. Unlike mockToLocation, this path doesn't store the point
                        // in preferences or re-check the add-favorite button.
                        mDialogList.dismiss();

                        if (mGoogleMap != null) {

                            LatLng latLng = new LatLng(info.mLat, info.mLng);
                            changeMarker(latLng);
                            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
                        }
                    }
                });

        rv.setAdapter(adapter);

        mDialogList.show();
    }

    /**
     * Lists the geocoder's matches. A null or empty result shows the title view instead of the
     * list.
     */
    private void showDialogResultSearchList(List<Address> addresses) {
        final Dialog dialog = new Dialog(this, R.style.ThemeCustomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.search_result_layout);

        RecyclerView recyclerView = dialog.findViewById(R.id.recyclerView);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);

        if (addresses != null && addresses.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.GONE);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            ResultSearchAdapter ad = new ResultSearchAdapter(this,
                    addresses, new ResultSearchAdapter.OnClickItemListener() {
                @Override
                public void onClick(Address addr) {
                    // Choosing a result only moves the camera, at zoom 14; no marker is placed and
                    // nothing is sent to the service until the user taps the map.
                    dialog.dismiss();

                    if (mGoogleMap != null) {
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(addr.getLatitude(), addr.getLongitude()), 14));
                    }
                }
            });
            recyclerView.setAdapter(ad);
        } else {
            recyclerView.setVisibility(View.GONE);
            tvTitle.setVisibility(View.VISIBLE);
        }

        dialog.show();

    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer; only a second press reaches the default handling.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Both handlers run either straight from a drawer click or from onAdClosed after an
     * interstitial.
     */
    private void handleHistoryClick() {
        showDialogItemList(mHistoryList);
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    private void handleFavoriteClick() {
        showDialogItemList(mFavoriteList);
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Starts mocking at the current marker. It re-checks the mock-location permission, gathers
     * every setting into a LocationSettings, starts and binds the service, and records the point
     * in history on a worker thread.
     */
    private void handleFabClick() {
        AppLog.d("handleFabClick " + mService);
        // Same condition as in onCreate. Permission can be revoked while the app runs, so it is
        // checked again before each start.
        if (!isMockSettingsEnabled() && (!Utility.hasRootPermission(this) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            showDialogSetting();
            AppLog.d("not enabled mock setting");
        } else {


            if (mMarker == null) {
                Toast.makeText(this, getString(R.string.please_select_location_to_mock), Toast.LENGTH_LONG).show();
            } else {
                // Preferences are read again here, not taken from the checkboxes, so the service
                // gets exactly what was last saved.
                final LocationSettings locationSettings = new LocationSettings();
                locationSettings.mAutoWalk = SharePreferenceUtils.getBoolean(this, Constant.AUTO_WALK, false);
                locationSettings.mLat = mMarker.getPosition().latitude;
                locationSettings.mLng = mMarker.getPosition().longitude;
                locationSettings.showJoyStick = SharePreferenceUtils.getBoolean(this, Constant.SHOW_JOY_STICK, Constant.SHOW_DEFAULT);

                locationSettings.mFakeMode = SharePreferenceUtils.getInt(MainActivity.this, Constant.FAKE_MODE, Constant.FAKE_GPS);
                locationSettings.mParamX = SharePreferenceUtils.getInt(MainActivity.this, Constant.PARAM_X, 0);
                locationSettings.mParamY = SharePreferenceUtils.getInt(MainActivity.this, Constant.PARAM_Y, 0);
                locationSettings.mRadius = SharePreferenceUtils.getInt(MainActivity.this, Constant.RADIUS, Constant.RADIUS_DEFAULT);
                locationSettings.mDistanceMove = SharePreferenceUtils.getInt(MainActivity.this, Constant.MOVE_DISTANCE, Constant.MOVE_DISTANCE_DEFAULT);
                locationSettings.mLoopTime = SharePreferenceUtils.getLong(MainActivity.this, Constant.LOOP_TIME, Constant.LOOP_TIME_DEFAULT);

                mIntentService.putExtra(Constant.LOCATION_SETTINGS, locationSettings);
                // startService keeps the service running by itself. The bind with flag 0 only
                // connects to it and doesn't create it, so onServiceConnected then sets mService.
                startService(mIntentService);
                bindService(mIntentService, mServiceConnection, 0);
                // Switched to pause right away, before the connection callback, which sets the
                // same icon again.
                fab.setImageResource(R.drawable.pause);

                new Thread(new Runnable() {
                    public void run() {

                        // Reverse geocoding can block on the network, so it runs on this thread
                        // and not on the UI thread.
                        Geocoder geocoder = new Geocoder(MainActivity.this, Locale.getDefault());

                        List<Address> addresses = null;

                        try {

                            addresses = geocoder.getFromLocation(locationSettings.mLat, locationSettings.mLng, 1);

                            // The "unknown" values are used only when no address comes back. A
                            // returned address may still have a null locality or country, and
                            // those parts are then skipped below.
                            String addressLine = "unknown", locality = "unknown", countryName = "unknown";

                            if (addresses != null && addresses.size() > 0) {

                                addressLine = addresses.get(0).getAddressLine(0);
                                locality = addresses.get(0).getLocality();
                                countryName = addresses.get(0).getCountryName();
                            }

                            // save to db
                            ItemInfo info = new ItemInfo();
                            // The creation time in milliseconds serves as the item id. The same
                            // value is used for deleteById when the item is trimmed later.
                            info.mItemId = String.valueOf(System.currentTimeMillis());
                            info.mLat = locationSettings.mLat;
                            info.mLng = locationSettings.mLng;

                            // The name joins the non-empty parts with ", ". For example, an
                            // address line "A", locality "B" and no country give "A, B".
                            info.mName = addressLine;
                            if (!TextUtils.isEmpty(locality)) {
                                info.mName += ", " + locality;
                            }

                            if (!TextUtils.isEmpty(countryName)) {
                                info.mName += ", " + countryName;
                            }

                            info.mTime = System.currentTimeMillis();
                            info.mType = 0;

                            // update db
                            DataManager dataManager = DataManager.getInstance();
                            // keep at most 100 history items
                            if (mHistoryList != null && mHistoryList.size() == 100) {
                                // delete the last one
                                dataManager.deleteById(MainActivity.this, mHistoryList.get(99).mItemId);
                                mHistoryList.remove(99);
                            }

                            dataManager.insert(MainActivity.this, info);
                            if (mHistoryList != null) {
                                mHistoryList.add(0, info);
                            }
                        } catch (Exception e) {
                            // Any failure, including a geocoder IOException, skips the whole
                            // history save. Mocking has already started, so it is not affected.
                            e.printStackTrace();
                        }
                    }
                }).start();


                // When enabled, the activity finishes right after starting. The service keeps
                // running, and the history thread may still be saving.
                boolean close = SharePreferenceUtils.getBoolean(MainActivity.this, Constant.CLOSE_WHEN_START, false);
                if (close) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Opens a dialog for typing coordinates. A tap while it is already open does nothing.
            case R.id.imgEdit: {
                // show latitude longitude
                if (mDialogInput != null && mDialogInput.isShowing()) {
                    break;
                }

                mDialogInput = new Dialog(this, R.style.ThemeCustomDialog);
                mDialogInput.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialogInput.setContentView(R.layout.dialog_input_location);

                final EditText edtLat = mDialogInput.findViewById(R.id.edtLat);
                final EditText edtLng = mDialogInput.findViewById(R.id.edtLng);
                TextView tvOk = mDialogInput.findViewById(R.id.tvOk);
                TextView tvCancel = mDialogInput.findViewById(R.id.tvCancel);

                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialogInput.dismiss();
                    }
                });

                tvOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String lat = edtLat.getText().toString();
                        String lng = edtLng.getText().toString();

                        // Both coordinates are required. With either missing or not a number,
                        // the dialog stays open with a toast.
                        if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng)) {
                            Toast.makeText(MainActivity.this, getString(R.string.please_input_latitude_and_longitude), Toast.LENGTH_LONG).show();
                        } else {

                            LatLng latLng;
                            try {
                                // LatLng clamps latitude to [-90, 90] and wraps longitude into
                                // [-180, 180), so an input such as 95 for latitude becomes 90.
                                latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                            } catch (NumberFormatException e) {
                                Toast.makeText(MainActivity.this, getString(R.string.please_input_latitude_and_longitude), Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Goes through mockToLocation, so typed coordinates are saved to
                            // preferences, sent to the service and checked against favorites, just
                            // like a map tap.
                            mockToLocation(latLng);

                            if (mGoogleMap != null) {
                                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
                            }
                            // The dialog is dismissed only after a successful parse; a bad entry
                            // leaves it open for correction.
                            mDialogInput.dismiss();
                        }
                    }
                });

                mDialogInput.show();


            }
            break;

            // Saves the marker position as a favorite. The button hides at once, and it reappears
            // only if the save fails.
            case R.id.favorite: {
                if (mMarker != null) {
                    isFavoriteAdding = true;
                    favorite.setVisibility(View.GONE);

                    // The coordinates are copied now because the marker can move or be replaced
                    // while the background task runs.
                    final double lat = mMarker.getPosition().latitude;
                    final double lng = mMarker.getPosition().longitude;

                    // update db
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                Geocoder geocoder = new Geocoder(MainActivity.this, Locale.getDefault());

                                List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

                                String addressLine = "unknown", locality = "unknown", countryName = "unknown";

                                if (addresses != null && addresses.size() > 0) {

                                    addressLine = addresses.get(0).getAddressLine(0);
                                    locality = addresses.get(0).getLocality();
                                    countryName = addresses.get(0).getCountryName();
                                }

                                // save to db
                                ItemInfo info = new ItemInfo();
                                info.mItemId = String.valueOf(System.currentTimeMillis());
                                info.mLat = lat;
                                info.mLng = lng;

                                info.mName = addressLine;
                                if (!TextUtils.isEmpty(locality)) {
                                    info.mName += ", " + locality;
                                }

                                if (!TextUtils.isEmpty(countryName)) {
                                    info.mName += ", " + countryName;
                                }

                                info.mTime = System.currentTimeMillis();
                                // Type 1 marks a favorite, matching the type getDataList loads
                                // into mFavoriteList. New favorites are added at the end, unlike
                                // history.
                                info.mType = 1;

                                // add to db
                                DataManager dataManager = DataManager.getInstance();
                                dataManager.insert(MainActivity.this, info);

                                if (mFavoriteList != null) {
                                    mFavoriteList.add(info);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // doInBackground runs off the UI thread, so the toast and the
                                // button change are posted to it.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            Toast.makeText(MainActivity.this, getString(R.string.favorite_coordinate_fail), Toast.LENGTH_LONG).show();
                                            favorite.setVisibility(View.VISIBLE);
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                });
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // Cleared on the UI thread after the save ends, whether or not it
                            // worked, so later marker moves re-check the button again.
                            isFavoriteAdding = false;

                        }
                    }.execute();
                }
            }
            break;


            case R.id.fab: {

                // With no connected service the fab starts mocking; with a connection it sends
                // stop message 1 and switches back to the play icon.
                if (mService == null) {
                    int count = SharePreferenceUtils.getInt(this, Constant.AD_INTERSTIAL_COUNT, 0);
                    // The counter AD_INTERSTIAL_COUNT is shared by the fab, Favorites and History.
                    // Each click below the limit, or any click while no ad is loaded, increments
                    // it and acts at once. Once it reaches the limit with an ad ready, that click
                    // shows the ad, resets the counter to 0, and the action waits for onAdClosed.
                    if (count < Constant.AD_INTERSTIAL_COUNT_LIMIT || !this.mInterstitialAd.isLoaded()) {
                        SharePreferenceUtils.putInt(this, Constant.AD_INTERSTIAL_COUNT, count + 1);
                        handleFabClick();
                    } else {
                        this.mInterstitialAd.show();
                        SharePreferenceUtils.putInt(this, Constant.AD_INTERSTIAL_COUNT, 0);
                        mTypeInterstitialShow = TYPE_FAB;
                    }
                } else {
                    // stop fake gps
                    Message msg = Message.obtain(null, 1, 0, 0);

                    try {
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // If the message can't be delivered, the service is stopped directly
                        // through the same Intent.
                        stopService(mIntentService);
                        AppLog.d("RemoteException " + e.getMessage());
                    }


                    fab.setImageResource(R.drawable.play);
                }
            }

            break;

            // Toggles the stored flag and mirrors it on the checkbox. The stored value is the
            // source of truth, not the box.
            case R.id.rlCloseWhenStart: {

                boolean close = SharePreferenceUtils.getBoolean(MainActivity.this, Constant.CLOSE_WHEN_START, false);
                cbCloseWhenStart.setChecked(!close);
                SharePreferenceUtils.putBoolean(MainActivity.this, Constant.CLOSE_WHEN_START, !close);
            }
            break;

            case R.id.rlShowJoyStick:
                // The value read here is the state before the toggle. Both the message choice and
                // the branch below depend on it.
                boolean show = SharePreferenceUtils.getBoolean(MainActivity.this, Constant.SHOW_JOY_STICK, Constant.SHOW_DEFAULT);
                // send message to close or show overlay
                if (mService != null && (show || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))) {
                    // The message reflects the state being left: 3 when the overlay was shown, 2
                    // when it was hidden. Without draw-over-apps permission, onActivityResult
                    // sends 2 once it is granted.
                    Message msg = Message.obtain(null, show ? 3 : 2, 0, 0);

                    try {
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        AppLog.d("RemoteException " + e.getMessage());
                    }
                }

                // check draw over other apps permission
                if (show) {
                    cbShowJoystick.setChecked(false);
                    SharePreferenceUtils.putBoolean(MainActivity.this, Constant.SHOW_JOY_STICK, false);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(this)) {

                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                        } else {
                            cbShowJoystick.setChecked(true);
                            SharePreferenceUtils.putBoolean(MainActivity.this, Constant.SHOW_JOY_STICK, true);
                        }
                    } else {
                        cbShowJoystick.setChecked(true);
                        SharePreferenceUtils.putBoolean(MainActivity.this, Constant.SHOW_JOY_STICK, true);
                    }
                }
                break;

            case R.id.rlAutoWalk:
                // Flips the stored flag. A running service gets message 9 when auto-walk was on
                // and is now off, or 8 when it was off and is now on.
                boolean autoWalk = SharePreferenceUtils.getBoolean(this, Constant.AUTO_WALK, false);
                SharePreferenceUtils.putBoolean(this, Constant.AUTO_WALK, !autoWalk);
                cbAutoWalk.setChecked(!autoWalk);

                // send message to set auto run
                if (mService != null) {
                    Message msg = Message.obtain(null, autoWalk ? 9 : 8, 0, 0);

                    try {
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.modeGps:
                modeGps.setChecked(true);
                modeNetwork.setChecked(false);
                modeGpsAndNetwork.setChecked(false);

                // The chosen mode is stored for the next start. A running service gets 4, 5 or 6
                // for GPS, network, or both.
                SharePreferenceUtils.putInt(MainActivity.this, Constant.FAKE_MODE, Constant.FAKE_GPS);

                // send message to change fake mode
                if (mService != null) {
                    Message msg = Message.obtain(null, 4, 0, 0);

                    try {
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.modeNetwork:
                modeGps.setChecked(false);
                modeNetwork.setChecked(true);
                modeGpsAndNetwork.setChecked(false);

                SharePreferenceUtils.putInt(MainActivity.this, Constant.FAKE_MODE, Constant.FAKE_NETWORK);

                // send message to change fake mode
                if (mService != null) {
                    Message msg = Message.obtain(null, 5, 0, 0);

                    try {
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        AppLog.d("RemoteException " + e.getMessage());
                    }
                }

                break;

            case R.id.modeGpsAndNetwork:
                modeGps.setChecked(false);
                modeNetwork.setChecked(false);
                modeGpsAndNetwork.setChecked(true);

                SharePreferenceUtils.putInt(MainActivity.this, Constant.FAKE_MODE, Constant.FAKE_GPS_AND_NETWORK);

                // send message to change fake mode
                if (mService != null) {
                    Message msg = Message.obtain(null, 6, 0, 0);

                    try {
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        AppLog.d("RemoteException " + e.getMessage());
                    }
                }
                break;

            // Opens the tuning dialog for move distance, radius and loop time. A tap while it is
            // already showing does nothing.
            case R.id.tvMoreSettings:
                if (mDialogMoreSetting != null && mDialogMoreSetting.isShowing()) {
                    break;
                }
                mDialogMoreSetting = new Dialog(this, R.style.ThemeCustomDialog);
                mDialogMoreSetting.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialogMoreSetting.setContentView(R.layout.more_setting_popup);

                final EditText edtMoveDistance, edtRadius;
                final SeekBar seekBar;
                final TextView tvLoopTime, tvReset;

                edtMoveDistance = mDialogMoreSetting.findViewById(R.id.edtMoveDistance);
                edtRadius = mDialogMoreSetting.findViewById(R.id.edtRadius);
                tvLoopTime = mDialogMoreSetting.findViewById(R.id.tvLoopTime);

                seekBar = mDialogMoreSetting.findViewById(R.id.seekBar);
                tvReset = mDialogMoreSetting.findViewById(R.id.tvReset);

                // get data and set data
                int md = SharePreferenceUtils.getInt(MainActivity.this, Constant.MOVE_DISTANCE, Constant.MOVE_DISTANCE_DEFAULT);
                int rd = SharePreferenceUtils.getInt(MainActivity.this, Constant.RADIUS, Constant.RADIUS_DEFAULT);

                edtMoveDistance.setText(String.valueOf(md));
                edtRadius.setText(String.valueOf(rd));

                mLoopTime = SharePreferenceUtils.getLong(MainActivity.this, Constant.LOOP_TIME, Constant.LOOP_TIME_DEFAULT);

                // loop time ranges from 50 to 1000 ms over the seek bar
                int progress = (int) (100L * (mLoopTime - Constant.LOOP_TIME_MIN) / (Constant.LOOP_TIME_MAX - Constant.LOOP_TIME_MIN));
                seekBar.setProgress(progress);
                tvLoopTime.setText(getString(R.string.sbody_ms, String.valueOf(mLoopTime)));

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // Only drags by the user update mLoopTime, so the setProgress calls above
                        // don't overwrite the exact stored value. Dragging to 47 maps back to
                        // 47*950/100+50 = 496 ms, a little off from the 500 ms it started at.
                        if (b) {
                            mLoopTime = i * (Constant.LOOP_TIME_MAX - Constant.LOOP_TIME_MIN) / 100L + Constant.LOOP_TIME_MIN;
                        }
                        // Refreshed on every change, including programmatic ones, so the label
                        // always shows mLoopTime.
                        tvLoopTime.setText(getString(R.string.sbody_ms, String.valueOf(mLoopTime)));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                tvReset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        edtMoveDistance.setText(String.valueOf(Constant.MOVE_DISTANCE_DEFAULT));
                        edtRadius.setText(String.valueOf(Constant.RADIUS_DEFAULT));
                        // Reset changes only the dialog and mLoopTime. Nothing is saved until OK.
                        mLoopTime = Constant.LOOP_TIME_DEFAULT;
                        int progress = (int) (100L * (mLoopTime - Constant.LOOP_TIME_MIN) / (Constant.LOOP_TIME_MAX - Constant.LOOP_TIME_MIN));
                        seekBar.setProgress(progress);
                        tvLoopTime.setText(getString(R.string.sbody_ms, String.valueOf(mLoopTime)));
                    }
                });

                mDialogMoreSetting.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel leaves preferences unchanged. The modified mLoopTime is replaced
                        // from preferences the next time the dialog opens.
                        mDialogMoreSetting.dismiss();
                    }
                });

                mDialogMoreSetting.findViewById(R.id.tvOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String moveDistance, radius;

                        moveDistance = edtMoveDistance.getText().toString();
                        radius = edtRadius.getText().toString();
                        // Both fields are required. Nothing is saved or sent while either one is
                        // empty or not a whole number.
                        if (TextUtils.isEmpty(moveDistance) || TextUtils.isEmpty(radius)) {
                            Toast.makeText(MainActivity.this, getString(R.string.please_input_all_field_required), Toast.LENGTH_LONG).show();
                        } else {
                            int moveDistanceValue, radiusValue;
                            try {
                                moveDistanceValue = Integer.parseInt(moveDistance);
                                radiusValue = Integer.parseInt(radius);
                            } catch (NumberFormatException e) {
                                Toast.makeText(MainActivity.this, getString(R.string.please_input_all_field_required), Toast.LENGTH_LONG).show();
                                return;
                            }
                            SharePreferenceUtils.putInt(MainActivity.this, Constant.MOVE_DISTANCE, moveDistanceValue);
                            SharePreferenceUtils.putInt(MainActivity.this, Constant.RADIUS, radiusValue);
                            // All three values are stored before the message is sent, so a later
                            // start through handleFabClick reads the same values.
                            SharePreferenceUtils.putLong(MainActivity.this, Constant.LOOP_TIME, mLoopTime);

                            // send new settings to service
                            if (mService != null) {
                                // Message 10 carries the new radius, move distance and loop time
                                // in a Bundle, under the same keys used in preferences.
                                Message msg = Message.obtain(null, 10, 0, 0);

                                try {
                                    Bundle data = new Bundle();
                                    data.putInt(Constant.RADIUS, radiusValue);
                                    data.putInt(Constant.MOVE_DISTANCE, moveDistanceValue);
                                    data.putLong(Constant.LOOP_TIME, mLoopTime);
                                    msg.setData(data);
                                    mService.send(msg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    AppLog.d("RemoteException " + e.getMessage());
                                }
                            }

                            mDialogMoreSetting.dismiss();
                        }
                    }
                });

                mDialogMoreSetting.show();
                // Closes the drawer behind the dialog. The dialog stays open until OK succeeds or
                // Cancel is tapped.
                drawerLayout.closeDrawer(GravityCompat.START);
                break;


            case R.id.lnFavorites:

                // An empty or still-loading list gets a toast and never counts toward the ad
                // counter.
                if (mFavoriteList == null || mFavoriteList.isEmpty()) {
                    Toast.makeText(this, getString(R.string.data_is_empty), Toast.LENGTH_LONG).show();
                } else {

                    int countFavorite = SharePreferenceUtils.getInt(this, Constant.AD_INTERSTIAL_COUNT, 0);
                    if (countFavorite < Constant.AD_INTERSTIAL_COUNT_LIMIT || !this.mInterstitialAd.isLoaded()) {
                        SharePreferenceUtils.putInt(this, Constant.AD_INTERSTIAL_COUNT, countFavorite + 1);
                        this.handleFavoriteClick();
                    } else {
                        this.mInterstitialAd.show();
                        SharePreferenceUtils.putInt(this, Constant.AD_INTERSTIAL_COUNT, 0);
                        mTypeInterstitialShow = TYPE_FAVORITE;
                    }
                }
                break;

            case R.id.lnHistory:

                if (mHistoryList == null || mHistoryList.isEmpty()) {
                    Toast.makeText(this, getString(R.string.data_is_empty), Toast.LENGTH_LONG).show();
                } else {

                    int countHistory = SharePreferenceUtils.getInt(this, Constant.AD_INTERSTIAL_COUNT, 0);
                    if (countHistory < Constant.AD_INTERSTIAL_COUNT_LIMIT || !this.mInterstitialAd.isLoaded()) {
                        SharePreferenceUtils.putInt(this, Constant.AD_INTERSTIAL_COUNT, countHistory + 1);
                        this.handleHistoryClick();
                    } else {
                        this.mInterstitialAd.show();
                        SharePreferenceUtils.putInt(this, Constant.AD_INTERSTIAL_COUNT, 0);
                        mTypeInterstitialShow = TYPE_HISTORY;
                    }


                }
                break;

            case R.id.lnShare:

                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, Constant.GOOGLE_APP_URL);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Share"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                drawerLayout.closeDrawer(GravityCompat.START);
                break;

            case R.id.lnRate:
                try {
                    // Tries the store URL first. If no app can handle it, the web URL is tried,
                    // and if that fails too the exception message is shown.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.MARKET_URL));
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.GOOGLE_APP_URL));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                drawerLayout.closeDrawer(GravityCompat.START);
                break;

            case R.id.lnUpToPro:
                try {
                    // Same two-step fallback as Rate, using the URLs for the other listing.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.MARKET_URL_PRO_VERSION));
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.GOOGLE_APP_URL_PRO_VERSION));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                drawerLayout.closeDrawer(GravityCompat.START);
                break;
        }
    }

    /**
     * Finishes the joystick toggle once the user returns from the overlay permission screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check if received result code
        //  is equal our requested code for draw permission
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only a granted permission turns the joystick on, by saving the flag, sending
                // show message 2 and checking the box. A refusal leaves the flag false and the box
                // unchecked.
                if (Settings.canDrawOverlays(this)) {
                    SharePreferenceUtils.putBoolean(this, Constant.SHOW_JOY_STICK, true);
                    try {
                        // send message to show overlay
                        if (mService != null) {
                            Message msg = Message.obtain(null, 2, 0, 0);

                            try {
                                mService.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                AppLog.d("RemoteException " + e.getMessage());
                            }

                            drawerLayout.closeDrawer(GravityCompat.START);
                        }
                        cbShowJoystick.setChecked(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.d("onActivityResult " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * show dialog to guide to enable mock location setting
     */
    private void showDialogSetting() {
        // A dialog that is already showing is reused, so repeated checks from onCreate and the fab
        // don't stack guides.
        if (mDialog == null || !mDialog.isShowing()) {

            mDialog = new Dialog(this, R.style.ThemeCustomDialog);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.dialog_guide_setting);

            LinearLayout lnOpenSettings = mDialog.findViewById(R.id.lnOpenSettings);

            lnOpenSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // open develop settings

                    try {
                        // Some devices have no activity for developer settings; they get a toast
                        // with guidance instead.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                    } catch (ActivityNotFoundException e) {
                        AppLog.d("Exception " + e.getMessage());
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, getString(R.string.text_guide_enable_developer_mode), Toast.LENGTH_LONG).show();
                    }
                    // Dismissed in both cases, so the guide returns only when the next check
                    // fails.
                    mDialog.dismiss();
                }
            });

            mDialog.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Flag 0 connects only if the service is already running, such as after a restart of this
        // screen, and never starts it. This is matched by unbindService in onStop.
        bindService(mIntentService, mServiceConnection, 0);

        // register receiver to move map
        registerReceiver(mBroadcastReceiver, new IntentFilter(Constant.BR_FAKE_GPS_SERVICE_LOCATION));
    }

    /**
     * Stores the Messenger used for every command. A connection means the service is running, so
     * the fab then shows pause.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AppLog.d("onServiceConnected");
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            mService = new Messenger(service);


            fab.setImageResource(R.drawable.pause);

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            AppLog.d("onServiceDisconnected");
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;

        }
    };

    /**
     * Each call loads a fresh ad into the single interstitial object; it is called once at startup
     * and after every close.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the bind in onStart and the receiver registration; both must be undone here
        // or the activity leaks them.
        unbindService(mServiceConnection);

        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Check if "Mock locations" setting is enabled
     */
    public boolean isMockSettingsEnabled() {
        boolean isMockLocation = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {
                AppOpsManager opsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                // From Android M on, the mock-location app-op for this app's uid and package name
                // must be MODE_ALLOWED. Any other mode, or an exception, gives false.
                int op = opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION,
                        android.os.Process.myUid(), "com.dravatro.fakegpslocation");
                AppLog.d("AppOpsManager op = " + op);
                if (op == AppOpsManager.MODE_ALLOWED) {
                    isMockLocation = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.d("exception " + e.getMessage());
            }

        } else {
            // below Android M
            String allowMock = android.provider.Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ALLOW_MOCK_LOCATION);

            // Before M there is one global secure setting, and only the value "1" counts as
            // enabled.
            isMockLocation = "1".equals(allowMock);
        }

        return isMockLocation;
    }


    /**
     * Keeps the map, routes taps to mockToLocation, and restores the last mocked point from
     * preferences.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        AppLog.d("onMapReady");
        mGoogleMap = googleMap;

        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);

        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                mockToLocation(latLng);
            }
        });

        // Coordinates are stored as strings, with "0" as the default for a missing value.
        double lat = Double.parseDouble(SharePreferenceUtils.getString(this, Constant.LATITUDE, "0"));
        double lng = Double.parseDouble(SharePreferenceUtils.getString(this, Constant.LONGITUDE, "0"));

        // Both must be non-zero. With nothing stored this skips the restore, and a saved point
        // exactly on the equator or the prime meridian is also not restored.
        if (lat != 0 && lng != 0) {

            LatLng latLng = new LatLng(lat, lng);
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
            addMarker(latLng);
        }

    }

    /**
     * Applies a newly chosen point: it saves the point for the next launch, moves the marker and
     * tells the service, then decides whether the add-favorite button may show.
     */
    private void mockToLocation(LatLng latLng) {
        // Stored as strings to match how onMapReady reads them back.
        SharePreferenceUtils.putString(this, Constant.LATITUDE, String.valueOf(latLng.latitude));
        SharePreferenceUtils.putString(this, Constant.LONGITUDE, String.valueOf(latLng.longitude));

        changeMarker(latLng);

        // check if mMarker is in mFavorite location
        favorite.setVisibility(View.GONE);
        AppLog.d("mFavoriteList " + mFavoriteList);
        if (mFavoriteList != null && !isFavoriteAdding) {
            for (ItemInfo info : mFavoriteList) {
                // Measures from the new marker to each favorite. A favorite 180 m away keeps the
                // button hidden; the button shows only if every favorite is more than 200 m away.
                double distance = Utility.getDistanceInMeters(info.mLat, info.mLng, mMarker.getPosition().latitude, mMarker.getPosition().longitude);
                AppLog.d("distance " + distance);
                if (distance <= MIN_DISTANCE) {
                    return;
                }
            }

            favorite.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the marker and, when a service is connected, sends message 7 with the new latitude
     * and longitude, so a running mock follows the marker.
     */
    private void changeMarker(LatLng latLng) {
        addMarker(latLng);
        if (mService != null) {
            // send new marker position to service
            Message msg = Message.obtain(null, 7, 0, 0);

            try {

                Bundle data = new Bundle();
                data.putDouble(Constant.LATITUDE, latLng.latitude);
                data.putDouble(Constant.LONGITUDE, latLng.longitude);
                msg.setData(data);

                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                AppLog.d("RemoteException " + e.getMessage());
            }
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // NaN defaults let a broadcast missing either extra be ignored, rather than moving
                // the marker to 0,0.
                double lat = intent.getDoubleExtra(Constant.LATITUDE, Double.NaN);
                double lng = intent.getDoubleExtra(Constant.LONGITUDE, Double.NaN);

                if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                    moveMap(lat, lng);
                }
            }
        }
    };

    /**
     * Draws the marker at a position the service reported. It calls addMarker only, so the point
     * isn't sent back to the service, and neither the camera nor the preferences change.
     */
    public void moveMap(final double lat, final double lng) {
        AppLog.d("moveMap");
        // make sure to run in the UI Thread

        try {
            // Map objects may only be changed on the UI thread, so the marker update is posted
            // there.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    LatLng latLng = new LatLng(lat, lng);

                    addMarker(latLng);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.d("exception " + e.getMessage());
        }
    }

    /**
     * Replaces the single marker. The old one is removed first, so at most one is on the map; when
     * the map isn't ready, no new marker is added.
     */
    private void addMarker(LatLng latLng) {
        if (mMarker != null) {
            mMarker.remove();
        }

        if (mGoogleMap != null) {
            mMarker = mGoogleMap.addMarker(new MarkerOptions().position(latLng));
        }
    }
}
