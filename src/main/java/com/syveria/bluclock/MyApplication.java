/*
 * Holds process-wide shared state. The system creates this Application, onCreate stores it in a
 * static field, and other classes reach it through getInstance to read and write its public fields
 * directly. In this document the Bluetooth receiver writes screenOff and scanAllowed and reads
 * scanBlocked and appContext, and BaseActivity sets currentContext on each resume. Besides these
 * fields it keeps a lazily created activity list, a single wake lock and a private state number
 * behind accessors.
 */
package com.syveria.bluclock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import bluetooth.protocol.BleDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MyApplication extends Application {
    /**
     * Set in onCreate to the application object the system runs.
     */
    private static MyApplication instance;
    public String token;
    public String host;
    public String path;
    public boolean selected;
    public String currentMac;
    public String deviceName;
    public boolean isConnecting;
    public BleDevice lastDevice;
    public boolean firstRun;
    public int retryLimit;
    public boolean debug;
    public String region;
    public String language;
    /**
     * Set once in onCreate from getApplicationContext. The receiver passes it to
     * BluetoothLeController.init when the adapter turns on.
     */
    public Context appContext;
    public boolean started = false;
    public boolean paused = false;
    public List<String> keys = new ArrayList();
    public List<String> values = new ArrayList();
    public int pendingCount;
    /**
     * Read by the receiver: while this is true, turning the adapter on does not start a scan.
     */
    public boolean scanBlocked = false;
    public boolean notifyEnabled = false;

    public BleDevice currentDevice;
    /**
     * In this document it is written only by the receiver, on the screen on and screen off
     * broadcasts.
     */
    public boolean screenOff = false;
    public boolean active = true;
    public int counter = 0;
    /**
     * Unlike the other device fields, this one is created with the application instead of starting
     * as null.
     */
    public BleDevice defaultDevice = new BleDevice();
    public BleDevice selectedDevice;
    public boolean busy = false;
    public int errorCount = 0;
    public int retries = 0;
    public int offset = 0;
    public int index = 0;
    public boolean dirty = false;
    public boolean enabled = false;
    public int unit;
    public int mode = 1;
    public int step = 0;
    public HashMap<String, Object> weatherCache = null;
    public String format = null;
    public String prefix = null;
    public String suffix = null;
    public List<String> history = new ArrayList();
    public boolean saved = false;
    public boolean synced = false;
    public HashMap<String, Object> settings = new HashMap<>();
    public int level = 0;

    /**
     * Set to true by the receiver just before it starts a scan on adapter power-on.
     */
    public boolean scanAllowed = true;

    public boolean visible = true;
    public int width = 0;
    public int height = 0;
    public int rows = 0;
    public int cols = 0;
    public int padding = 0;
    public int margin = 0;
    public int border = 0;
    public int gap = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public int maxWidth = 0;
    public int maxHeight = 0;
    public int minWidth = 0;
    public int minHeight = 0;
    public int radius = 0;
    public int alpha = 0;
    public int duration = 0;
    public int delay = 0;
    public int timeout = 0;
    public int interval = 0;
    public boolean autoplay = false;
    public int priority = 0;

    /**
     * Holds the most recently resumed BaseActivity and is replaced on each resume.
     */
    public Context currentContext;
    public Context serviceContext;
    public int version = 2;
    public int code = 0;
    public int total = 0;
    public int sequence = 0;
    public String appUnit = "c";
    public boolean bgUpdate = true;
    public boolean autoLocation = true;
    public String autoCityName;
    public String manualCityName;
    public String selectedCityName;
    public String currentCity;
    public String searchKeyword;
    public boolean returnToMain = false;
    public boolean needRedraw = false;
    public boolean settingsChanged = false;
    public String todayIcon;
    public boolean locationWeatherLoaded = false;
    public boolean navigatingAway = false;
    public boolean cityPickerOpen = false;
    public HashMap<String, Integer> deviceStates = new HashMap<>();
    public List<String> alarmDays = new ArrayList<>();
    public boolean isOnlyAlarm = false;
    public boolean isEveryDay = false;
    public boolean responseTimedOut = false;
    public boolean refreshRequested = true;
    public boolean appForeground = false;
    public boolean returnToWeather = false;
    public int resumeCount = 0;
    public boolean verifying = false;
    public boolean pairing = false;
    public boolean passwordChecking = false;
    public boolean autoConnect = false;
    public String storedPassword;
    public String newPassword;
    public BleDevice connectDevice;
    public BleDevice currentPairingDevice;
    public BleDevice pendingDevice;
    public List<String> cityTimeZones = new ArrayList<>();
    public List<String> citySearches = new ArrayList<>();
    /**
     * Two alarms, each with state, hour, minute and snooze values plus seven day fields numbered 0
     * to 6.
     */
    public int alarm1State, alarm1Hour, alarm1Minute, alarm1Snooze;
    public int alarm1Day0, alarm1Day1, alarm1Day2, alarm1Day3, alarm1Day4, alarm1Day5, alarm1Day6;
    public int alarm2State, alarm2Hour, alarm2Minute, alarm2Snooze;
    public int alarm2Day0, alarm2Day1, alarm2Day2, alarm2Day3, alarm2Day4, alarm2Day5, alarm2Day6;
    public boolean editingAlarm1;
    public String snoozeLabel;
    public int dateFormat, timeFormat, autoMode, keyTone, backlightBrightness, backlightDuration;
    public int timeZoneMode, timeZoneFlag, timeZoneCityIndex;
    public int deviceType;
    public boolean isDisconnect = false;
    public boolean refreshOnResume = false;
    public boolean pendingReturn = false;
    public boolean pendingSync = false;
    public boolean disconnectRequested = false;
    public int activityIndex = 0;
    public int clickedDeviceType = 0;
    public String devicePassword;
    public boolean ignoreDisconnect = false;
    public boolean pairingConnect = false;
    public boolean scanEnabled = true;
    public boolean returnToPairing = false;
    public boolean showNewDevicePrompt = false;
    public boolean setupRunning = false;
    public boolean needsRefresh = false;
    /**
     * Only setWakeLock creates, acquires and releases this lock.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Only getState and setState touch this value; nothing here gives its values a meaning.
     */
    private int state = 0;
    /**
     * Null until the first getActivities call creates it.
     */
    private ArrayList<Activity> activities;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android creates the Application and runs this before any activity or receiver of the
        // app, so getInstance returns null only for code that runs earlier.
        instance = this;
        appContext = getApplicationContext();
    }

    public void exitApp() {
        try {
            // Each activity in the list is finished before the process ends with status 0. If
            // anything throws, the trace is printed and the process is not ended.
            Iterator<Activity> it = getActivities().iterator();
            while (it.hasNext()) {
                it.next().finish();
            }
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Activity> getActivities() {
        // The same list object is returned on every call, so callers add and remove activities on
        // it directly.
        if (this.activities == null) {
            this.activities = new ArrayList<>();
        }
        return this.activities;
    }

    public Context getCurrentContext() {
        return this.currentContext;
    }

    public String getLanguage2() {
        // Reads the default locale at call time and returns a language code such as "en". It does
        // not use the language field.
        return Locale.getDefault().getLanguage();
    }

    public int getState() {
        return this.state;
    }

    /**
     * Turning on always makes and acquires a fresh lock; one already held is released first, so
     * at most one lock is held.
     */
    public void setWakeLock(Context ctx, boolean enabled) {
        if (enabled) {
            if (this.wakeLock != null) {
                this.wakeLock.release();
            }
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off.
            // ON_AFTER_RELEASE makes the screen stay on a little longer once the lock is released.
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Bluclock:tag");
            this.wakeLock.acquire();
            return;
        }
        // Turning off releases the held lock and clears the field, so a second off call does
        // nothing.
        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }
    }

    public void setCurrentContext(Context context) {
        // Called by BaseActivity.onResume, so the value follows the most recently resumed
        // activity.
        this.currentContext = context;
    }

    public void setState(int state) {
        this.state = state;
    }
}
