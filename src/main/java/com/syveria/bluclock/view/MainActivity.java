/*
 * Hosts a two-page ViewPager (weather page, then device page) and drives the weather sync to
 * nearby BLE clocks. On start it walks a prompt chain, location permission then GPS then Bluetooth
 * permission, that always ends in startScan, whatever the user grants. DeviceManager calls
 * onUpdate; when refreshRequested is true it clears the flag, and processRecords picks the next
 * reachable device to connect. The controller's reply lands in onResult, which checks the password
 * and starts a chain of sendCommand steps. Each step is started by the previous step's callback
 * and guarded by a 5 s response timer. The static sharedData, waitingResponse and the
 * MyApplication fields are the state shared across these callbacks, which run on timer, BLE and UI
 * threads.
 */
package com.syveria.bluclock.view;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.bluetoothTool.BleBroadcastReceiver;
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;
import com.syveria.bluclock.service.DataUpdateService;

import bluetooth.protocol.BleDevice;

import bluetooth.device.DeviceManager;
import bluetooth.device.DeviceUpdateListener;

import bluetooth.scan.BeaconScanner;
import bluetooth.scan.ThreadHelper;

import app.ble.db.BleDevicesDao;
import app.weather.model.CurrentWeather;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import util.Logger;
import util.PermissionDialogs;
import util.PrefsUtil;
import util.WeatherTool;

/**
 * MainActivity：主入口与 ViewPager 容器。
 * 负责权限申请、蓝牙扫描、天气命令调度、设备同步与 ViewPager 分页管理。
 */
