/*
 * Manages one Bluetooth LE link through a single shared instance. init stores the context,
 * resolves the adapter once and prepares BeaconScanner. connect stops scanning, arms a 28-second
 * timeout and opens a GATT connection whose events go to the BleGattCallback built with this
 * controller. Every request method follows one sequence: store the caller's callback in its own
 * slot, take the write characteristic of the service, set a frame from FrameBuilder and write it.
 * The write result is only logged, and the getters hand out the stored callbacks. Each slot holds
 * one callback, so a new request of the same kind replaces the previous one.
 */
package com.syveria.bluclock.bluetoothTool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import bluetooth.protocol.BleUuids;
import bluetooth.protocol.FrameBuilder;
import bluetooth.scan.BeaconScanner;
import bluetooth.scan.ThreadHelper;
import util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothLeController {
    /**
     * Cleared by the timeout, by disconnect when there is no link, and by the receiver when the
     * adapter turns off. The receiver reads it on adapter power-on to choose between stopping and
     * starting a scan.
     */
    public boolean connected;
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final BluetoothLeController INSTANCE = new BluetoothLeController();
    /**
     * Static copy of the init context. initBluetooth reads it through getContext, so init must
     * store it before probing the adapter.
     */
    private static Context appContext;
    public Context context;
    /**
     * Public and static so the receiver can check isEnabled before asking for a scan. It is set by
     * initBluetooth and is null before that.
     */
    public static BluetoothAdapter adapter;
    private static BluetoothManager bluetoothManager;
    public BluetoothGatt gatt;
    public int failureCount;
    /**
     * Becomes true only after a fully successful init. From then on init skips everything,
     * including replacing the stored contexts.
     */
    private static Boolean initialized = false;
    public ConnectionListener connectionListener;
    /**
     * True from startConnectTimeout until cancelConnectTimeout. The timer task disconnects only
     * when it finds this still true.
     */
    public boolean connectTimeoutArmed;
    public Timer timeoutTimer;
    private PasswordCallback passwordCallback;
    private AlarmCallback alarmCallback;
    private ConfigCallback configCallback;
    private CurrentWeatherCallback currentWeatherCallback;
    private ForecastCallback forecastCallback;
    private LastUpdateCallback lastUpdateCallback;
    private AccountCallback accountCallback;
    private ReadConfigCallback readConfigCallback;
    private SuccessCallback successCallback;
    private TimeCallback timeCallback;
    private WeatherDataCallback weatherDataCallback;
    private TimeZoneCallback timeZoneCallback;
    private ReadTimeZoneCallback readTimeZoneCallback;
    /**
     * One callback object, built with this controller, is passed to every connectGatt call.
     */
    private BleGattCallback gattCallback = new BleGattCallback(this);

    public interface AlarmCallback {
        void onResult(byte result);
    }

    public interface ConfigCallback {
        void onResult(byte result);
    }

    public interface ConnectionListener {
        void onStateChanged(int state);
    }

    public interface CurrentWeatherCallback {
        void onResult(byte result);
    }

    public interface ForecastCallback {
        void onResult(byte result);
    }

    public interface InitCallback {
        void onResult(boolean success);
    }

    public interface LastUpdateCallback {
        void onResult(byte result);
    }

    public interface PasswordCallback {
        void onResult(byte result);
    }

    public interface ReadConfigCallback {
        void onResult(byte[] data);
    }

    public interface ReadTimeZoneCallback {
        void onResult(byte[] data);
    }

    public interface AccountCallback {
        void onResult(byte[] data, BluetoothGatt bluetoothGatt);
    }

    public interface SuccessCallback {
        void onResult(byte result);
    }

    /**
     * Lets a subclass implement onReturnResult; onResult only forwards the byte to it.
     */
    public static abstract class AbstractSuccessCallback implements SuccessCallback {
        public abstract void onReturnResult(byte result);

        @Override
        public void onResult(byte result) {
            onReturnResult(result);
        }
    }

    public interface TimeCallback {
        void onResult(byte result);
    }

    public interface TimeZoneCallback {
        void onResult(byte result);
    }

    public interface WeatherDataCallback {
        void onResult(byte[] data);
    }

    // Disconnects if the connection attempt is still pending after 28 seconds.
    private void startConnectTimeout() {
        // Any earlier timer is cancelled first, so at most one timeout is pending at a time.
        cancelConnectTimeout();
        this.connectTimeoutArmed = true;
        // java.util.Timer runs the task on its own background thread, not on the main thread that
        // connect uses.
        this.timeoutTimer = new Timer();
        this.timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                boolean containsTimeout = BluetoothLeController.this.connectTimeoutArmed;
                Logger.info("BluetoothLeController", "isconnectfalse=" + containsTimeout + " mBluetoothGatt==null?" + (BluetoothLeController.this.gatt == null));
                if (containsTimeout) {
                    // Still armed means no caller cancelled the attempt, so the connection is
                    // dropped and the connected flag reset.
                    BluetoothLeController.this.disconnect();
                    BluetoothLeController.getInstance().connected = false;
                    return;
                }
                BluetoothLeController.this.cancelConnectTimeout();
            }
        }, 28000L);
    }

    public static Context getContext() {
        return appContext;
    }

    public static BluetoothLeController getInstance() {
        return INSTANCE;
    }

    /**
     * Returns true only when a BluetoothManager and an adapter exist and the device reports the
     * bluetooth_le feature. The manager is cached in a static field, but the adapter is fetched
     * again on every call and stays set even when the feature check fails.
     */
    private static boolean initBluetooth() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getContext().getSystemService("bluetooth");
            if (bluetoothManager == null) {
                return false;
            }
        }
        adapter = bluetoothManager.getAdapter();
        if (adapter != null) {
            PackageManager pm = getContext().getPackageManager();
            return pm.hasSystemFeature("android.hardware.bluetooth_le");
        }
        return false;
    }

    /**
     * Synchronized so two callers cannot both run the setup. Example: a first call on a device
     * without BLE reports false and leaves initialized false, so a later call tries again. Once a
     * call succeeds, every later call reports true at once.
     */
    public synchronized void init(Context context, InitCallback cb) {
        if (initialized.booleanValue()) {
            if (cb != null) {
                cb.onResult(true);
                return;
            }
            return;
        }
        appContext = context;
        this.context = context;
        if (!initBluetooth()) {
            if (cb != null) {
                cb.onResult(false);
                return;
            }
            return;
        }
        initialized = true;
        // The scanner is prepared with the adapter that initBluetooth just resolved, so scanning
        // and connecting share one adapter object.
        BeaconScanner.getInstance().prepare(adapter);
        if (cb != null) {
            cb.onResult(true);
        }
    }

    /**
     * The callback is stored before the write, so a reply that arrives quickly can find it. A
     * missing gatt, service or characteristic throws inside the try and is only printed, which
     * leaves the callback registered. A false result from writeCharacteristic is only logged.
     */
    public void sendChangePassword(PasswordCallback callback, byte[] password, BleGattCallback gattCallback) {
        try {
            setPasswordCallback(callback);
            BluetoothGattService service = this.gatt.getService(BleUuids.serviceUuid);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.writeCharUuid);
            characteristic.setValue(FrameBuilder.frameCmd2(password));
            boolean success = this.gatt.writeCharacteristic(characteristic);
            Log.i("BluetoothLeController", "上位机向下位机发送修改密码指令:" + success);
        } catch (Exception e) {
            onError();
            e.printStackTrace();
        }
    }

    /**
     * Only stores the callback. Unlike the other request methods, it writes no frame.
     */
    public void registerAccountCallback(AccountCallback callback) {
        try {
            setAccountCallback(callback);
        } catch (Exception e) {
            onError();
            e.printStackTrace();
        }
    }

    /**
     * Same store-then-write sequence with a frame from frameCmd9, which takes no payload. The slot
     * it fills holds a callback that takes a byte array.
     */
    public void syncReadConfig(ReadConfigCallback callback, BleGattCallback gattCallback) {
        try {
            setReadConfigCallback(callback);
            BluetoothGattService service = this.gatt.getService(BleUuids.serviceUuid);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.writeCharUuid);
            characteristic.setValue(FrameBuilder.frameCmd9());
            boolean success = this.gatt.writeCharacteristic(characteristic);
            Log.i("BluetoothLeController", "sync read config:" + success);
        } catch (Exception e) {
            onError();
            e.printStackTrace();
        }
    }

    /**
     * This method passes the alarm bytes to frameCmd4 without changing them, so their layout is up
     * to the caller.
     */
    public void syncAlarm(AlarmCallback callback, byte[] alarm, BleGattCallback gattCallback) {
        try {
            setAlarmCallback(callback);
            BluetoothGattService service = this.gatt.getService(BleUuids.serviceUuid);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.writeCharUuid);
            characteristic.setValue(FrameBuilder.frameCmd4(alarm));
            boolean success = this.gatt.writeCharacteristic(characteristic);
            Log.i("BluetoothLeController", "sync alarm:" + success);
        } catch (Exception e) {
            onError();
            e.printStackTrace();
        }
    }

    /**
     * Sends the settings bytes through frameCmd5. Only the ConfigCallback slot is touched, so
     * stored callbacks of other kinds are kept.
     */
    public void syncConfig(ConfigCallback callback, byte[] vals, BleGattCallback gattCallback) {
        try {
            setConfigCallback(callback);
            BluetoothGattService service = this.gatt.getService(BleUuids.serviceUuid);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.writeCharUuid);
            characteristic.setValue(FrameBuilder.frameCmd5(vals));
            boolean success = this.gatt.writeCharacteristic(characteristic);
            Log.i("BluetoothLeController", "snyc config:" + success);
        } catch (Exception e) {
            onError();
            e.printStackTrace();
        }
    }

    /**
     * Frames the current-weather bytes with frameCmd6 and stores the callback in its own slot,
     * separate from the forecast slot.
     */
    public void syncCurrentWeather(CurrentWeatherCallback callback, byte[] vals, BleGattCallback gattCallback) {
        try {
            setCurrentWeatherCallback(callback);
            BluetoothGattService service = this.gatt.getService(BleUuids.serviceUuid);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.writeCharUuid);
            characteristic.setValue(FrameBuilder.frameCmd6(vals));
            boolean success = this.gatt.writeCharacteristic(characteristic);
            Log.i("BluetoothLeController", "sync curWeather:" + success);
        } catch (Exception e) {
            onError();
            e.printStackTrace();
        }
    }

    /**
     * Uses frameCmd7 and the forecast slot. A second forecast request made before the answer
     * replaces the first callback.
     */
    public void syncForecast(ForecastCallback callback, byte[] vals, BleGattCallback gattCallback) {
        try {
            setForecastCallback(callback);
            BluetoothGattService service = this.gatt.getService(BleUuids.serviceUuid);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.writeCharUuid);
            characteristic.setValue(FrameBuilder.frameCmd7(vals));
            boolean success = this.gatt.writeCharacteristic(characteristic);
            Log.i("BluetoothLeController", "sync forcast:" + success);
        } catch (Exception e) {
            onError();
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other requests, the payload comes from a timezone string, which frameDateTime
     * turns into the frame.
     */
    public void syncTime(TimeCallback callback, BleGattCallback gattCallback, String timezone) {
        try {
            setTimeCallback(callback);
            BluetoothGattService service = this.gatt.getService(BleUuids.serviceUuid);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.writeCharUuid);
            characteristic.setValue(FrameBuilder.frameDateTime(timezone));
            boolean success = this.gatt.writeCharacteristic(characteristic);
            Log.i("BluetoothLeController", "sync time:" + success);
        } catch (Exception e) {
            onError();
            e.printStackTrace();
        }
    }

    /**
     * Frames the data with frameCmd13. Its catch block does not call onError, which makes no
     * difference because onError has an empty body.
     */
    public void syncTimeZone(TimeZoneCallback callback, byte[] data) {
        try {
            setTimeZoneCallback(callback);
            BluetoothGattService service = this.gatt.getService(BleUuids.serviceUuid);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.writeCharUuid);
            characteristic.setValue(FrameBuilder.frameCmd13(data));
            boolean success = this.gatt.writeCharacteristic(characteristic);
            Log.i("BluetoothLeController", "sync timeZone:" + success);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The receiver reports adapter power-off to this listener as state 0.
     */
    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setReadConfigCallback(ReadConfigCallback readConfigCallback) {
        this.readConfigCallback = readConfigCallback;
    }

    public void setSuccessCallback(SuccessCallback successCallback) {
        this.successCallback = successCallback;
    }

    public void setLastUpdateCallback(LastUpdateCallback lastUpdateCallback) {
        this.lastUpdateCallback = lastUpdateCallback;
    }

    public void setPasswordCallback(PasswordCallback passwordCallback) {
        this.passwordCallback = passwordCallback;
    }

    public void setAccountCallback(AccountCallback accountCallback) {
        this.accountCallback = accountCallback;
    }

    public void setTimeCallback(TimeCallback timeCallback) {
        this.timeCallback = timeCallback;
    }

    public void setAlarmCallback(AlarmCallback alarmCallback) {
        this.alarmCallback = alarmCallback;
    }

    public void setConfigCallback(ConfigCallback configCallback) {
        this.configCallback = configCallback;
    }

    public void setCurrentWeatherCallback(CurrentWeatherCallback currentWeatherCallback) {
        this.currentWeatherCallback = currentWeatherCallback;
    }

    public void setForecastCallback(ForecastCallback forecastCallback) {
        this.forecastCallback = forecastCallback;
    }

    public void setReadTimeZoneCallback(ReadTimeZoneCallback readTimeZoneCallback) {
        this.readTimeZoneCallback = readTimeZoneCallback;
    }

    public void setTimeZoneCallback(TimeZoneCallback timeZoneCallback) {
        this.timeZoneCallback = timeZoneCallback;
    }

    public void startScan() {
        // Does nothing when there is no adapter, when Bluetooth is off or when BeaconScanner
        // already reports a running scan. Otherwise the start is handed to
        // ThreadHelper.runOnMainThread.
        if (adapter != null && adapter.isEnabled() && !BeaconScanner.getInstance().isScanRunning()) {
            ThreadHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("BluetoothLeController", "开始扫描设备:" + Thread.currentThread().getName());
                    BeaconScanner.getInstance().startScan();
                }
            });
        }
    }

    public void cancelConnectTimeout() {
        // A repeated call does nothing more: the timer is cancelled and nulled once, and the flag
        // is cleared each time, even when there is no timer.
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
            this.timeoutTimer = null;
        }
        this.connectTimeoutArmed = false;
    }

    public void stopScan() {
        // Unlike startScan, there is no adapter or running-scan check, so the stop is always
        // handed to the main thread.
        ThreadHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("BluetoothLeController", "停止扫描设备:" + Thread.currentThread().getName());
                BeaconScanner.getInstance().stopScan();
            }
        });
    }

    /**
     * Sends the payload-free frameCmd11 and fills the success slot. AbstractSuccessCallback is one
     * way to supply that callback.
     */
    public void syncSuccess(SuccessCallback callback, BleGattCallback gattCallback) {
        try {
            setSuccessCallback(callback);
            BluetoothGattService service = this.gatt.getService(BleUuids.serviceUuid);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.writeCharUuid);
            characteristic.setValue(FrameBuilder.frameCmd11());
            boolean success = this.gatt.writeCharacteristic(characteristic);
            Log.i("BluetoothLeController", "sync success:" + success);
        } catch (Exception e) {
            onError();
            e.printStackTrace();
        }
    }

    /**
     * The data comes first in the argument list here. It is framed with frameCmd8 for the
     * last-update slot.
     */
    public void syncLastUpdateTime(byte[] data, LastUpdateCallback callback, BleGattCallback gattCallback) {
        try {
            setLastUpdateCallback(callback);
            BluetoothGattService service = this.gatt.getService(BleUuids.serviceUuid);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.writeCharUuid);
            characteristic.setValue(FrameBuilder.frameCmd8(data));
            boolean success = this.gatt.writeCharacteristic(characteristic);
            Log.i("BluetoothLeController", "sync last update time:" + success);
        } catch (Exception e) {
            onError();
            e.printStackTrace();
        }
    }

    public boolean connect(final BluetoothDevice device) {
        // Returns false only for a missing adapter or device. true means the work was handed to
        // the main thread, not that the link is up; later events come through gattCallback and the
        // timeout.
        if (adapter == null || device == null) {
            return false;
        }
        ThreadHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Scanning is stopped and the timeout armed before connectGatt, so an attempt that
                // never completes is dropped after 28 seconds.
                BluetoothLeController.this.stopScan();
                BluetoothLeController.this.startConnectTimeout();
                Logger.info("BluetoothLeController", "准备开始连接设备");
                // From API 23 the TRANSPORT_LE overload forces a Low Energy link, while older
                // versions only have the three-argument form. autoConnect is false in both, so the
                // system makes a direct connection attempt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    BluetoothLeController.this.gatt = device.connectGatt(BluetoothLeController.this.context, false, BluetoothLeController.this.gattCallback, BluetoothDevice.TRANSPORT_LE);
                    return;
                }
                BluetoothLeController.this.gatt = device.connectGatt(BluetoothLeController.this.context, false, BluetoothLeController.this.gattCallback);
            }
        });
        return true;
    }

    public void disconnect() {
        // Cancelling first means a pending timeout cannot fire after an explicit disconnect.
        cancelConnectTimeout();
        // Without an adapter or connection there is nothing to close, so only the connected flag is
        // reset.
        if (adapter == null || this.gatt == null) {
            Logger.error("BluetoothLeController", "BluetoothAdapter not initialized;mBluetoothGatt == null?" + (this.gatt == null));
            this.connected = false;
            return;
        }
        // Only asks the link to disconnect. The gatt field and the connected flag are left
        // unchanged here.
        this.gatt.disconnect();
    }

    /**
     * Empty body: the catch blocks that call it in effect only print the stack trace.
     */
    private void onError() {
    }

    public ConfigCallback getConfigCallback() {
        return this.configCallback;
    }

    public ConnectionListener getConnectionListener() {
        return this.connectionListener;
    }

    public ReadConfigCallback getReadConfigCallback() {
        return this.readConfigCallback;
    }

    public WeatherDataCallback getWeatherDataCallback() {
        return this.weatherDataCallback;
    }

    public SuccessCallback getSuccessCallback() {
        return this.successCallback;
    }

    public LastUpdateCallback getLastUpdateCallback() {
        return this.lastUpdateCallback;
    }

    public PasswordCallback getPasswordCallback() {
        return this.passwordCallback;
    }

    public AccountCallback getAccountCallback() {
        return this.accountCallback;
    }

    public TimeCallback getTimeCallback() {
        return this.timeCallback;
    }

    public AlarmCallback getAlarmCallback() {
        return this.alarmCallback;
    }

    public CurrentWeatherCallback getCurrentWeatherCallback() {
        return this.currentWeatherCallback;
    }

    public ForecastCallback getForecastCallback() {
        return this.forecastCallback;
    }

    public ReadTimeZoneCallback getReadTimeZoneCallback() {
        return this.readTimeZoneCallback;
    }

    public TimeZoneCallback getTimeZoneCallback() {
        return this.timeZoneCallback;
    }

    public boolean isBluetoothEnabled() {
        // False both when there is no adapter yet, as before init, and when Bluetooth is switched
        // off.
        return adapter != null && adapter.isEnabled();
    }

    public void syncReadTimeZone(ReadTimeZoneCallback callback) {
        // Sends the payload-free frameCmd14 and fills the read-time-zone slot, whose callback
        // takes a byte array.
        try {
            setReadTimeZoneCallback(callback);
            BluetoothGattService service = this.gatt.getService(BleUuids.serviceUuid);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.writeCharUuid);
            characteristic.setValue(FrameBuilder.frameCmd14());
            boolean success = this.gatt.writeCharacteristic(characteristic);
            Log.i("BluetoothLeController", "sync read timeZone:" + success);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
