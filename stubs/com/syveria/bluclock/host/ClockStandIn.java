/*
 * ClockStandIn: a stand-in for the BluClock Bluetooth LE alarm clock (the DEVICE, not the app), for the
 * Robolectric host and tests, because no real clock is available here. It is not a second app: it keeps
 * the few bytes a clock holds, advertises them, and answers the app's frames, by driving Robolectric's
 * Bluetooth shadows (ShadowBluetoothLeScanner, ShadowBluetoothDevice, ShadowBluetoothGatt).
 *
 * - Advertising: advertise() builds an android.bluetooth.le.ScanResult for
 *   BluetoothAdapter.getRemoteDevice(mac) with the raw record the clock sends (flags, AD 0x06 = service
 *   UUID in over-the-air byte order; scan response AD 0xFF = 21 bytes XOR the AD 0x0A byte) and posts it
 *   on the main looper to every scan callback registered on ShadowBluetoothLeScanner whose filters match.
 * - GATT: the constructor sets a ShadowBluetoothDevice GATT-connection interceptor on that device. When
 *   the app calls connectGatt, the clock puts its service (write char, notify char + CCCD) into the new
 *   gatt's shadow, wraps the app's BluetoothGattCallback in a ClockLink (which forwards every callback),
 *   and, once connectGatt has returned (a main-looper turn), calls ShadowBluetoothGatt.notifyConnection(mac)
 *   -> onConnectionStateChange(CONNECTED) on the clock's "binder" thread, as Android calls GATT callbacks
 *   on a binder thread, not the main thread. discoverServices / CCCD write / writeCharacteristic then run
 *   through the shadow (synchronously, on the caller's thread); each frame written to the write
 *   characteristic reaches ClockLink's onCharacteristicWrite, is checked here and answered by one
 *   notification, delivered on the binder thread (real time: tests wait with Thread.sleep + idle). The
 *   hang-up after 0x0B and dropLink() also come on the binder thread.
 *
 * Protocol (as the app implements it): frame FC cmd len payload[len] cs, cs = (FC+cmd+len+sum)&0xFF.
 */