public class MainActivity extends FragmentActivity
        implements DeviceUpdateListener, BluetoothLeController.AccountCallback,
                   BluetoothLeController.ConnectionListener {

    /**
     * Set to this activity in initLaunchers. Timer and BLE callbacks cast it to Activity to reach
     * runOnUiThread, so it must be assigned before any of them fire.
     */
    public static Context       appContext;
    /**
     * True while a sent command awaits its reply. The 5 s response timer reads it to decide
     * whether to disconnect, and each success callback clears it before moving to the next step.
     */
    public static boolean       waitingResponse = false;
    /**
     * Assigned in initViews from R.id.rl_main.
     */
    public static RelativeLayout rlMain;
    public static boolean       deviceConnected;

    // -----------------------------------------------------------------------
    // 跨页面静态共享数据（天气缓存等）
    // -----------------------------------------------------------------------
    protected static final HashMap<String, Object> sharedData = new HashMap<>();

    // -----------------------------------------------------------------------
    // ViewPager / Fragment
    // -----------------------------------------------------------------------
    private ViewPager          viewPager;
    /**
     * Order sets the page indexes, 0 for the weather fragment and 1 for the device fragment; the
     * adapter, the dots and onResume all rely on it.
     */
    private List<Fragment>     fragments = new ArrayList<>();
    /**
     * Holds one RadioButton per page; child index, id and tag all equal the page index.
     */
    private RadioGroup         dotGroup;

    // -----------------------------------------------------------------------
    // Activity Result API 启动器
    // -----------------------------------------------------------------------
    private ActivityResultLauncher<String[]> locationPermissionLauncher;
    /**
     * Registered in initLaunchers during onCreate, because registerForActivityResult must be
     * called before the activity reaches STARTED.
     */
    private ActivityResultLauncher<Intent>   locationSettingsLauncher;
    private ActivityResultLauncher<String[]> blePermissionLauncher;
    private ActivityResultLauncher<Intent>   bluetoothSettingsLauncher;

    // -----------------------------------------------------------------------
    // 广播接收器
    // -----------------------------------------------------------------------
    private BleBroadcastReceiver bleReceiver;

    // -----------------------------------------------------------------------
    // 天气日期
    // -----------------------------------------------------------------------
    private Date lastDate;

    // -----------------------------------------------------------------------
    // 对话框
    // -----------------------------------------------------------------------
    private AlertDialog dialog;
    /**
     * Position in the reachable-device list, kept across the recursive calls of one pass and
     * across the connect that ends a pass. Every path that connects nothing resets it to 0.
     */
    private int         recordIndex = 0;
    /**
     * Counts onUpdate calls made while refreshRequested is false and no device is connected; the
     * seventh call in a row forces refreshRequested back to true.
     */
    private int         retryCount  = 0;

    // -----------------------------------------------------------------------
    // 定时器
    // -----------------------------------------------------------------------
    private Timer commandTimer;
    /**
     * Created by startResponseTimer for each guarded command and set to null when cancelled, so a
     * null value means no timeout is pending.
     */
    private Timer responseTimer;
    /**
     * Started only by removeDeviceForRepair and cancelled by onSyncCompleteReply; it is not set to
     * null afterwards.
     */
    private Timer connectTimer;

    /**
     * Created in initViews; onStateChanged calls it when a connection ends, so initViews must run
     * before any state change arrives.
     */
    MyDeciveFramentActivity deviceFragment;

    /**
     * 关闭警告对话框。
     */
    private void dismissDialog() {
        // The reference is cleared only when the dialog was showing, so a dialog that is already
        // hidden stays referenced until the next dismissDialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * 取消响应定时器。
     */
    private void cancelResponseTimer() {
        // Also called from inside the timer's own task, where Timer.cancel lets the running task
        // finish and stops later runs.
        if (responseTimer != null) {
            responseTimer.cancel();
            responseTimer = null;
        }
    }

    /**
     * 依次检查设备列表，连接需要更新天气的设备。
     */
    private void processRecords(ArrayList<BleDevice> recordList) {
        // Each call examines only recordList[recordIndex]. It either connects that device and
        // leaves recordIndex on it, or moves to the next index by recursion. At the end of the
        // list, or on a null, empty, failing or unusable input, it sets recordIndex to 0 and
        // refreshRequested to true so the next onUpdate can start a new pass.
        if (recordList != null && recordList.size() > 0) {
            if (recordIndex < recordList.size()) {
                try {
                    BleDevice record = recordList.get(recordIndex);
                    // The device stores a two-digit year, so getYear 24, month 5, day 3, hour 9,
                    // minute 7 gives "2024-5-3 9:7". The lenient numeric parse below still reads
                    // this with the padded pattern.
                    String timeStr = record.getYear() + 2000 + "-" + record.getMonth() + "-" + record.getDay() + " "
                            + record.getHour() + ":" + record.getMinute();

                    // Only devices with error 0 are candidates; saveDeviceState sets error 1 after
                    // a failed password check, so such a device is skipped until it passes again.
                    if (record.getError() == 0) {
                        if (sharedData != null) {
                            // When no "current" entry is cached, lastDate keeps the value from an
                            // earlier pass or command.
                            CurrentWeather currentData = (CurrentWeather) sharedData.get("current");
                            if (currentData != null) {
                                lastDate = WeatherTool.parseDateTime(currentData.getLastTime());
                            }
                        }

                        Date recordDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(timeStr);
                        String address = record.getDevice().getAddress();
                        // An empty address or a missing deviceStates map ends the whole pass, not
                        // just this record.
                        if (!TextUtils.isEmpty(address) && MyApplication.getInstance().deviceStates != null) {
                            // A device missing from deviceStates counts as 1, so it is only
                            // connected when the weather is newer than its last update. A stored 0
                            // forces a connection whatever the dates.
                            int syncState = 1;
                            if (MyApplication.getInstance().deviceStates.containsKey(address)) {
                                syncState = MyApplication.getInstance().deviceStates.get(address);
                            }

                            if (syncState == 0) {
                                // The app state is set to 0 before connecting; onResult and the
                                // command callbacks read it to choose between the repair, pairing
                                // and plain sync paths.
                                MyApplication.getInstance().setState(0);
                                // selectedDevice is the device every later command callback reads
                                // and writes, so it must be set before connect triggers onResult.
                                MyApplication.getInstance().selectedDevice = record;
                                MyApplication.getInstance().pendingDevice  = record;
                                BluetoothLeController.getInstance().connect(MyApplication.getInstance().selectedDevice.getDevice());
                            } else {
                                // Connects only when the weather's last time is strictly later
                                // than the device's stored time. For example, weather at 10:30
                                // against a record at 10:00 connects, while equal times move on to
                                // the next device.
                                if (lastDate.compareTo(recordDate) > 0) {
                                    MyApplication.getInstance().setState(0);
                                    MyApplication.getInstance().selectedDevice = record;
                                    MyApplication.getInstance().pendingDevice  = record;
                                    BluetoothLeController.getInstance().connect(MyApplication.getInstance().selectedDevice.getDevice());
                                } else {
                                    if (recordIndex < recordList.size() - 1) {
                                        recordIndex++;
                                        // Recursion depth is bounded by the list size, because
                                        // each call either connects or advances the index by one.
                                        processRecords(recordList);
                                    } else {
                                        recordIndex = 0;
                                        MyApplication.getInstance().refreshRequested = true;
                                    }
                                }
                            }
                        } else {
                            recordIndex = 0;
                            MyApplication.getInstance().refreshRequested = true;
                        }
                    } else {
                        if (recordIndex < recordList.size() - 1) {
                            recordIndex++;
                            processRecords(recordList);
                        } else {
                            recordIndex = 0;
                            MyApplication.getInstance().refreshRequested = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    recordIndex = 0;
                    MyApplication.getInstance().refreshRequested = true;
                }
            } else {
                recordIndex = 0;
                MyApplication.getInstance().refreshRequested = true;
            }
        } else {
            recordIndex = 0;
            MyApplication.getInstance().refreshRequested = true;
        }
    }

    /**
     * 检测位置权限。
     */
    private void checkLocationPermission() {
        // A stored 0 takes the first-time prompt, and requestFirstLocationPermission stores 1 so
        // later launches take the other branch. Both branches lead to checkGpsPermission, then
        // checkBlePermission, then startScan.
        if (PrefsUtil.getInt(this, "firstLocationP") == 0) {
            PermissionDialogs.showLocationDialog(this, this::requestFirstLocationPermission);
        } else {
            if (PermissionDialogs.isLocationPermissionMissing(this)) {
                PermissionDialogs.showLocationDialog(this, this::requestLocationPermission);
            } else {
                checkGpsPermission();
            }
        }
    }

    /**
     * 检测蓝牙权限。
     */
    private void checkBlePermission() {
        // Runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions exist only from API 31. Below
        // that, the prompt is skipped and the key is stored as 10, which is nonzero, so later
        // launches also skip the first-time branch.
        if (PrefsUtil.getInt(appContext, "firstBleP") == 0) {
            // 首次蓝牙权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PermissionDialogs.showBleDialog(this, this::requestFirstBlePermission);
            } else {
                PrefsUtil.putInt(appContext, "firstBleP", 10);
                startScan();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (PermissionDialogs.isBluetoothPermissionMissing(this)) {
                    PermissionDialogs.showBleDialog(this, this::requestBlePermission);
                } else {
                    startScan();
                }
            } else {
                startScan();
            }
        }
    }

    /**
     * 发送同步完成指令，收到回复后允许下一轮刷新。
     */
    private void sendSyncComplete() {
        // Any reply byte counts as the end of the sync. It clears the response guard and releases
        // refreshRequested so onUpdate may start the next pass; sendCommand(-1) reaches here.
        BluetoothLeController.getInstance().syncSuccess(new BluetoothLeController.SuccessCallback() {
            @Override public void onResult(byte result) {
                MainActivity.waitingResponse = false;
                MainActivity.this.cancelResponseTimer();
                MyApplication.getInstance().refreshRequested = true;
            }
        }, null);
    }

    /**
     * 初始化蓝牙并开始扫描。
     */
    private void startScan() {
        // Scanning starts only through onBleEnabledResult after the controller reports its init
        // result.
        BluetoothLeController.getInstance().init(appContext, this::onBleEnabledResult);
    }

    /**
     * 初始化页面、Activity Result 启动器和缓存数据。
     */
    private void initLaunchers() {
        // Must run first in onCreate: initViews needs the inflated layout, and it also needs
        // appContext for dpToPx and the dialogs.
        MyApplication.getInstance().appForeground = true;
        setContentView(R.layout.activity_main);
        appContext = this;
        MyApplication.getInstance().getActivities().add(this);
        MyApplication.getInstance().currentContext = appContext;

        // Both permission results, location and Bluetooth, only continue the prompt chain; the
        // granted map is never read.
        locationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onLocationPermissionsResult);

        locationSettingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onLocationSettingsResult);

        blePermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onBlePermissionsResult);

        bluetoothSettingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                MainActivity::onPairingResult);

        // 从应用缓存恢复天气数据到 sharedData
        if (MyApplication.getInstance().weatherCache != null) {
            // Cleared first so keys missing from the cache do not survive from an earlier load.
            sharedData.clear();
            sharedData.putAll(MyApplication.getInstance().weatherCache);
        }
    }

    /**
     * Returning from the Bluetooth settings screen does not re-check the adapter;
     * onBleEnabledResult is not called again from here.
     */
    private static void onPairingResult(ActivityResult result) {
        // 从蓝牙设置页返回后无需处理。
    }

    /**
     * 验证下位机密码是否正确。
     *
     * @param data       从蓝牙设备获取的数据
     * @param device 当前连接设备
     * @return true=密码正确，false=密码错误
     */
    private boolean verifyDevicePassword(byte[] data, BleDevice device) {
        // 从第14-19个字节获取下位机密码
        byte[] devicePasswordBytes = new byte[6];
        // Bytes 13 to 18 hold the clock's six-byte code; onResult has already rejected replies
        // shorter than 19 bytes, so these indexes are in range.
        devicePasswordBytes[0] = data[13];
        devicePasswordBytes[1] = data[14];
        devicePasswordBytes[2] = data[15];
        devicePasswordBytes[3] = data[16];
        devicePasswordBytes[4] = data[17];
        devicePasswordBytes[5] = data[18];

        String deviceCode = new String(devicePasswordBytes, Charset.defaultCharset());
        Logger.info("MainActivity", "下位机密码：******");

        BleDevicesDao bleDeviceDao = new BleDevicesDao(appContext);
        String password = null;
        if (device != null) {
            // The stored password is looked up by device address and is kept unpadded in
            // storedPassword before any padding below.
            password = bleDeviceDao.getPassword(device.getDevice().getAddress());
            MyApplication.getInstance().storedPassword = password;
        }
        Logger.info("MainActivity", "上位机储存密码：" + (password != null ? "******" : null));

        boolean equalPassword = false;
        // A null stored password, or a null device, always yields false.
        if (password != null) {
            // Only passwords of 1 to 5 chars are padded with zero bytes. For example, stored
            // "1234" becomes '1','2','3','4',0,0 so it can equal a code the clock pads the same
            // way. An empty or longer password is compared as it is.
            if (password.length() != 0 && password.length() < 6) {
                // 保证密码是6位的
                byte[] pwd = new byte[6];
                byte[] pwdBytes = password.getBytes();
                Logger.info("MainActivity", "上位机储存密码不足六位：******");
                for (int i = 0; i < 6; i++) {
                    if (i < pwdBytes.length) {
                        pwd[i] = pwdBytes[i];
                    } else {
                        pwd[i] = 0;
                    }
                }
                password = new String(pwd, Charset.defaultCharset());
            }
            Logger.info("MainActivity", "上位机储存密码补足六位后：******");
            // Both sides are decoded with the default charset, so the match is on the decoded
            // strings, not on raw bytes.
            equalPassword = password.equals(deviceCode);
        }
        Logger.info("MainActivity", "下位机密码是否正确：" + equalPassword);
        return equalPassword;
    }

    /**
     * 检测 GPS 开关状态。
     */
    private void checkGpsPermission() {
        // gpsOpen is read before the dialog and captured by the lambda, so handleGpsPromptResult
        // sees the state from before the prompt.
        boolean gpsOpen = DeviceManager.getInstance().isGpsEnabled();
        if (PrefsUtil.getInt(this, "firstGpsP") == 0) {
            PermissionDialogs.showGpsDialog(this, requested -> handleGpsPromptResult(gpsOpen, requested));
        } else {
            if (gpsOpen) {
                checkBlePermission();
            } else {
                PermissionDialogs.showGpsDialog(this, this::openLocationSettings);
            }
        }
    }

    /**
     * 后台服务是否已运行。
     */
    private boolean isDataServiceRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at no more than 30 services; from API 26 this call returns only the caller's own
        // services, which is enough to find DataUpdateService.
        List<ActivityManager.RunningServiceInfo> rsi = am.getRunningServices(30);

        if (rsi.size() <= 0) {
            return false;
        }
        for (int i = 0; i < rsi.size(); i++) {
            // Matches on the full class name, so only DataUpdateService counts as running.
            if (rsi.get(i).service.getClassName().equals(DataUpdateService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 首次位置权限提示结果。
     */
    private void requestFirstLocationPermission(boolean requested) {
        // The key is stored as 1 whether or not the user agrees, so the first-time prompt appears
        // once.
        PrefsUtil.putInt(appContext, "firstLocationP", 1);
        if (requested) {
            locationPermissionLauncher.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
        } else {
            checkGpsPermission();
        }
    }

    /**
     * 位置权限提示结果。
     */
    private void requestLocationPermission(boolean requested) {
        if (requested) {
            locationPermissionLauncher.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
        } else {
            checkGpsPermission();
        }
    }

    /**
     * 首次蓝牙权限提示结果。
     */
    private void requestFirstBlePermission(boolean requested) {
        // The key is stored as 1 before the choice is acted on; declining still starts the scan.
        PrefsUtil.putInt(appContext, "firstBleP", 1);
        if (requested) {
            blePermissionLauncher.launch(new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            });
        } else {
            startScan();
        }
    }

    /**
     * 蓝牙权限提示结果。
     */
    private void requestBlePermission(boolean requested) {
        if (requested) {
            blePermissionLauncher.launch(new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            });
        } else {
            startScan();
        }
    }

    /**
     * 首次 GPS 提示结果。
     */
    private void handleGpsPromptResult(boolean gpsOpen, boolean requested) {
        // Marks the first GPS prompt as shown. When GPS is already on, or the user declines, the
        // chain goes straight on to Bluetooth.
        PrefsUtil.putInt(appContext, "firstGpsP", 1);
        if (requested) {
            if (gpsOpen) {
                checkBlePermission();
            } else {
                // Opens the system location settings; onLocationSettingsResult continues with
                // checkBlePermission after the user returns.
                locationSettingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        } else {
            checkBlePermission();
        }
    }

    /**
     * GPS 提示结果，需要时打开位置设置。
     */
    private void openLocationSettings(boolean requested) {
        if (requested) {
            locationSettingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            checkBlePermission();
        }
    }

    /**
     * 蓝牙初始化结果：已开启则开始扫描，否则提示打开蓝牙。
     */
    private void onBleEnabledResult(boolean enabled) {
        // A false init result ends here with no scan and no dialog.
        if (enabled) {
            // Init succeeded but the adapter is off, so the user is offered the Bluetooth settings
            // screen instead.
            if (BluetoothLeController.getInstance().isBluetoothEnabled()) {
                BluetoothLeController.getInstance().startScan();
            } else {
                showBleDialog();
            }
        }
    }

    private void onLocationPermissionsResult(Map<String, Boolean> result) {
        checkGpsPermission();
    }

    private void onLocationSettingsResult(ActivityResult result) {
        checkBlePermission();
    }

    private void onBlePermissionsResult(Map<String, Boolean> result) {
        startScan();
    }

    /**
     * 同步完成指令的回调，取消连接超时定时器。
     */
    private void onSyncCompleteReply(byte result) {
        // Cancelling stops the 5 s disconnect that removeDeviceForRepair scheduled. The timer is
        // left non-null, and cancelling it again has no effect.
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        waitingResponse = false;
        // Releases the pass so onUpdate may start a new one after the repair path.
        MyApplication.getInstance().refreshRequested = true;
    }

    /**
     * 关闭进度弹框并显示修复设备的提示。
     */
    private void showRepairTip() {
        // Tears down the device page's connect progress: the dialog, its timer and its
        // dialogShowing flag.
        if (MyDeciveFramentActivity.progressDialog != null && MyDeciveFramentActivity.progressDialog.isShowing()) {
            MyDeciveFramentActivity.progressDialog.dismiss();
        }
        if (MyDeciveFramentActivity.connectTimer != null) {
            MyDeciveFramentActivity.dialogShowing = false;
            MyDeciveFramentActivity.connectTimer.cancel();
        }
        // The attempt ends here, as on its timeout, so the clock's hang-up does not reconnect.
        MyApplication.getInstance().setState(0);
        MyApplication.getInstance().isConnecting = false;
        MyDeciveFramentActivity.canClick = true;

        DeviceManager.getInstance().setChanged(false);
        MyDeciveFramentActivity.shouldRefresh = true;

        WeatherTool.showInfoDialog(appContext,
                getResources().getString(R.string.tip_repair_mydevice),
                getResources().getString(R.string.toast_ok));
    }

    /**
     * 将当前设备标记为错误并保存。
     */
    private static void saveDeviceState() {
        // Runs in the background from markDeviceError; it persists error 1 on selectedDevice so
        // processRecords skips that device in later passes.
        MyApplication.getInstance().selectedDevice.setError(1);
        DeviceManager.getInstance().replaceDevice(MyApplication.getInstance().selectedDevice);
    }

    /**
     * 发送时间同步命令。
     */
    private void sendSyncCommand() {
        // Command 0 is the time sync, the first step of the chain after the optional timezone
        // read.
        sendCommand(0);
    }

    /**
     * Reply to command 4. Each field is read only when its index is below data.length, so a short
     * packet leaves the later fields at their previous values.
     */
    private void parseStatusPacket(byte[] data) {
        waitingResponse = false;
        cancelResponseTimer();
        for (int i = 0; i < data.length; i++) {
            if (i == 3) {
                // Byte 3 is a bit set: 0x01 unit, 0x02 date format, 0x04 time format, 0x08 auto
                // mode, 0x40 key tone; each is stored as 0 or 1.
                MyApplication.getInstance().unit = (data[3] & 0x01) == 0 ? 0 : 1;
                MyApplication.getInstance().dateFormat = (data[3] & 0x02) == 0 ? 0 : 1;
                MyApplication.getInstance().timeFormat = (data[3] & 0x04) == 0 ? 0 : 1;
                MyApplication.getInstance().autoMode = (data[3] & 0x08) == 0 ? 0 : 1;
                MyApplication.getInstance().keyTone = (data[3] & 0x40) == 0 ? 0 : 1;
            } else if (i == 6) {
                // Bit 0x80 is the alarm's on flag, and bits 0x01 to 0x40 map to Day0 to Day6. For
                // example, 0x83 gives state 1, Day0 1, Day1 1 and the rest 0.
                MyApplication.getInstance().alarm1State = (data[6] & 0x80) == 0 ? 0 : 1;
                MyApplication.getInstance().alarm1Day6 = (data[6] & 0x40) == 0 ? 0 : 1;
                MyApplication.getInstance().alarm1Day5 = (data[6] & 0x20) == 0 ? 0 : 1;
                MyApplication.getInstance().alarm1Day4 = (data[6] & 0x10) == 0 ? 0 : 1;
                MyApplication.getInstance().alarm1Day3 = (data[6] & 0x08) == 0 ? 0 : 1;
                MyApplication.getInstance().alarm1Day2 = (data[6] & 0x04) == 0 ? 0 : 1;
                MyApplication.getInstance().alarm1Day1 = (data[6] & 0x02) == 0 ? 0 : 1;
                MyApplication.getInstance().alarm1Day0 = (data[6] & 0x01) == 0 ? 0 : 1;
            } else if (i == 7) {
                // Masked with 0xFF so values 128 to 255 stay positive.
                MyApplication.getInstance().alarm1Snooze = data[7] & 0xFF;
            } else if (i == 8) {
                MyApplication.getInstance().alarm1Minute = data[8] & 0xFF;
            } else if (i == 9) {
                MyApplication.getInstance().alarm1Hour = data[9] & 0xFF;
            } else if (i == 10) {
                MyApplication.getInstance().alarm2State = (data[10] & 0x80) == 0 ? 0 : 1;
                MyApplication.getInstance().alarm2Day6 = (data[10] & 0x40) == 0 ? 0 : 1;
                MyApplication.getInstance().alarm2Day5 = (data[10] & 0x20) == 0 ? 0 : 1;
                MyApplication.getInstance().alarm2Day4 = (data[10] & 0x10) == 0 ? 0 : 1;
                MyApplication.getInstance().alarm2Day3 = (data[10] & 0x08) == 0 ? 0 : 1;
                MyApplication.getInstance().alarm2Day2 = (data[10] & 0x04) == 0 ? 0 : 1;
                MyApplication.getInstance().alarm2Day1 = (data[10] & 0x02) == 0 ? 0 : 1;
                MyApplication.getInstance().alarm2Day0 = (data[10] & 0x01) == 0 ? 0 : 1;
            } else if (i == 11) {
                MyApplication.getInstance().alarm2Snooze = data[11] & 0xFF;
            } else if (i == 12) {
                MyApplication.getInstance().alarm2Minute = data[12] & 0xFF;
            } else if (i == 13) {
                MyApplication.getInstance().alarm2Hour = data[13] & 0xFF;
            } else if (i == 4) {
                // The stored brightness is the raw byte times 1.25, cut to an int; for example, 80
                // gives 100.
                MyApplication.getInstance().backlightBrightness = (int) (data[4] * 1.25);
            } else if (i == 5) {
                MyApplication.getInstance().backlightDuration = data[5];
            }
        }
        // Opens the device screen with mode 1 once the packet is stored.
        MyDeciveFramentActivity.startDeviceActivity(1, appContext);
    }

    /**
     * 主页面 ViewPager 滑动到对应的页面。
     */
    private void onDotChecked(RadioButton radioButton, CompoundButton buttonView, boolean isChecked) {
        // The tag holds the page index. onPageSelected then checks the same button, which is
        // already checked, so no second callback follows.
        if (isChecked) {
            viewPager.setCurrentItem((Integer) radioButton.getTag());
        }
    }

    private void onOpenBluetoothSettings(View v) {
        // The dialog is closed before launching, so returning from settings finds no stale prompt.
        dismissDialog();
        bluetoothSettingsLauncher.launch(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    private void onCancelBlePrompt(View v) {
        dismissDialog();
    }

    /**
     * Clears pairing and autoConnect, sets passwordChecking, and starts a 5 s timer. If the timer
     * is not cancelled by onSyncCompleteReply, it disconnects the GATT and dismisses the progress
     * dialog. The device in selectedDevice is then removed and the repair tip is shown.
     */
    private void removeDeviceForRepair() {
        // passwordChecking stays true on this path; only a later matching password in onResult
        // clears it.
        MyApplication.getInstance().pairing        = false;
        MyApplication.getInstance().passwordChecking = true;
        MyApplication.getInstance().autoConnect    = false;

        // Fallback for when the sync-complete reply never arrives; onSyncCompleteReply cancels it.
        connectTimer = new Timer();
        connectTimer.schedule(new TimerTask() {
            @Override public void run() {
                ((Activity) appContext).runOnUiThread(
                        () -> disconnectGatt()
                );
            }
            // Drops the link and releases refreshRequested even without a reply, and closes the
            // device page's progress dialog.
            private static void disconnectGatt() {
                if (BluetoothLeController.getInstance().gatt != null) {
                    BluetoothLeController.getInstance().gatt.disconnect();
                    BluetoothLeController.getInstance().connected = false;
                }
                MyApplication.getInstance().refreshRequested = true;
                if (MyDeciveFramentActivity.progressDialog != null && MyDeciveFramentActivity.progressDialog.isShowing()) {
                    MyDeciveFramentActivity.progressDialog.dismiss();
                }
            }
        }, 5000);

        // Tells the clock the exchange is over before the device is removed; the reply goes to
        // onSyncCompleteReply.
        BluetoothLeController.getInstance().syncSuccess(
                this::onSyncCompleteReply,
                null
        );

        // The device leaves the list at once, without waiting for the reply or the timeout.
        DeviceManager.getInstance().removeDevice(MyApplication.getInstance().selectedDevice);

        ((Activity) appContext).runOnUiThread(this::showRepairTip);
    }

    private void markDeviceError() {
        // Saving runs off the calling thread; the sync-complete command below does not wait for
        // it.
        ThreadHelper.runInBackground(MainActivity::saveDeviceState);
        // The guard is set before sendCommand, which arms it again when its 350 ms delay ends.
        waitingResponse = true;
        startResponseTimer();
        sendCommand(-1);
    }

    private void readDeviceStatus() {
        // Command 4 itself arms no timeout; its callers set waitingResponse and start the timer
        // before sending it, and parseStatusPacket clears them.
        BluetoothLeController.getInstance().syncReadConfig(
                this::parseStatusPacket,
                null
        );
    }

    // =======================================================================
    // 广播接收器
    // =======================================================================

    private void registerBleReceiver() {
        // Registered once per onCreate and unregistered in onDestroy.
        Logger.debug("MainActivity", "注册开启广播");
        bleReceiver = new BleBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);             // 蓝牙开关状态改变
        filter.addAction(Intent.ACTION_SCREEN_ON);                            // 屏幕点亮
        filter.addAction(Intent.ACTION_SCREEN_OFF);                           // 屏幕熄灭
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);            // 网络变化
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);           // 位置变化
        registerReceiver(bleReceiver, filter);
    }

    // =======================================================================
    // ViewPager 管理
    // =======================================================================

    private void initPager() {
        // Routes DeviceManager updates to onUpdate and controller events to onResult and
        // onStateChanged; this must happen before scanning produces data.
        DeviceManager.getInstance().setListener(this);
        BluetoothLeController.getInstance().registerAccountCallback(this);
        BluetoothLeController.getInstance().setConnectionListener(this);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrollStateChanged(int state) {}
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            // Keeps the dots in step with swipes; the child at position exists only for pages 0
            // and 1.
            @Override public void onPageSelected(int position) {
                RadioButton rb = (RadioButton) dotGroup.getChildAt(position);
                rb.setChecked(true);
            }
        });
    }

    private void initViews() {
        RelativeLayout statusBar = findViewById(R.id.statusBar_main);
        viewPager = findViewById(R.id.ViewPager_main);
        rlMain    = findViewById(R.id.rl_main);

        // The bar is only hidden, so it keeps its space in the layout.
        statusBar.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pushes the pager down 30 dp, converted to pixels for this screen.
        params.topMargin = WeatherTool.dpToPx(appContext, 30.0F);
        viewPager.setLayoutParams(params);
        // A limit of 2 keeps both pages alive, so the device fragment's fields stay valid while
        // the weather page shows.
        viewPager.setOffscreenPageLimit(2);

        // 两个小点
        dotGroup = (RadioGroup) findViewById(R.id.dotGroupButton_main);
        // One dot per page; id, tag and child index are all i, and onDotChecked reads the tag.
        for (int i = 0; i < 2; i++) {
            final RadioButton radioButton = new RadioButton(this);
            radioButton.setId(i);
            radioButton.setLayoutParams(new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT));
            radioButton.setPadding(3, 3, 3, 3);
            radioButton.setButtonDrawable(R.drawable.dot_bg);
            radioButton.setTag(i);
            radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onDotChecked(radioButton, buttonView, isChecked);
            });
            dotGroup.addView(radioButton);
            // Runs on each iteration, but it always checks id 0, which exists from the first
            // iteration on.
            dotGroup.check(0);
        }

        WeatherFramentActivity weatherFragment = new WeatherFramentActivity();
        deviceFragment = new MyDeciveFramentActivity();
        fragments.add(weatherFragment);
        fragments.add(deviceFragment);

        // The pages come from the fixed fragments list, so getItem returns the same instance each
        // time it is called.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return super.instantiateItem(container, position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The page's view is removed from the container before the base class detaches the
                // fragment.
                container.removeView(fragments.get(position).getView());
                super.destroyItem(container, position, object);
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        };
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }

    private void showBleDialog() {
        dismissDialog();
        // Inflated before the finishing check, so the view is built even when no dialog is shown.
        View view = LayoutInflater.from(appContext).inflate(R.layout.toast1, null);
        if (appContext != null && !isFinishing()) {
            dialog = new AlertDialog.Builder(appContext).setCancelable(false).create();
            dialog.show();
            Window window = dialog.getWindow();
            // The window fills the screen with a transparent background, so the inflated layout
            // draws its own frame.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The content is set after show, which replaces the default AlertDialog content with
            // the custom layout.
            window.setContentView(view);

            Button buttonOK  = (Button) window.findViewById(R.id.bt_yes_toast1);
            Button buttonOut = (Button) window.findViewById(R.id.bt_no_toast1);
            TextView tv = (TextView) window.findViewById(R.id.tv_toast1);
            tv.setText(getResources().getString(R.string.dialog_open_ble));
            buttonOK.setText(getResources().getString(R.string.confirm_olddevice));
            buttonOut.setText(getResources().getString(R.string.cancel_olddevice));

            // Both buttons close the dialog first; only OK opens the system Bluetooth settings.
            buttonOK.setOnClickListener(v -> onOpenBluetoothSettings(v));
            buttonOut.setOnClickListener(v -> onCancelBlePrompt(v));
        }
    }

    // =======================================================================
    // 定时器管理
    // =======================================================================

    /**
     * 启动响应定时器（5秒超时断连）。
     */
    private void startResponseTimer() {
        // Each call replaces the field, so cancelResponseTimer stops only the newest timer.
        responseTimer = new Timer();
        responseTimer.schedule(new TimerTask() {
            @Override public void run() {
                // A reply that arrived within 5 s has already cleared waitingResponse, so the task
                // only cancels its timer. Otherwise the link is dropped and refreshRequested is
                // released so a later pass can retry.
                if (waitingResponse) {
                    waitingResponse = false;
                    cancelResponseTimer();
                    MyApplication.getInstance().refreshRequested = true;
                    ((Activity) appContext).runOnUiThread(() -> disconnectGatt());
                    Logger.info("MainActivity", "发送指令后5秒内无响应断开连接");
                } else {
                    cancelResponseTimer();
                }
            }
            // Must run on the UI thread, where it is posted by run; connected is cleared only when
            // a GATT object exists.
            private static void disconnectGatt() {
                if (BluetoothLeController.getInstance().gatt != null) {
                    BluetoothLeController.getInstance().gatt.disconnect();
                    BluetoothLeController.getInstance().connected = false;
                }
            }
        }, 5000);
    }

    // =======================================================================
    // 生命周期
    // =======================================================================

    /**
     * 开启后台服务（若未运行）。
     */
    private void startDataService() {
        // Avoids a second start while the service already runs.
        if (!isDataServiceRunning(this)) {
            Intent service = new Intent(this, DataUpdateService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a background start must use startForegroundService, and the service
                // must then call startForeground within the system's time limit.
                startForegroundService(service);
            } else {
                startService(service);
            }
        }
    }

    @Override
    public void onUpdate() {
        if (MyApplication.getInstance().refreshRequested) {
            retryCount = 0;
            // A pass starts only when reachable devices exist, connected is false, BeaconScanner
            // reports scanning, and weather is cached. sharedData is reloaded first so
            // processRecords compares against current data.
            if (DeviceManager.getInstance().getReachableDevices().size() > 0 && !BluetoothLeController.getInstance().connected
                    && BeaconScanner.getInstance().isScanRunning()
                    && MyApplication.getInstance().weatherCache != null) {
                sharedData.clear();
                sharedData.putAll(MyApplication.getInstance().weatherCache);
                // The pass holds the flag until it ends: processRecords sets it again on each path
                // that connects nothing, and the sync's end or its timers set it after a connect.
                MyApplication.getInstance().refreshRequested = false;
                processRecords(DeviceManager.getInstance().getReachableDevices());
            }
        } else if (!BluetoothLeController.getInstance().connected) {
            // Example: seven onUpdate calls in a row with the flag false and nothing connected
            // bring retryCount to 7, which is above 6, so the flag is forced back on.
            retryCount++;
            if (retryCount > 6) {
                retryCount = 0;
                MyApplication.getInstance().refreshRequested = true;
            }
        } else {
            // A live connection is progress, so the stall count starts over.
            retryCount = 0;
        }
    }

    @Override
    public void onResult(byte[] data, BluetoothGatt gatt) {
        // Cleared on every reply, even one too short to use.
        MyApplication.getInstance().verifying = false;
        // 19 bytes are needed because the password sits at bytes 13 to 18.
        if (data == null || data.length < 19) {
            return;
        }
        // In state 2 the reply carries a new password rather than one to check. Its six bytes are
        // kept in newPassword and handed to PairingActivity on the UI thread.
        if (MyApplication.getInstance().getState() == 2) {
            // 配对完成
            waitingResponse = false;
            cancelResponseTimer();
            byte[] newPwdBytes = new byte[6];
            // A separate copy is passed on, so the callback does not share the received array.
            System.arraycopy(data, 13, newPwdBytes, 0, 6);
            MyApplication.getInstance().newPassword = new String(newPwdBytes, Charset.defaultCharset());
            MyApplication.getInstance().pairing     = false;
            ((Activity) appContext).runOnUiThread(() -> PairingActivity.onPasswordRead(newPwdBytes));
        } else {
            // A match clears the device's error and stores it. Type 2 devices read the timezone
            // first (command 5), which then leads to command 0; other types go straight to the
            // time sync.
            if (verifyDevicePassword(data, MyApplication.getInstance().selectedDevice)) {
                MyApplication.getInstance().passwordChecking = false;
                MyApplication.getInstance().selectedDevice.setError(0);
                DeviceManager.getInstance().replaceDevice(MyApplication.getInstance().selectedDevice);
                if (MyApplication.getInstance().selectedDevice.getType() == 2) {
                    sendCommand(5);
                } else {
                    sendSyncCommand();
                }
            } else {
                // On a password mismatch, mode 1 goes to removeDeviceForRepair. Other modes mark the device
                // with error 1 and send the sync-complete command.
                if (MyApplication.getInstance().getState() == 1) {
                    removeDeviceForRepair();
                } else {
                    markDeviceError();
                }
            }
        }
    }

    @Override
    public void onStateChanged(int state) {
        switch (state) {
            case 0:
                // A pending command would send over a link that is gone, so it is dropped before
                // the state is handled.
                cancelCommandTimer();
                MyApplication.getInstance().pendingDevice = null;
                if (MyApplication.getInstance().getState() == 2) {
                    // The class is compared by name, so only a live PairingActivity as the current
                    // context gets the check.
                    if ("com.syveria.bluclock.view.PairingActivity".equals(MyApplication.getInstance().getCurrentContext().getClass().getName())) {
                        ((PairingActivity) MyApplication.getInstance().getCurrentContext()).checkConnectState();
                    }
                } else if (MyApplication.getInstance().getState() == 1) {
                    // Ends the device page's connect attempt in state 1; any other state, except
                    // 2, resets its connection.
                    deviceFragment.onConnectionEnded();
                } else {
                    deviceFragment.resetConnection();
                }
                break;
            case 100:
                // Event 100 only matters during pairing, where it closes the PairingActivity
                // alert.
                if (MyApplication.getInstance().getState() == 2 && "com.syveria.bluclock.view.PairingActivity".equals(MyApplication.getInstance().getCurrentContext().getClass().getName())) {
                    ((PairingActivity) MyApplication.getInstance().getCurrentContext()).dismissAlert();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is made translucent before the content view is set in initLaunchers.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 初始化各模块
        initLaunchers();
        initViews();
        initPager();
        registerBleReceiver();
        // Starts the prompt chain, which ends in startScan.
        checkLocationPermission();
        // Runs right after the prompts are started, without waiting for their results.
        startDataService();
    }

    @Override
    protected void onDestroy() {
        // Only one of the two is stopped: a running scan is stopped, otherwise a live connection
        // is closed.
        if (BeaconScanner.getInstance().isScanRunning()) {
            BluetoothLeController.getInstance().stopScan();
        } else if (BluetoothLeController.getInstance().connected) {
            BluetoothLeController.getInstance().disconnect();
        }
        if (bleReceiver != null) {
            // Pairs with registerBleReceiver; the null check covers an onCreate that failed before
            // registering.
            unregisterReceiver(bleReceiver);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Called before super.onDestroy, so the app-wide teardown happens while this activity is
        // still alive.
        MyApplication.getInstance().exitApp();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the home screen instead of finishing this activity and is consumed here;
        // other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                } else {
                    // Marks the app as in the background before the home screen is launched.
                    MyApplication.getInstance().appForeground = false;
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    ((Activity) appContext).startActivity(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Back is always reported as handled, even when the home launch fails inside the try.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        Logger.debug("MainActivity", "onResume");
        // A one-shot request from elsewhere: the flag is cleared and page index 1 is shown with
        // its dot checked.
        if (MyApplication.getInstance().returnToWeather) {
            MyApplication.getInstance().returnToWeather = false;
            RadioButton radioButton = (RadioButton) dotGroup.getChildAt(1);
            radioButton.setChecked(true);
            viewPager.setCurrentItem(1);
        }
        MyApplication.getInstance().resumeCount   = 0;
        // onStateChanged casts currentContext to a specific activity, so every resumed screen must
        // set it; here it is reset to this activity.
        MyApplication.getInstance().currentContext = this;
        super.onResume();
    }

    // =======================================================================
    // sendCommand：Timer 350ms 后发出蓝牙命令
    // =======================================================================

    public void sendCommand(final int command) {
        // At most one command waits at a time: a new call drops any command still inside its 350
        // ms delay.
        cancelCommandTimer();
        commandTimer = new Timer();
        commandTimer.schedule(new TimerTask() {
            // Runs on the timer thread, so the controller calls and callbacks started below begin
            // off the UI thread.
            @Override public void run() {
                // Nothing is sent while the controller's connected flag is false; the chain
                // silently stops here.
                if (!BluetoothLeController.getInstance().connected) {
                    return;
                }
                // The usual chain is 5 (timezone), then 0 (time), 1 (current weather), 2
                // (forecast), 3 (last update time), then 4 (status read, state 1) or -1 (sync
                // complete). Each step after the first is sent from the previous step's success
                // callback.
                switch (command) {
                    case 0:
                        // Armed before the send, so a reply that comes back at once still finds
                        // the guard set and clears it.
                        waitingResponse = true;
                        startResponseTimer();
                        if (MyApplication.getInstance().selectedDevice.getType() == 2) {
                            // A city name is sent only for type 2 devices whose timeZoneMode, read
                            // by command 5, is 0.
                            if (MyApplication.getInstance().timeZoneMode == 0) {
                                // An index past the end of cityTimeZones wraps to 0. With an empty
                                // cityTimeZones list, get(0) still throws on this timer thread.
                                if (MyApplication.getInstance().timeZoneCityIndex > MyApplication.getInstance().cityTimeZones.size() - 1) {
                                    MyApplication.getInstance().timeZoneCityIndex = 0;
                                }
                                String city = MyApplication.getInstance().cityTimeZones.get(MyApplication.getInstance().timeZoneCityIndex);
                                BluetoothLeController.getInstance().syncTime(timeCallback, null, city);
                            } else {
                                BluetoothLeController.getInstance().syncTime(timeCallback, null, null);
                            }
                        } else {
                            BluetoothLeController.getInstance().syncTime(timeCallback, null, null);
                        }
                        break;
                    case 1:
                        waitingResponse = true;
                        startResponseTimer();
                        // Builds the current-weather payload from sharedData and the "pressure"
                        // and "rise" strings in the "weather" preferences; a missing key is passed
                        // as null.
                        byte[] wData = WeatherTool.buildCurrentWeatherBytes(sharedData,
                                appContext.getSharedPreferences("weather", Context.MODE_PRIVATE).getString("pressure", null),
                                appContext.getSharedPreferences("weather", Context.MODE_PRIVATE).getString("rise", null));
                        BluetoothLeController.getInstance().syncCurrentWeather(weatherCallback, wData, null);
                        break;
                    case 2:
                        waitingResponse = true;
                        startResponseTimer();
                        byte[] fData = WeatherTool.buildForecastBytes(sharedData);
                        BluetoothLeController.getInstance().syncForecast(forecastCallback, fData, null);
                        break;
                    case 3:
                        waitingResponse = true;
                        startResponseTimer();
                        if (sharedData != null) {
                            CurrentWeather cw = (CurrentWeather) sharedData.get("current");
                            if (cw != null) {
                                // lastDate is refreshed from the cached weather, so command 3
                                // sends the weather's own time and lastUpdateCallback stores that
                                // same value.
                                lastDate = WeatherTool.parseDateTime(cw.getLastTime());
                            }
                        }
                        byte[] lastUpdateTime = WeatherTool.encodeDateTime(lastDate);
                        BluetoothLeController.getInstance().syncLastUpdateTime(lastUpdateTime, lastUpdateCallback, null);
                        break;
                    case 4: // 读取下位机状态
                        // No guard is set here; the callers arm it before sending command 4.
                        readDeviceStatus();
                        break;
                    case 5: // 读取时区状态
                        waitingResponse = true;
                        startResponseTimer();
                        BluetoothLeController.getInstance().syncReadTimeZone(timeZoneCallback);
                        break;
                    case -1:
                        waitingResponse = true;
                        startResponseTimer();
                        // The guard is set above, and sendSyncComplete's reply clears it and
                        // releases refreshRequested.
                        sendSyncComplete();
                        break;
                    default:
                        break;
                }
            }
        }, 350);
    }

    public void cancelCommandTimer() {
        // Cancelling drops the queued command if its delay has not yet run out.
        if (commandTimer != null) {
            commandTimer.cancel();
            commandTimer = null;
        }
    }

    /**
     * 时区状态回调：保存时区标志和序号后发送时间同步命令。
     */
    private BluetoothLeController.ReadTimeZoneCallback timeZoneCallback = new BluetoothLeController.ReadTimeZoneCallback() {
        @Override
        public void onResult(byte[] data) {
            // A short reply is ignored while the response timer keeps running, so the link drops
            // after 5 s.
            if (data == null || data.length < 6) {
                return;
            }
            waitingResponse = false;
            cancelResponseTimer();
            // timeZoneMode is 0 or 1; sendCommand(0) reads it to decide whether to send a city name.
            MyApplication.getInstance().timeZoneMode = data[3] & 1;
            // Stored as 0 or 1, the form the 0x0D packet encodes.
            MyApplication.getInstance().timeZoneFlag = (data[3] >> 1) & 1;
            // The index is 12 bits: the low four bits of byte 5 over byte 4. For example, byte 5 =
            // 0x01 and byte 4 = 0x2C give 0x12C = 300.
            MyApplication.getInstance().timeZoneCityIndex = data[5] << 8 & 0xf00 | data[4] & 0xff;
            sendCommand(0);
        }
    };

    /**
     * 时间同步回调
     */
    public BluetoothLeController.TimeCallback timeCallback = new BluetoothLeController.TimeCallback() {
        @Override
        public void onResult(byte result) {
            // A nonzero result is ignored and the running response timer drops the link after 5 s.
            if (result == 0) {
                waitingResponse = false;
                cancelResponseTimer();
                // With cached weather, the chain goes on to send it; sharedData is reloaded so
                // command 1 builds from the newest cache.
                if (MyApplication.getInstance().weatherCache != null) {
                    sharedData.clear();
                    sharedData.putAll(MyApplication.getInstance().weatherCache);
                    sendCommand(1);
                } else {
                    // The weather steps are skipped. The guard is armed here because command 4
                    // does not arm it itself; for -1 it is armed again when the command is sent.
                    waitingResponse = true;
                    startResponseTimer();
                    if (MyApplication.getInstance().getState() != 1) {
                        sendCommand(-1);
                    } else {
                        sendCommand(4);
                    }
                }
            }
        }
    };

    public BluetoothLeController.CurrentWeatherCallback weatherCallback = new BluetoothLeController.CurrentWeatherCallback() {
        @Override
        public void onResult(byte result) {
            // Only result 0 advances to the forecast; any other result is left to the timeout.
            if (result == 0) {
                waitingResponse = false;
                cancelResponseTimer();
                sendCommand(2);
            }
        }
    };

    public BluetoothLeController.ForecastCallback forecastCallback = new BluetoothLeController.ForecastCallback() {
        @Override
        public void onResult(byte result) {
            if (result == 0) {
                waitingResponse = false;
                cancelResponseTimer();
                // The device is marked 1 only when the map already has entries, so processRecords
                // connects it again only for newer weather. The remove before put gives the same
                // result as put alone.
                if (MyApplication.getInstance().deviceStates != null && MyApplication.getInstance().deviceStates.size() != 0) {
                    if (MyApplication.getInstance().deviceStates.containsKey(MyApplication.getInstance().selectedDevice.getDevice().getAddress())) {
                        MyApplication.getInstance().deviceStates.remove(MyApplication.getInstance().selectedDevice.getDevice().getAddress());
                    }
                    MyApplication.getInstance().deviceStates.put(MyApplication.getInstance().selectedDevice.getDevice().getAddress(), 1);
                }
                // Moves on to sending the last update time.
                sendCommand(3);
            }
        }
    };

    public BluetoothLeController.LastUpdateCallback lastUpdateCallback = new BluetoothLeController.LastUpdateCallback() {
        @Override
        public void onResult(byte result) {
            // Both 0 and 1 are accepted here, unlike the other callbacks, which accept only 0.
            if (result == 0 || result == 1) {
                waitingResponse = false;
                cancelResponseTimer();
                // Stores the weather time sent in command 3 as the device's time; the next pass
                // compares it with the weather's last time in processRecords.
                DeviceManager.getInstance().updateDeviceTime(lastDate, MyApplication.getInstance().selectedDevice);
                // With no entry, processRecords treats the device as state 1, so it is reconnected
                // only when the weather is newer.
                MyApplication.getInstance().deviceStates.remove(MyApplication.getInstance().selectedDevice.getDevice().getAddress());
                // Arms the guard for the final command; command 4 depends on this, since it does
                // not arm one itself.
                waitingResponse = true;
                startResponseTimer();
                // State 1 ends with a status read that opens the device screen; other states end
                // with the sync-complete command.
                if (MyApplication.getInstance().getState() == 1) {
                    sendCommand(4);
                } else {
                    sendCommand(-1);
                }
            }
        }
    };

}
