/*
 * Runs a city-picker screen. A search box's text, taken one second after the last edit or when the
 * keyboard search action fires, is looked up through WeatherTool on a background thread, and the
 * matches are shown in a ListView under a leading status row that holds the current city, a prompt
 * or an offline notice. Background work builds cityList and reaches the UI only through
 * messageHandler, whose codes are 1 for results, 2 for a 20-second timeout, 3 for no network and 4
 * for an interim list, or through runOnUiThread. requestId tags each search so that a superseded
 * search posts nothing. Meanwhile a one-second timer tracks connectivity, a ten-second refresh
 * timer resolves the current city and rewrites row 0, and a location listener reverse-geocodes new
 * fixes into MyApplication.currentCity.
 */
package com.syveria.bluclock.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bluetooth.device.DeviceManager;

import ui.adapter.CityListAdapter;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import util.Logger;
import util.WeatherTool;

import org.json.JSONObject;

/**
 * Handles the back and clear buttons through onClick. Most list state is static so that the
 * handler, the timer threads and the package-level accessors at the end of the class all share it.
 */
public class LocationActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Drives the current-city refresh every 10 s. It is set to null after cancelling because a
     * cancelled java.util.Timer cannot schedule again, so each start needs a new Timer.
     */
    private Timer refreshTimer;
    /**
     * Polls connectivity once per second. It is cancelled only in onDestroy.
     */
    private Timer networkTimer;
    /**
     * Set to this activity in onCreate. It is cast to Activity for runOnUiThread and passed to the
     * dialog builder and the adapter, so anything that reads it before onCreate sees no activity.
     */
    private static Context appContext;
    private ImageButton backButton;
    private ImageButton clearButton;
    private RelativeLayout titleBar;
    /**
     * The list view and its adapter are static so that the handler and the timer tasks can swap
     * data into the same adapter instead of creating new ones.
     */
    private static ListView cityListView;
    private static CityListAdapter cityAdapter;
    /**
     * True while a lookup is pending. onTextChanged and message 4 set it, and messages 1, 2 and 3
     * clear it. The editor action skips its immediate search while it is true, and the adapter
     * receives it with every update.
     */
    private static boolean searching = false;
    /**
     * The rows on show. Each row is a map with a "city" string and, for located rows, "latitude"
     * and "longitude" strings. In every list built here, row 0 is a status row: the current city,
     * the search prompt or the offline notice. The refresh timer overwrites that row in place.
     */
    private static List<HashMap<String, Object>> cityList;
    /**
     * True while row 0 is a prompt rather than a resolved city. Passed to the adapter with each
     * update.
     */
    private static boolean defaultLocation = true;
    /**
     * Written by the one-second poll and by each search path, so it can briefly lag the actual
     * connection state.
     */
    private static boolean networkConnected = false;
    /**
     * These flip between 0 and 1 only when the poll sees connectivity change. For example, polls
     * of up, up, down give connectedTicks 1, 1, 0 and disconnectedTicks 0, 0, 1.
     */
    private int connectedTicks = 0;
    private int disconnectedTicks = 0;
    /**
     * Generation counter for searches. Each text change and each keyboard search action increments
     * it, and background work posts a result only if the value it captured still equals the field.
     * onDestroy resets it to 0.
     */
    private long requestId = 0L;
    /**
     * The last city name resolved from a fix, or null. It is written by findLastKnownCity on the
     * refresh thread and by the listener's worker thread.
     */
    private String locationCity = null;
    /**
     * Holds the search text as it was before the most recent edit. It is set in beforeTextChanged.
     */
    protected String previousText;
    private EditText searchInput;
    private Timer searchTimer;
    /**
     * These stay 0.0 until a fix arrives. Current-city rows store them with string concatenation,
     * so a row built before any fix carries "0.0", and a fix at 59.91 gives "59.91".
     */
    private double latitude, longitude;
    protected LocationManager locationManager;
    /**
     * Last known fix from the network provider. While it is non-null, requestLocation registers
     * for no updates.
     */
    protected Location lastLocation;
    private AlertDialog dialog;
    /**
     * The pending debounced search. It is cancelled together with searchTimer by
     * cancelSearchTimer.
     */
    protected TimerTask searchTask;

    /**
     * Created during activity construction on the main thread, so the no-argument Handler binds to
     * the main looper and every case below runs where views may be touched.
     */
    private Handler messageHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Final result for the current request. The flag is cleared before the adapter
                    // update so that the adapter sees searching false. A null or empty list is
                    // ignored and leaves the old rows on screen.
                    List localcityList = (List) msg.obj;
                    searching = false;
                    if ((localcityList != null) && (localcityList.size() != 0)) {
                        if (cityAdapter != null) {
                            cityAdapter.updateData(localcityList, networkConnected, searching, defaultLocation);
                        } else {
                            cityListView.setAdapter(new CityListAdapter(appContext,
                                    localcityList, networkConnected, searching, defaultLocation));
                        }
                    }

                    break;
                // Timeout: fires 20 s after scheduleTimeout unless a result path removed it first.
                // It shows the no-data row under a status row. With currentCity "Oslo" the list
                // becomes ["Oslo", no-data]; with no city it becomes [prompt, no-data].
                // networkConnected is set true because the timeout is only armed after a network
                // check succeeded.
                case 2:
                    searching = false;
                    networkConnected = true;
                    cityList = new ArrayList();
                    HashMap map1 = new HashMap();
                    map1.put("city", appContext.getResources().getString(R.string.tip_nodata_location));
                    cityList.add(0, map1);
                    // Each add at index 0 pushes earlier rows down, so the row added last ends up
                    // first.
                    if ((MyApplication.getInstance().currentCity != null) && (MyApplication.getInstance().currentCity.length() != 0)) {
                        HashMap map2 = new HashMap();
                        map2.put("city", MyApplication.getInstance().currentCity);
                        map2.put("latitude", "" + latitude);
                        map2.put("longitude", "" + longitude);
                        cityList.add(0, map2);
                    } else {
                        HashMap map3 = new HashMap();
                        map3.put("city", appContext.getResources().getString(R.string.tip_search_location));
                        LocationActivity.getCityList().add(0, map3);
                    }
                    if ((cityList != null) && (cityList.size() != 0)) {
                        if (cityAdapter != null) {
                            cityAdapter.updateData(cityList, networkConnected, searching, defaultLocation);
                        } else {
                            cityAdapter = new CityListAdapter(appContext,
                                    cityList, networkConnected, searching, defaultLocation);
                            cityListView.setAdapter(cityAdapter);
                        }
                    }
                    break;
                // No network: the single offline-notice row is shown, and false is passed for
                // networkConnected together with it.
                case 3:
                    List localcityList1 = (List) msg.obj;
                    searching = false;
                    networkConnected = false;
                    if ((localcityList1 != null) && (localcityList1.size() != 0)) {
                        if (cityAdapter != null) {
                            cityAdapter.updateData(localcityList1, networkConnected, searching, defaultLocation);
                        } else {
                            cityAdapter = new CityListAdapter(appContext,
                                    localcityList1, networkConnected, searching, defaultLocation);
                            cityListView.setAdapter(cityAdapter);
                        }
                    }
                    break;
                // Interim list posted by refreshCityList before a lookup starts. It raises
                // searching so that the adapter and the editor action see a search in progress.
                case 4:
                    List localcityList2 = (List) msg.obj;
                    searching = true;
                    if ((localcityList2 != null) && (localcityList2.size() != 0)) {
                        if (cityAdapter != null) {
                            cityAdapter.updateData(localcityList2, networkConnected, searching, defaultLocation);
                        } else {
                            cityAdapter = new CityListAdapter(appContext,
                                    localcityList2, networkConnected, searching, defaultLocation);
                            cityListView.setAdapter(cityAdapter);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Stops future runs and is safe to call repeatedly. The refresh task calls it on itself, and
     * its current run still finishes because Timer.cancel does not interrupt an executing task.
     */
    private void cancelRefreshTimer() {
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
    }

    /**
     * Cancels both the timer and the task. A task that is already running carries on to its end,
     * which is why the search task itself can call scheduleTimeout and this method. Clearing both
     * fields lets afterTextChanged build fresh ones.
     */
    private void cancelSearchTimer() {
        if (this.searchTimer != null) {
            this.searchTimer.cancel();
            this.searchTimer = null;
        }
        if (this.searchTask != null) {
            this.searchTask.cancel();
            this.searchTask = null;
        }
    }

    /**
     * The reference is cleared only when a visible dialog is dismissed here.
     */
    private void dismissDialog() {
        if ((this.dialog != null) && (this.dialog.isShowing())) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    /**
     * Opens the system location-source settings so that the user can turn location on, closing the
     * prompt first.
     */
    private void openLocationSettings(View paramView) {
        dismissDialog();
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private void onDialogCancel(View paramView) {
        dismissDialog();
    }

    /**
     * Only registers for updates while no last-known fix exists and a provider is enabled; without
     * either location permission it returns silently and nothing is requested.
     */
    private void requestLocation(String provider) {
        if (this.lastLocation != null || provider == null) {
            return;
        }
        if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Asks for updates at most once every 60 s or every 3000 m of movement. Because this runs
        // through runOnUiThread, the listener's callbacks arrive on the main looper.
        this.locationManager.requestLocationUpdates(provider, 60000L, 3000.0F, locationListener);
    }

    /**
     * The dialog fills the window (MATCH_PARENT) with centred gravity and a transparent background
     * so the inflated layout supplies all visuals.
     */
    private void showLocationDialog() {
        // Any earlier dialog is closed first, so the field always refers to the one on screen.
        dismissDialog();
        if (appContext != null) {
            // Skips building a dialog for an activity that is already closing.
            if (isFinishing()) {
                return;
            }
            View localView = View.inflate(appContext, R.layout.toast1, null);
            this.dialog = new AlertDialog.Builder(appContext).create();
            // The dialog is shown before its window is customised because an AlertDialog installs
            // its own content when it is first shown. Setting the content view afterwards replaces
            // that content instead of being overwritten by it.
            this.dialog.show();
            Window localWindow = this.dialog.getWindow();
            localWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            localWindow.setGravity(Gravity.CENTER);
            localWindow.setBackgroundDrawableResource(android.R.color.transparent);
            localWindow.setContentView(localView);
            Button localButton1 = (Button) localWindow.findViewById(R.id.bt_yes_toast1);
            Button localButton2 = (Button) localWindow.findViewById(R.id.bt_no_toast1);
            ((TextView) localWindow.findViewById(R.id.tv_toast1)).setText(getResources().getString(R.string.tip_location_weather));
            localButton1.setText(getResources().getString(R.string.confirm_olddevice));
            localButton2.setText(getResources().getString(R.string.cancel_olddevice));
            // Confirm goes to location settings and cancel only closes the prompt. Both paths
            // dismiss the dialog.
            localButton1.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View paramView) {
                    openLocationSettings(paramView);
                }
            });
            localButton2.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View paramView) {
                    onDialogCancel(paramView);
                }
            });
        }
    }

    /**
     * The first run is 500 ms after the start and later runs follow every 10 s on the Timer's own
     * thread, until a city is known and the task cancels the timer. Any earlier timer is cancelled
     * first, so only one refresh loop exists.
     */
    private void startRefreshTimer() {
        cancelRefreshTimer();
        this.refreshTimer = new Timer();
        this.refreshTimer.schedule(new TimerTask() {

            public void run() {

                String lastKnownCity = null;
                // While offline each tick does nothing and the timer stays alive, so resolution
                // resumes once the one-second poll reports a connection.
                if (networkConnected == true) {
                    // No city is known yet, so the last known fix is tried. findLastKnownCity also
                    // posts a request for live updates, and the listener will later set
                    // currentCity.
                    if (MyApplication.getInstance().currentCity == null) {
                        lastKnownCity = findLastKnownCity();
                        if (lastKnownCity != null) {
                            // Resolved: polling stops, the city is published for the rest of the
                            // app, and row 0 becomes a located row with the current coordinates.
                            cancelRefreshTimer();
                            defaultLocation = false;
                            MyApplication.getInstance().currentCity = lastKnownCity;
                            HashMap local = new HashMap();
                            local.put("city", MyApplication.getInstance().currentCity);
                            local.put("latitude", ""+latitude);
                            local.put("longitude", ""+longitude);
                            // Replaces row 0 in place. This relies on cityList holding a row 0,
                            // which initViews provides before this timer is started.
                            LocationActivity.getCityList().set(0, local);
                        } else {
                            // Still unresolved: row 0 stays the search prompt and the timer keeps
                            // ticking.
                            defaultLocation = true;
                            HashMap local = new HashMap();
                            local.put("city", getResources().getString(R.string.tip_search_location));
                            LocationActivity.getCityList().set(0, local);
                        }
                    } else {
                        // A city was set elsewhere, for example by the listener thread. Polling
                        // stops, and row 0 is rebuilt from the saved JSON with keys "city", "lat"
                        // and "lon".
                        cancelRefreshTimer();
                        defaultLocation = false;
                        HashMap local = new HashMap();
                        SharedPreferences localSharedPreferences = getSharedPreferences("weather", Context.MODE_PRIVATE);
                        String locationCityStr = localSharedPreferences.getString("locationCity", null);
                        if (TextUtils.isEmpty(locationCityStr) == false) {
                            // Keys are read in order. If "lat" is missing, the row keeps only
                            // "city". If the preference is absent, the row is an empty map.
                            try {
                                JSONObject object = new JSONObject(locationCityStr);
                                local.put("city", object.getString("city"));
                                local.put("latitude", object.getString("lat"));
                                local.put("longitude", object.getString("lon"));
                            } catch (Exception ignore) {
                            }
                        }
                        cityList.set(0, local);
                    }
                    ((Activity) appContext).runOnUiThread(new Runnable() {

                        // Views are only touched on the UI thread. The adapter is created on first
                        // use and otherwise refilled with the current flags.
                        public void run() {
                            if (cityAdapter == null) {
                                cityAdapter = new CityListAdapter(appContext,
                                        cityList, networkConnected, searching, defaultLocation);
                                cityListView.setAdapter(cityAdapter);
                            } else {
                                cityAdapter.updateData(cityList, networkConnected, searching, defaultLocation);
                            }
                        }
                    });

                }
            }
        }, 500L, 10000L);
    }

    /**
     * Polls from the moment it starts and then every second. Its flag is the gate that the refresh
     * timer checks on each tick.
     */
    private void startNetworkTimer() {
        this.networkTimer = new Timer();
        this.networkTimer.schedule(new TimerTask() {

            public void run() {
                if (DeviceManager.getInstance().isNetworkAvailable()) {
                    networkConnected = true;
                    // The counters change only on a state change, so repeated polls in the same
                    // state leave them untouched.
                    if (LocationActivity.this.connectedTicks == 0) {
                        LocationActivity.this.connectedTicks = 1;
                        LocationActivity.this.disconnectedTicks = 0;
                    }
                } else {
                    networkConnected = false;
                    if (LocationActivity.this.disconnectedTicks == 0) {
                        LocationActivity.this.connectedTicks = 0;
                        LocationActivity.this.disconnectedTicks = 1;
                    }
                }
            }
        }, 0L, 1000L);
    }

    /**
     * A one-shot check after 200 ms. The prompt is built on the UI thread because dialogs must be
     * created there, and it appears only if GPS is reported off.
     */
    private void scheduleDialogCheck() {
        new Timer().schedule(new TimerTask() {

            public void run() {
                if (!DeviceManager.getInstance().isGpsEnabled()) {
                    ((Activity) appContext).runOnUiThread(new Runnable() {

                        public void run() {
                            showLocationDialog();
                        }
                    });
                }
            }
        }, 200L);
    }

    /**
     * Must run after initViews, which looks up the views that receive these listeners.
     */
    private void bindListeners() {
        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        searchInput.addTextChangedListener(textWatcher);
        searchInput.setOnEditorActionListener(editorActionListener);

    }

    private void initViews() {
        titleBar = ((RelativeLayout) findViewById(R.id.bar_location));
        RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Places the title bar 30 dp from the top, converted to pixels for this screen's density.
        localLayoutParams1.topMargin = WeatherTool.dpToPx(appContext, 30.0f);
        titleBar.setLayoutParams(localLayoutParams1);
        ((TextView) findViewById(R.id.tv_title_location)).getPaint().setFakeBoldText(true);
        backButton = ((ImageButton) findViewById(R.id.ibtn_back_location));
        clearButton = ((ImageButton) findViewById(R.id.ibtn_delete_location));
        searchInput = ((EditText) findViewById(R.id.et_input_location));
        // An alpha of 60 out of 255 leaves the input background mostly transparent.
        searchInput.getBackground().setAlpha(60);
        searchInput.getPaint().setFakeBoldText(true);
        cityListView = (ListView) findViewById(R.id.lv_citys);

        // The first list holds exactly one status row. onCreate clears currentCity just before
        // this runs, so the saved-city branch is taken only when currentCity has been set again by
        // then.
        cityList = new ArrayList();
        if (DeviceManager.getInstance().isNetworkAvailable()) {
            networkConnected = true;
            HashMap local = new HashMap();
            String localCityStr = MyApplication.getInstance().currentCity;
            if ((localCityStr != null) && (localCityStr.length() != 0) && (localCityStr.isEmpty() == false)) {
                SharedPreferences localSharedPreferences =
                        getSharedPreferences("weather", Context.MODE_PRIVATE);
                String cityStr = localSharedPreferences.getString("locationCity", null);
                if (TextUtils.isEmpty(cityStr) == false) {
                    // defaultLocation is lowered before parsing and restored in the catch. With
                    // saved JSON {"city":"Oslo","lat":"59.9"}, the "lon" read fails, so "city" is
                    // overwritten with the prompt while "latitude" keeps "59.9", and the row is
                    // added from the catch.
                    try {
                        defaultLocation = false;
                        JSONObject object = new JSONObject(cityStr);
                        local.put("city", object.getString("city"));
                        local.put("latitude", object.getString("lat"));
                        local.put("longitude", object.getString("lon"));
                        cityList.add(0, local);
                    } catch (Exception ignore) {
                        defaultLocation = true;
                        local.put("city", getResources().getString(R.string.tip_search_location));
                        cityList.add(0, local);
                    }
                } else {
                    defaultLocation = true;
                    local.put("city", getResources().getString(R.string.tip_search_location));
                    cityList.add(0, local);
                }
            } else {
                defaultLocation = true;
                local.put("city", getResources().getString(R.string.tip_search_location));
                cityList.add(0, local);
            }
        } else {
            // Offline: the notice row is shown, and defaultLocation keeps its previous value.
            networkConnected = false;
            HashMap local = new HashMap();
            local.put("city", getResources().getString(R.string.network_state_location));
            cityList.add(0, local);
        }

        // Stored in the static field so that later updates refill this adapter instead of
        // replacing it.
        cityAdapter = new CityListAdapter(appContext,
                cityList, networkConnected, searching, defaultLocation);
        cityListView.setAdapter(cityAdapter);
    }

    /**
     * Arms the 20 s timeout for request paramLong. Pending result and timeout messages are removed
     * first, so at most one timeout waits at a time. If paramLong is 5 while requestId is already
     * 6, nothing is armed. Cancelling the search timer here does not stop a search task that is
     * calling this method.
     */
    private void scheduleTimeout(long paramLong) {
        cancelSearchTimer();
        if (this.messageHandler.hasMessages(1)) {
            this.messageHandler.removeMessages(1);
        }
        if (this.messageHandler.hasMessages(2)) {
            this.messageHandler.removeMessages(2);
        }
        if (paramLong == this.requestId) {
            Message message = this.messageHandler.obtainMessage();
            message.what = 2;
            this.messageHandler.sendMessageDelayed(message, 20000L);
        }
    }

    /**
     * Builds the interim list shown while a lookup runs and posts it as message 4. With
     * currentCity "Oslo" the list is ["Oslo", prompt]; with no city it is [prompt, prompt]. The
     * handler runs the update on the main thread, so this may be called from any thread.
     */
    protected void refreshCityList() {

        cityList = new ArrayList();
        HashMap searchTipRow = new HashMap();
        searchTipRow.put("city", getResources().getString(R.string.tip_search_location));
        cityList.add(0, searchTipRow);
        if ((MyApplication.getInstance().currentCity != null) &&
                (MyApplication.getInstance().currentCity.length() != 0)) {
            HashMap currentCityRow = new HashMap();
            currentCityRow.put("city", MyApplication.getInstance().currentCity);
            currentCityRow.put("latitude",""+latitude);
            currentCityRow.put("longitude",""+longitude);
            cityList.add(0, currentCityRow);
        } else {
            HashMap locationTipRow = new HashMap();
            locationTipRow.put("city", getResources().getString(R.string.tip_search_location));
            LocationActivity.getCityList().add(0, locationTipRow);
        }
        Message message = this.messageHandler.obtainMessage();
        message.obj = cityList;
        message.what = 4;
        Logger.log("LocationActivity", "11" + this.requestId);
        this.messageHandler.sendMessage(message);
    }

    /**
     * Debounces typing: each edit discards the pending search and any queued result or timeout,
     * then schedules a new search one second later. A burst of keystrokes therefore leads to one
     * lookup.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            // Queued message 1 results belong to an older request, so they are removed along with
            // any armed timeout.
            cancelSearchTimer();
            if (messageHandler.hasMessages(1)) {
                messageHandler.removeMessages(1);
            }
            if (messageHandler.hasMessages(2)) {
                messageHandler.removeMessages(2);
            }
            // a newer request id makes results of older searches be dropped
            LocationActivity.this.requestId += 1;
            // A new Timer is needed because the previous one was cancelled.
            searchTimer = new Timer();
            LocationActivity.this.searchTask = new TimerTask() {


                // Runs on the search timer's thread. It reads the text at this moment, so the
                // latest edit is the one searched. The keyword is also published to MyApplication.
                public void run() {
                    final String searchText = LocationActivity.this.searchInput.getText()
                            .toString().trim();
                    MyApplication.getInstance().searchKeyword =searchText;
                    // This value is compared only in the empty-text branch. searchRequestId, taken
                    // after refreshCityList, guards the other branches.
                    long startRequestId = LocationActivity.this.requestId;
                    if (!TextUtils.isEmpty(searchText)) {

                        LocationActivity.this.refreshCityList();

                        long searchRequestId = LocationActivity.this.requestId;
                        if (DeviceManager.getInstance().isNetworkAvailable()) {
                            networkConnected = true;
                            searching = true;
                            // The timeout is armed before the blocking lookup. Every result path
                            // below removes message 2, so the timeout only fires if the lookup
                            // outlasts 20 s.
                            scheduleTimeout(LocationActivity.this.requestId);
                            if (!TextUtils.isEmpty(searchText)) {

                                cityList = new ArrayList();
                                // The device locale's language code, such as "en", is passed with
                                // the query. A null or empty answer falls through to the no-data
                                // branch.
                                cityList = WeatherTool.searchLocations(searchText,
                                        getAppContext().getResources().getConfiguration().locale.getLanguage());
                                if ((cityList != null) && (cityList.size() != 0)) {

                                    // The status row is put ahead of the matches. With matches [A,
                                    // B] and currentCity "Oslo", the list becomes ["Oslo", A, B].
                                    if ((MyApplication.getInstance().currentCity != null) &&
                                            (MyApplication.getInstance().currentCity.length() != 0)) {
                                        HashMap currentCityRow = new HashMap();
                                        currentCityRow.put("city", MyApplication.getInstance().currentCity);
                                        currentCityRow.put("latitude", ""+latitude);
                                        currentCityRow.put("longitude", ""+longitude);
                                        cityList.add(0, currentCityRow);
                                    } else {
                                        HashMap locationTipRow = new HashMap();
                                        locationTipRow.put("city", getResources().getString(R.string.tip_search_location));
                                        cityList.add(0, locationTipRow);
                                    }
                                    if (messageHandler.hasMessages(2)) {
                                        messageHandler.removeMessages(2);
                                    }
                                    // Posts only if no edit or keyboard search has incremented
                                    // requestId since this lookup began.
                                    if (requestId == searchRequestId) {
                                        Message message = messageHandler.obtainMessage();
                                        message.obj = cityList;
                                        message.what = 1;

                                        messageHandler.sendMessage(message);
                                    }
                                } else {

                                    // No matches: the status row is put above the no-data row, the
                                    // same shape the timeout shows.
                                    cityList = new ArrayList();
                                    HashMap noDataRow = new HashMap();
                                    noDataRow.put("city", getResources().getString(R.string.tip_nodata_location));
                                    cityList.add(0, noDataRow);
                                    if ((MyApplication.getInstance().currentCity != null) &&
                                            (MyApplication.getInstance().currentCity.length() != 0)) {
                                        HashMap currentCityRow = new HashMap();
                                        currentCityRow.put("city", MyApplication.getInstance().currentCity);
                                        currentCityRow.put("latitude", ""+latitude);
                                        currentCityRow.put("longitude", ""+longitude);
                                        cityList.add(0, currentCityRow);
                                    } else {
                                        HashMap locationTipRow = new HashMap();
                                        locationTipRow.put("city", getResources().getString(R.string.tip_search_location));
                                        cityList.add(0, locationTipRow);
                                    }
                                    if (messageHandler.hasMessages(2)) {
                                        messageHandler.removeMessages(2);
                                    }
                                    if (searchRequestId == requestId) {
                                        Message message = messageHandler.obtainMessage();
                                        message.obj = cityList;
                                        message.what = 1;

                                        messageHandler.sendMessage(message);
                                    }
                                }
                            } else {
                                searching = false;
                                cityList = new ArrayList();
                                if ((MyApplication.getInstance().currentCity != null) &&
                                        (MyApplication.getInstance().currentCity.length() != 0)) {
                                    HashMap currentCityRow = new HashMap();
                                    currentCityRow.put("city", MyApplication.getInstance().currentCity);
                                    currentCityRow.put("latitude", ""+latitude);
                                    currentCityRow.put("longitude", ""+longitude);
                                    cityList.add(0, currentCityRow);
                                } else {
                                    HashMap locationTipRow = new HashMap();
                                    locationTipRow.put("city", getResources().getString(R.string.tip_search_location));
                                    cityList.add(0, locationTipRow);
                                }
                                if (messageHandler.hasMessages(2)) {
                                    messageHandler.removeMessages(2);
                                }
                                if (requestId == searchRequestId) {
                                    Message message = messageHandler.obtainMessage();
                                    message.obj = cityList;
                                    message.what = 1;

                                    messageHandler.sendMessage(message);
                                }
                                cancelSearchTimer();
                            }
                        } else {
                            // Offline: a single notice row is sent as message 3, which also lowers
                            // networkConnected on the UI side.
                            networkConnected = false;
                            cityList = new ArrayList();
                            HashMap noNetworkRow = new HashMap();
                            noNetworkRow.put("city", getResources().getString(R.string.network_state_location));
                            cityList.add(0, noNetworkRow);
                            if (messageHandler.hasMessages(2)) {
                                messageHandler.removeMessages(2);
                            }
                            if (searchRequestId == requestId) {
                                Message message = messageHandler.obtainMessage();
                                message.obj = cityList;
                                message.what = 3;

                                messageHandler.sendMessage(message);
                            }
                        }
                    } else {
                        // Empty text, for example after the clear button: the list shrinks to the
                        // status row alone and searching is lowered.
                        LocationActivity.this.searching = false;
                        LocationActivity.this.cityList = new ArrayList();
                        if ((MyApplication.getInstance().currentCity != null) &&
                                (MyApplication.getInstance().currentCity.length() != 0)) {
                            HashMap currentCityRow = new HashMap();
                            currentCityRow.put("city", MyApplication.getInstance().currentCity);
                            currentCityRow.put("latitude", ""+latitude);
                            currentCityRow.put("longitude", ""+longitude);
                            LocationActivity.this.cityList.add(0, currentCityRow);
                        } else {
                            HashMap locationTipRow = new HashMap();
                            locationTipRow.put("city", LocationActivity.this.getResources().getString(R.string.tip_search_location));
                            LocationActivity.this.cityList.add(0, locationTipRow);
                        }
                        if (LocationActivity.this.messageHandler.hasMessages(2)) {
                            LocationActivity.this.messageHandler.removeMessages(2);
                        }
                        if (startRequestId == LocationActivity.this.requestId) {
                            Logger.log("LocationActivity", "5" + LocationActivity.this.requestId);
                            Message message = LocationActivity.this.messageHandler.obtainMessage();
                            message.obj = LocationActivity.this.cityList;
                            message.what = 1;

                            LocationActivity.this.messageHandler.sendMessage(message);
                        }
                        // Releases the timer once this run ends. The run itself finishes normally.
                        cancelSearchTimer();
                    }
                }
            };
            // The task fires once, 1000 ms after the latest edit.
            if (LocationActivity.this.searchTimer != null) {
                LocationActivity.this.searchTimer.schedule(LocationActivity.this.searchTask, 1000);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

            // The snapshot is taken before the edit is applied.
            previousText = LocationActivity.this.searchInput.getText().toString();

        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

            // Raised on every edit and lowered only when message 1, 2 or 3 is handled. A keyboard
            // search pressed within the debounce window therefore only hides the keyboard and
            // leaves the search to the debounced task.
            searching = true;

        }
    };

    /**
     * Click handler for the clear and back buttons, keyed by view id.
     */
    @Override
    public void onClick(View paramView) {
        switch (paramView.getId()) {
            case R.id.ibtn_delete_location:
                // Clearing goes through textWatcher, so one second later the list is reduced to
                // the status row.
                searchInput.setText("");
                break;
            case R.id.ibtn_back_location:
                // The return-to-main request is used once and then reset. Without it, back leads
                // to SettingsActivity.
                if (MyApplication.getInstance().returnToMain == true) {
                    MyApplication.getInstance().returnToMain = false;
                    Intent intent = new Intent(appContext,MainActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent =  new Intent(appContext,SettingsActivity.class);
                    startActivity(intent);
                }
                // Finishing after starting the next screen, then overriding the transition, plays
                // the slide animations for this exit.
                finish();
                overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
        }
    }



    /**
     * Runs a search at once for the keyboard search action, or for IME_NULL, which hardware Enter
     * presses report, without the one-second debounce.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(final TextView v, int actionId,
                                      KeyEvent event) {
            if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                    || ((actionId == EditorInfo.IME_NULL))) {
                try {
                    WeatherTool.hideKeyboard(appContext,
                            LocationActivity.this.searchInput);
                    // Skipped while a search is pending; see onTextChanged. Incrementing requestId
                    // makes any in-flight debounced search drop its result, and refreshCityList
                    // shows the interim list first.
                    if (!LocationActivity.this.searching) {
                        LocationActivity.this.requestId += 1;
                        LocationActivity.this.refreshCityList();

                        // The lookup runs on its own thread to keep the blocking call off the main
                        // thread.
                        new Thread() {

                            @Override
                            public void run() {
                                // Stops a queued debounced search. The field keeps its reference
                                // until cancelSearchTimer clears it.
                                if (searchTimer != null) {
                                    searchTimer.cancel();
                                }
                                if (messageHandler.hasMessages(1)) {
                                    messageHandler.removeMessages(1);
                                }
                                if (messageHandler.hasMessages(2)) {
                                    messageHandler.removeMessages(2);
                                }
                                // This value guards only the offline branch. searchRequestId is
                                // taken after the network check.
                                long startRequestId = requestId;
                                if (DeviceManager.getInstance().isNetworkAvailable()) {
                                    // As in the debounced path, the timeout is armed before the
                                    // lookup and removed by whichever result arrives in time.
                                    scheduleTimeout(requestId);
                                    networkConnected = true;
                                    searching = true;
                                    String searchText = searchInput.getText()
                                            .toString().trim();
                                    long searchRequestId = requestId;
                                    if (!TextUtils.isEmpty(searchText)) {

                                        cityList = new ArrayList();
                                        cityList = WeatherTool.searchLocations(searchText,
                                                getAppContext().getResources().getConfiguration().locale.getLanguage());
                                        // Same row layout as the debounced search: the status row
                                        // first, then the matches, or the no-data row when there
                                        // are none.
                                        if ((cityList != null)
                                                && (cityList.size() != 0)) {
                                            if ((MyApplication.getInstance().currentCity != null)
                                                    && (MyApplication
                                                    .getInstance().currentCity.length() != 0)) {
                                                HashMap currentCityRow = new HashMap();
                                                currentCityRow.put(
                                                        "city",
                                                        MyApplication.getInstance().currentCity);
                                                currentCityRow.put(
                                                        "latitude", ""+latitude);
                                                currentCityRow.put(
                                                        "longitude", ""+longitude);
                                                cityList.add(0, currentCityRow);
                                            } else {
                                                HashMap locationTipRow = new HashMap();
                                                locationTipRow
                                                        .put("city",
                                                                getResources()
                                                                        .getString(
                                                                                R.string.tip_search_location));
                                                cityList.add(0,
                                                        locationTipRow);
                                            }
                                            if (messageHandler
                                                    .hasMessages(2)) {
                                                messageHandler
                                                        .removeMessages(2);
                                            }
                                            if (requestId == searchRequestId) {
                                                Logger.log("LocationActivity", "7" + requestId);
                                                Message message = messageHandler
                                                        .obtainMessage();
                                                message.obj = cityList;
                                                message.what = 1;
                                                messageHandler
                                                        .sendMessage(message);
                                            }
                                        } else {
                                            cityList = new ArrayList();
                                            HashMap noDataRow = new HashMap();
                                            noDataRow
                                                    .put("city",
                                                            getResources()
                                                                    .getString(
                                                                            R.string.tip_nodata_location));
                                            cityList.add(0, noDataRow);
                                            if ((MyApplication.getInstance().currentCity != null)
                                                    && (MyApplication
                                                    .getInstance().currentCity.length() != 0)) {
                                                HashMap currentCityRow = new HashMap();
                                                currentCityRow.put("city", MyApplication.getInstance().currentCity);
                                                currentCityRow.put("latitude", ""+latitude);
                                                currentCityRow.put("longitude", ""+longitude);
                                                cityList.add(0, currentCityRow);
                                            } else {
                                                HashMap locationTipRow = new HashMap();
                                                locationTipRow
                                                        .put("city",
                                                                getResources()
                                                                        .getString(
                                                                                R.string.tip_search_location));
                                                cityList.add(0,
                                                        locationTipRow);
                                            }
                                            if (messageHandler
                                                    .hasMessages(2)) {
                                                messageHandler
                                                        .removeMessages(2);
                                            }
                                            if (requestId == searchRequestId) {
                                                Logger.log("LocationActivity", "8" + requestId);
                                                Message message = messageHandler
                                                        .obtainMessage();
                                                message.obj = cityList;
                                                message.what = 1;

                                                messageHandler
                                                        .sendMessage(message);
                                            }
                                        }
                                    } else {
                                        // Empty text: only the status row is posted, and the
                                        // search timer is released.
                                        searching = false;
                                        cityList = new ArrayList();
                                        if ((MyApplication.getInstance().currentCity != null)
                                                && (MyApplication
                                                .getInstance().currentCity.length() != 0)) {
                                            HashMap currentCityRow = new HashMap();
                                            currentCityRow.put("city", MyApplication.getInstance().currentCity);
                                            currentCityRow.put("latitude", ""+latitude);
                                            currentCityRow.put("longitude", ""+longitude);
                                            cityList.add(0, currentCityRow);
                                        } else {
                                            HashMap locationTipRow = new HashMap();
                                            locationTipRow
                                                    .put("city",
                                                            getResources()
                                                                    .getString(
                                                                            R.string.tip_search_location));
                                            cityList.add(0,
                                                    locationTipRow);
                                        }
                                        if (messageHandler
                                                .hasMessages(2)) {
                                            messageHandler
                                                    .removeMessages(2);
                                        }
                                        if (requestId == searchRequestId) {
                                            Logger.log("LocationActivity", "9" + requestId);
                                            Message message = messageHandler
                                                    .obtainMessage();
                                            message.obj = cityList;
                                            message.what = 1;

                                            messageHandler
                                                    .sendMessage(message);
                                        }
                                        cancelSearchTimer();
                                    }
                                } else {
                                    // Offline: the notice row is sent as message 3 if this is
                                    // still the current request.
                                    networkConnected = false;
                                    cityList = new ArrayList();
                                    HashMap noNetworkRow = new HashMap();
                                    noNetworkRow
                                            .put("city",
                                                    getResources()
                                                            .getString(
                                                                    R.string.network_state_location));
                                    cityList.add(0, noNetworkRow);
                                    if (messageHandler
                                            .hasMessages(2)) {
                                        messageHandler
                                                .removeMessages(2);
                                    }
                                    if (requestId == startRequestId) {
                                        Logger.log("LocationActivity", "10" + requestId);
                                        Message message = messageHandler
                                                .obtainMessage();
                                        message.obj = cityList;
                                        message.what = 3;

                                        messageHandler.sendMessage(message);
                                    }
                                }
                            }
                        }.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Returning false lets the default editor handling run as well.
            return false;
        }
    };

    /**
     * Returns a city name for the last known fix, or null when there is no fix, no name or no
     * permission. Called on the refresh timer's thread. It also starts live updates so that later
     * fixes reach locationListener.
     */
    protected String findLastKnownCity() {
        try {
            // Coarse, low-power criteria with no altitude, bearing, speed or cost. Used only to
            // pick the provider passed to requestLocation.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(false);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setSpeedRequired(false);
            locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are considered. A null result means none is enabled, and
            // requestLocation then does nothing.
            String provider = locationManager.getBestProvider(criteria, true);
            // Without either permission it returns null at once and leaves locationCity unchanged.
            if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED
                    &&checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
                return null;
            }
            // The fix is always read from the network provider, whatever provider was chosen
            // above.
            lastLocation = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            ((Activity) appContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestLocation(provider);
                }
            });
            if ((lastLocation != null) && (appContext != null)) {
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
                // Reverse geocoding is tried first. An empty name falls back to
                // translateLocationName with the app language, and an empty fallback becomes null.
                String cityName = WeatherTool.reverseGeocode(appContext,
                        latitude, longitude);
                if (TextUtils.isEmpty(cityName)) {
                    this.locationCity = WeatherTool.translateLocationName(
                            latitude, longitude,
                            MyApplication.getInstance().getLanguage2());
                    if (TextUtils.isEmpty(this.locationCity)) {
                        this.locationCity = null;
                    }
                } else {
                    this.locationCity = cityName;
                }
            } else {
                this.locationCity = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.locationCity;
    }

    /**
     * Only onLocationChanged does work. Status and provider callbacks are ignored.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            try {
                if ((location != null) && (appContext != null)) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    Logger.log("LocationActivity","lat:"+latitude+"  lon"+longitude);
                    new Thread() {

                        public void run() {
                            try {
                                String cityName = WeatherTool
                                        .reverseGeocode(appContext, latitude,
                                                longitude);
                                if (TextUtils.isEmpty(cityName)) {
                                    locationCity = WeatherTool
                                            .translateLocationName(
                                                    latitude,
                                                    longitude,
                                                    MyApplication
                                                            .getInstance()
                                                            .getLanguage2());
                                    if (TextUtils.isEmpty(locationCity)) {
                                        locationCity = null;
                                    }
                                }else{
                                    locationCity = cityName;
                                }
                                // Published once the lookup has finished; the refresh timer then
                                // reads currentCity.
                                MyApplication.getInstance().currentCity = LocationActivity.this.locationCity;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * The order matters: appContext must be set before the views and timers use it, and the list
     * must exist before the refresh timer replaces row 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        MyApplication.getInstance().getActivities().add(this);
        // Every later use of appContext, in the adapter, the dialog and runOnUiThread, depends on
        // this assignment.
        appContext = this;
        // Clearing the city makes the refresh timer resolve it again for this screen.
        MyApplication.getInstance().currentCity = null;
        // The poll starts first so that networkConnected is updated from the first second.
        // initViews also checks the network directly for its initial row.
        startNetworkTimer();
        initViews();
        bindListeners();
        // Started after initViews because its task writes cityList row 0.
        startRefreshTimer();
        scheduleDialogCheck();
    }


    /**
     * Stops the repeating work so that no timer or location callback outlives the screen.
     */
    @Override
    protected void onDestroy() {
        MyApplication.getInstance().getActivities().remove(this);
        if (this.searchTimer != null) {
            this.searchTimer.cancel();
        }
        if (this.networkTimer != null) {
            this.networkTimer.cancel();
        }
        cancelRefreshTimer();
        if (this.locationManager != null) {
            // Unregisters the listener that requestLocation may have added. locationManager stays
            // null if findLastKnownCity never ran.
            this.locationManager.removeUpdates(locationListener);
        }
        // Resetting the counter changes which values pending background work compares against.
        this.requestId = 0L;
        super.onDestroy();
    }

    /**
     * Back either closes the open dialog or leaves for MainActivity (when returnToMain was set,
     * which is then cleared) or SettingsActivity. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        if (paramInt == KeyEvent.KEYCODE_BACK) {
            try {
                if ((this.dialog != null) && (this.dialog.isShowing())) {
                    this.dialog.dismiss();
                } else {
                    if (MyApplication.getInstance().returnToMain == true) {
                        MyApplication.getInstance().returnToMain = false;
                        Intent intent = new Intent(appContext, MainActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, SettingsActivity.class);
                        startActivity(intent);
                    }
                    finish();
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Back is always consumed here, so the default handling never finishes the activity a
            // second time.
            return true;
        }
        return super.onKeyDown(paramInt, paramKeyEvent);
    }

    /**
     * Activity.onTouchEvent only receives touches that no view consumed, so a tap on empty space
     * hides the keyboard while a focused view is attached to a window.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if ((event.getAction() == MotionEvent.ACTION_DOWN)
                && (getCurrentFocus() != null)
                && (getCurrentFocus().getWindowToken() != null)) {
            try {
                WeatherTool.hideKeyboard(appContext, searchInput);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Package-level access to the shared static list state, so that other classes in this package
     * can read and replace the rows, the adapter and the flags.
     */
    static List getCityList() {
        return cityList;
    }

    static Context getAppContext() {
        return appContext;
    }

    static boolean isDefaultLocation() {
        return defaultLocation;
    }

    static boolean isSearching() {
        return searching;
    }

    static boolean isNetworkConnected() {
        return networkConnected;
    }

    static CityListAdapter getCityAdapter() {
        return cityAdapter;
    }

    static ListView getCityListView() {
        return cityListView;
    }

    static void setCityList(List list) {
        cityList = list;
    }

    static void setCityAdapter(CityListAdapter adapter) {
        cityAdapter = adapter;
    }

    static void setDefaultLocation(boolean defaultLocation) {
        LocationActivity.defaultLocation = defaultLocation;
    }

    static void setSearching(boolean searching) {
        LocationActivity.searching = searching;
    }

    static void setNetworkConnected(boolean networkConnected) {
        LocationActivity.networkConnected = networkConnected;
    }

    /**
     * Instance-level counterparts that take the activity explicitly and read, write or invoke its
     * private fields and timer helpers.
     */
    static String getLocationCity(LocationActivity localLocationActivity) {
        return localLocationActivity.locationCity;
    }

    static long getRequestId(LocationActivity localLocationActivity) {
        return localLocationActivity.requestId;
    }

    static int getConnectedTicks(LocationActivity localLocationActivity) {
        return localLocationActivity.connectedTicks;
    }

    static int getDisconnectedTicks(LocationActivity localLocationActivity) {
        return localLocationActivity.disconnectedTicks;
    }

    static EditText getSearchInput(LocationActivity localLocationActivity) {
        return localLocationActivity.searchInput;
    }

    static double getLatitude(LocationActivity localLocationActivity) {
        return localLocationActivity.latitude;
    }

    static Handler getMessageHandler(LocationActivity localLocationActivity) {
        return localLocationActivity.messageHandler;
    }

    static Timer getSearchTimer(LocationActivity localLocationActivity) {
        return localLocationActivity.searchTimer;
    }

    static double getLongitude(LocationActivity localLocationActivity) {
        return localLocationActivity.longitude;
    }

    static void showLocationDialogOf(LocationActivity localLocationActivity) {
        localLocationActivity.showLocationDialog();
    }

    static void setLocationCity(LocationActivity localLocationActivity, String paramString) {
        localLocationActivity.locationCity = paramString;
    }

    static void setRequestId(LocationActivity localLocationActivity, long paramLong) {
        localLocationActivity.requestId = paramLong;
    }

    static void setConnectedTicks(LocationActivity localLocationActivity, int paramInt) {
        localLocationActivity.connectedTicks = paramInt;
    }

    static void setDisconnectedTicks(LocationActivity localLocationActivity, int paramInt) {
        localLocationActivity.disconnectedTicks = paramInt;
    }

    static void setLatitude(LocationActivity localLocationActivity, double paramDouble) {
        localLocationActivity.latitude = paramDouble;
    }

    static void setLongitude(LocationActivity localLocationActivity, double paramDouble) {
        localLocationActivity.longitude = paramDouble;
    }

    static void setSearchTimer(LocationActivity localLocationActivity, Timer paramTimer) {
        localLocationActivity.searchTimer = paramTimer;
    }

    static void cancelRefreshTimerOf(LocationActivity localLocationActivity) {
        localLocationActivity.cancelRefreshTimer();
    }

    static void cancelSearchTimerOf(LocationActivity localLocationActivity) {
        localLocationActivity.cancelSearchTimer();
    }

    static void scheduleTimeoutOf(LocationActivity localLocationActivity, long paramLong) {
        localLocationActivity.scheduleTimeout(paramLong);
    }
}