package com.syveria.bluclock.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ClockStandIn {

    /** The clock's own GATT layout (same values as the app's BleUuids). */
    public static final UUID SERVICE_UUID = UUID.fromString("8A0D7F02-B80C-4335-8E5F-630031415354");
    public static final UUID WRITE_CHAR_UUID = UUID.fromString("8A0DFFF1-B80C-4335-8E5F-630031415354");
    public static final UUID NOTIFY_CHAR_UUID = UUID.fromString("8A0DFFF2-B80C-4335-8E5F-630031415354");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Payload length per command the clock understands; anything else is a bad frame (no reply). */
    private static final Map<Integer, Integer> PAYLOAD_LEN = new HashMap<>();
    static {
        PAYLOAD_LEN.put(0x01, 0);
        PAYLOAD_LEN.put(0x02, 16);
        PAYLOAD_LEN.put(0x03, 7);
        PAYLOAD_LEN.put(0x04, 8);
        PAYLOAD_LEN.put(0x05, 3);
        PAYLOAD_LEN.put(0x06, 16);
        PAYLOAD_LEN.put(0x07, 15);
        PAYLOAD_LEN.put(0x08, 5);
        PAYLOAD_LEN.put(0x09, 0);
        PAYLOAD_LEN.put(0x0B, 0);
        PAYLOAD_LEN.put(0x0D, 4);
        PAYLOAD_LEN.put(0x0E, 0);
    }

    // ---- what the clock holds ----
    private final String mac;
    private int type;
    private final byte[] name = new byte[10];
    private final byte[] password = new byte[6];      // all zero = factory new, no password
    private final byte[] time = new byte[7];          // 0x03 payload: cs/10, s, min, h, day, month, year-2000
    private final byte[] alarms = new byte[8];        // 0x04 payload: alarm1[4], alarm2[4]
    private final byte[] settings = {0x00, 80, 10};   // 0x05 payload: flags, brightness*0.8, duration s
    private final byte[] zone = new byte[4];          // 0x0D payload: mode+2*flag, index lo, index hi, 0
    private final byte[] currentWeather = new byte[16]; // 0x06 payload
    private final byte[] forecast = new byte[15];     // 0x07 payload
    private final byte[] weatherTime = new byte[5];   // 0x08 payload: min, h, day, month, year-2000
    private final byte[] sensors = new byte[3];       // advert bytes 13..15: tempDegree, tempIn, humidity
    private int txKey = 0x04;                         // AD 0x0A byte, also the XOR key of the AD 0xFF data
    private int rssi = -55;

    // ---- behaviour switches ----
    private boolean reachable = true;
    private boolean answering = true;
    private boolean hangUpAfterEnd = true;
    private long replyDelayMs = 0;
    private final Map<Integer, Integer> replyStatus = new HashMap<>();

    // ---- observation ----
    private final List<Integer> commandLog = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<byte[]> frameLog = Collections.synchronizedList(new ArrayList<byte[]>());
    private final List<byte[]> rejectedFrames = Collections.synchronizedList(new ArrayList<byte[]>());
    private final List<byte[]> replyLog = Collections.synchronizedList(new ArrayList<byte[]>());
    private int connectCount;
    private int advertCount;

    private final Handler main = new Handler(Looper.getMainLooper());
    /** Android's binder thread for this clock's GATT callbacks. */
    private final ScheduledExecutorService binder = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "clock-binder");
        t.setDaemon(true);
        return t;
    });
    private volatile ClockLink link;
    private java.util.concurrent.ScheduledFuture<?> advertiser;

    /** A factory-new clock (no password). Call inside the Robolectric environment. */
    public ClockStandIn(String mac, int type, String name) {
        this.mac = mac.toUpperCase();
        this.type = type;
        setName(name);
        attach();
    }

    /**
     * (Re)installs the connection hook on BluetoothAdapter.getRemoteDevice(mac) (Robolectric caches one
     * BluetoothDevice per address, so the device in the clock's ScanResult is the one the app connects).
     */
    public void attach() {
        BluetoothDevice device = getDevice();
        ShadowBluetoothDevice sd = Shadow.extract(device);
        sd.setName(getName());
        sd.setType(BluetoothDevice.DEVICE_TYPE_LE);
        sd.setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public BluetoothDevice getDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    // =====================================================================================
    // Advertising
    // =====================================================================================

    /** Sends one advertisement (posted on the main looper, as Android delivers scan results). */
    public ScanResult advertise() {
        final ScanResult result = buildScanResult();
        if (!reachable) {
            return result;
        }
        main.post(() -> deliverScanResult(result));
        return result;
    }

    /**
     * Advertises now and then every intervalMs of real time (the app's scanner runs on a real thread)
     * until stopAdvertising(); each advert is posted on the main looper, as Android delivers scan results.
     */
    public void startAdvertising(final long intervalMs) {
        stopAdvertising();
        final Object app = org.robolectric.RuntimeEnvironment.getApplication();
        advertiser = binder.scheduleAtFixedRate(() -> main.post(() -> {
            if (org.robolectric.RuntimeEnvironment.getApplication() != app) {
                stopAdvertising(); // the test that made this clock is over
            } else if (reachable) {
                deliverScanResult(buildScanResult());
            }
        }), 0, intervalMs, TimeUnit.MILLISECONDS);
    }

    public void stopAdvertising() {
        if (advertiser != null) {
            advertiser.cancel(false);
            advertiser = null;
        }
    }

    /**
     * Hands the result to every active scan on the adapter's BluetoothLeScanner whose filters match
     * (no filters = all). Returns how many scan callbacks got it; 0 when Bluetooth is off or no scan runs.
     */
    public int deliverScanResult(ScanResult result) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return 0;
        }
        ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
        int n = 0;
        for (ShadowBluetoothLeScanner.ScanParams p : new ArrayList<>(shadow.getActiveScans())) {
            ScanCallback cb = p.scanCallback();
            if (cb == null) {
                continue; // PendingIntent scans are not served
            }
            List<ScanFilter> filters = p.scanFilters();
            boolean match = filters == null || filters.isEmpty();
            if (!match) {
                for (ScanFilter f : filters) {
                    if (f.matches(result)) {
                        match = true;
                        break;
                    }
                }
            }
            if (match) {
                // Results always go to onScanResult with CALLBACK_TYPE_ALL_MATCHES, whatever the
                // scan's ScanSettings ask for. Android instead reports with the callback type set
                // in the settings, and when the report delay is above 0 it sends results in
                // batches through onBatchScanResults.
                cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                n++;
            }
        }
        synchronized (this) {
            advertCount++;
        }
        return n;
    }

    /** Legacy connectable, scannable advert merged with its scan response. */
    public ScanResult buildScanResult() {
        byte[] raw = buildScanRecordBytes();
        return new ScanResult(getDevice(), 0x1B, 1, 0, 0xFF, 127, rssi, 0,
                ScanRecord.parseFromBytes(raw), SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Raw record as Android hands it over: 31 bytes advertising data (zero padded), then 31 bytes scan
     * response. Adv: 02 01 06 | 11 06 uuid16 (LSB first). Scan response: 16 FF data21^K | 02 0A K.
     */
    public synchronized byte[] buildScanRecordBytes() {
        byte[] rec = new byte[62];
        int i = 0;
        rec[i++] = 0x02; rec[i++] = 0x01; rec[i++] = 0x06;
        rec[i++] = 0x11; rec[i++] = 0x06;
        byte[] uuid = uuidLsbFirst(SERVICE_UUID);
        System.arraycopy(uuid, 0, rec, i, 16);
        byte[] data = advertData();
        i = 31;
        rec[i++] = (byte) (data.length + 1);
        rec[i++] = (byte) 0xFF;
        for (byte b : data) {
            rec[i++] = (byte) (b ^ txKey);
        }
        rec[i++] = 0x02; rec[i++] = 0x0A; rec[i] = (byte) txKey;
        return rec;
    }

    /** The 21 plain bytes before XOR: type, 0, name[10], flag, sensors[3], weather time[5]. */
    public synchronized byte[] advertData() {
        byte[] data = new byte[21];
        data[0] = (byte) type;
        data[1] = 0;
        System.arraycopy(name, 0, data, 2, 10);
        data[12] = (byte) (hasPassword() ? 0x10 : 0x00);
        System.arraycopy(sensors, 0, data, 13, 3);
        System.arraycopy(weatherTime, 0, data, 16, 5);
        return data;
    }

    private static byte[] uuidLsbFirst(UUID u) {
        byte[] b = new byte[16];
        long lsb = u.getLeastSignificantBits();
        long msb = u.getMostSignificantBits();
        for (int k = 0; k < 8; k++) {
            b[k] = (byte) (lsb >>> (8 * k));
            b[8 + k] = (byte) (msb >>> (8 * k));
        }
        return b;
    }

    // =====================================================================================
    // GATT link
    // =====================================================================================

    /** ShadowBluetoothDevice calls this inside device.connectGatt(...), before connectGatt returns. */
    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        final ClockLink l = new ClockLink(this, gatt, sg.getGattCallback());
        sg.setGattCallback(l);
        sg.addDiscoverableService(l.service);
        sg.allowCharacteristicNotification(l.notifyChar);
        if (!reachable) {
            return; // out of range: no answer, the app's own connect timeout decides
        }
        // Posted, so connectGatt returns (and the app stores its gatt) before the callback runs.
        main.post(() -> binder.execute(() -> {
            if (!reachable || sg.isClosed()) {
                return;
            }
            ClockLink old = link;
            if (old != null && old != l) {
                old.hangUp();
            }
            link = l;
            synchronized (ClockStandIn.this) {
                connectCount++;
            }
            sg.notifyConnection(mac);
        }));
    }

    void onLinkDown(ClockLink l) {
        if (link == l) {
            link = null;
        }
    }

    /** Called by ClockLink (on the writer's thread) for every value written to the write characteristic. */
    void onFrame(final ClockLink l, byte[] frame) {
        final byte[] reply;
        synchronized (this) {
            frameLog.add(frame.clone());
            reply = handleFrame(frame);
        }
        if (reply == null || !answering) {
            return;
        }
        final int cmd = reply[1] & 0xFF;
        binder.schedule(() -> {
            if (l.deliver(reply)) {
                replyLog.add(reply.clone());
            }
            if (cmd == 0x0B && hangUpAfterEnd) {
                binder.execute(l::hangUp);
            }
        }, replyDelayMs, TimeUnit.MILLISECONDS);
    }

    /** Checks the frame, applies it to the state and returns the reply, or null (bad frame: no reply). */
    private byte[] handleFrame(byte[] frame) {
        if (frame == null || frame.length < 4 || (frame[0] & 0xFF) != 0xFC) {
            rejectedFrames.add(frame == null ? new byte[0] : frame.clone());
            return null;
        }
        int cmd = frame[1] & 0xFF;
        int len = frame[2] & 0xFF;
        Integer expected = PAYLOAD_LEN.get(cmd);
        if (frame.length != len + 4 || expected == null || expected != len
                || (checksum(cmd, Arrays.copyOfRange(frame, 3, 3 + len)) & 0xFF) != (frame[frame.length - 1] & 0xFF)) {
            rejectedFrames.add(frame.clone());
            return null;
        }
        byte[] payload = Arrays.copyOfRange(frame, 3, 3 + len);
        commandLog.add(cmd);
        switch (cmd) {
            case 0x01: {
                byte[] data = new byte[16];
                System.arraycopy(name, 0, data, 0, 10);
                System.arraycopy(password, 0, data, 10, 6);
                return frame(0x01, data);
            }
            case 0x02:
                System.arraycopy(payload, 0, name, 0, 10);
                System.arraycopy(payload, 10, password, 0, 6);
                break;
            case 0x03:
                System.arraycopy(payload, 0, time, 0, 7);
                break;
            case 0x04:
                System.arraycopy(payload, 0, alarms, 0, 8);
                break;
            case 0x05:
                System.arraycopy(payload, 0, settings, 0, 3);
                break;
            case 0x06:
                System.arraycopy(payload, 0, currentWeather, 0, 16);
                break;
            case 0x07:
                System.arraycopy(payload, 0, forecast, 0, 15);
                break;
            case 0x08:
                System.arraycopy(payload, 0, weatherTime, 0, 5);
                break;
            case 0x09: {
                byte[] data = new byte[11];
                System.arraycopy(settings, 0, data, 0, 3);
                System.arraycopy(alarms, 0, data, 3, 8);
                return frame(0x09, data);
            }
            case 0x0B:
                break;
            case 0x0D:
                System.arraycopy(payload, 0, zone, 0, 4);
                break;
            case 0x0E:
                return frame(0x0E, new byte[]{zone[0], zone[1], zone[2]});
            default:
                return null;
        }
        Integer status = replyStatus.get(cmd);
        return frame(cmd, new byte[]{(byte) (status == null ? 0 : status)});
    }

    /** FC cmd len data cs. */
    public static byte[] frame(int cmd, byte[] data) {
        byte[] out = new byte[data.length + 4];
        out[0] = (byte) 0xFC;
        out[1] = (byte) cmd;
        out[2] = (byte) data.length;
        System.arraycopy(data, 0, out, 3, data.length);
        out[out.length - 1] = checksum(cmd, data);
        return out;
    }

    public static byte checksum(int cmd, byte[] data) {
        int sum = 0xFC + cmd + data.length;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return (byte) sum;
    }

    // =====================================================================================
    // Host / test controls
    // =====================================================================================

    /** The clock hangs up the current link (onConnectionStateChange DISCONNECTED), if any. */
    public void dropLink() {
        ClockLink l = link;
        if (l != null) {
            binder.execute(l::hangUp);
        }
    }

    /** false = out of range / switched off: no adverts, current link dropped, connects never answered. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
        if (!reachable) {
            dropLink();
        }
    }

    /** false = the clock takes frames (and logs them) but sends no notification. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** Whether the clock disconnects after answering 0x0B (default true). */
    public void setHangUpAfterEnd(boolean hangUp) {
        this.hangUpAfterEnd = hangUp;
    }

    /** Delay (real time) before each reply notification; default 0. */
    public void setReplyDelayMs(long ms) {
        this.replyDelayMs = ms;
    }

    /** Status byte (value[3]) the clock sends in the ack of cmd; default 0 = OK. */
    public synchronized void setReplyStatus(int cmd, int status) {
        replyStatus.put(cmd, status);
    }

    public synchronized void setType(int type) {
        this.type = type;
    }

    /** Name, default charset, cut/zero-padded to 10 bytes. */
    public synchronized void setName(String n) {
        Arrays.fill(name, (byte) 0);
        byte[] b = n.getBytes(Charset.defaultCharset());
        System.arraycopy(b, 0, name, 0, Math.min(10, b.length));
    }

    /** Password, e.g. "123456"; null or "" = factory new (all zero). */
    public synchronized void setPassword(String pwd) {
        Arrays.fill(password, (byte) 0);
        if (pwd != null) {
            byte[] b = pwd.getBytes(Charset.defaultCharset());
            System.arraycopy(b, 0, password, 0, Math.min(6, b.length));
        }
    }

    public synchronized void setAlarmBytes(byte[] b) {
        System.arraycopy(b, 0, alarms, 0, 8);
    }

    public synchronized void setSettingsBytes(byte[] b) {
        System.arraycopy(b, 0, settings, 0, 3);
    }

    public synchronized void setZoneBytes(byte[] b) {
        System.arraycopy(b, 0, zone, 0, Math.min(4, b.length));
    }

    /** Last weather-update time the clock advertises: minute, hour, day, month, year-2000. */
    public synchronized void setWeatherTimeBytes(byte[] b) {
        System.arraycopy(b, 0, weatherTime, 0, 5);
    }

    public synchronized void setSensors(int tempDegree, int tempIn, int humidity) {
        sensors[0] = (byte) tempDegree;
        sensors[1] = (byte) tempIn;
        sensors[2] = (byte) humidity;
    }

    /** AD 0x0A byte (XOR key of the AD 0xFF data); 0 leaves the data plain. */
    public synchronized void setTxKey(int key) {
        this.txKey = key & 0xFF;
    }

    public synchronized void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public synchronized void clearLogs() {
        commandLog.clear();
        frameLog.clear();
        rejectedFrames.clear();
        replyLog.clear();
    }

    // =====================================================================================
    // Getters (what the clock holds / saw)
    // =====================================================================================

    public String getMac() { return mac; }
    public synchronized int getType() { return type; }
    public synchronized byte[] getNameBytes() { return name.clone(); }
    public synchronized String getName() { return untilZero(name); }
    public synchronized byte[] getPasswordBytes() { return password.clone(); }
    public synchronized String getPassword() { return untilZero(password); }
    public synchronized boolean hasPassword() {
        for (byte b : password) {
            if (b != 0) return true;
        }
        return false;
    }
    public synchronized byte[] getTimeBytes() { return time.clone(); }
    /** Last 0x03 time as "20yy-MM-dd HH:mm:ss.cc" (zeros until set). */
    public synchronized String getTimeString() {
        return String.format("20%02d-%02d-%02d %02d:%02d:%02d.%02d", time[6] & 0xFF, time[5] & 0xFF,
                time[4] & 0xFF, time[3] & 0xFF, time[2] & 0xFF, time[1] & 0xFF, time[0] & 0xFF);
    }
    public synchronized byte[] getAlarmBytes() { return alarms.clone(); }
    public synchronized byte[] getSettingsBytes() { return settings.clone(); }
    public synchronized byte[] getZoneBytes() { return zone.clone(); }
    /** 12-bit city index as the app decodes 0x0E. */
    public synchronized int getZoneIndex() { return (zone[1] & 0xFF) | ((zone[2] << 8) & 0xF00); }
    public synchronized byte[] getCurrentWeatherBytes() { return currentWeather.clone(); }
    public synchronized byte[] getForecastBytes() { return forecast.clone(); }
    public synchronized byte[] getWeatherTimeBytes() { return weatherTime.clone(); }
    /** Command byte of every accepted frame, in order. */
    public List<Integer> getCommandLog() { synchronized (commandLog) { return new ArrayList<>(commandLog); } }
    /** Every value written to the write characteristic, accepted or not. */
    public List<byte[]> getFrameLog() { synchronized (frameLog) { return new ArrayList<>(frameLog); } }
    public List<byte[]> getRejectedFrames() { synchronized (rejectedFrames) { return new ArrayList<>(rejectedFrames); } }
    /** Every notification delivered to the app. */
    public List<byte[]> getReplyLog() { synchronized (replyLog) { return new ArrayList<>(replyLog); } }
    public boolean isConnected() { ClockLink l = link; return l != null && l.isUp(); }
    public synchronized int getConnectCount() { return connectCount; }
    public synchronized int getAdvertCount() { return advertCount; }

    private static String untilZero(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        return new String(b, 0, n, Charset.defaultCharset());
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X ", x & 0xFF));
        return sb.toString().trim();
    }
}
