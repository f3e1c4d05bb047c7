/*
 * Singleton scanner that turns each batch of raw scan results from LeScanner into BleDevice
 * objects and hands them to DeviceManager.updateDevices. Each advertisement is hex-encoded and
 * split into fields, and only results whose first field equals a fixed UUID are kept. Two further
 * fields are XORed into the payload that supplies type, name and the numeric values. prepare must
 * run before startScan so the base class has its callback and period.
 */
package bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import bluetooth.device.DeviceManager;
import bluetooth.protocol.BleDevice;
import bluetooth.protocol.ByteUtil;
import bluetooth.protocol.HexUtil;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * bluetooth
 * description:按广播数据筛选并解析扫描到的设备
 */
public class BeaconScanner extends LeScanner {

    public static synchronized BeaconScanner getInstance() {
        return InstanceHolder.getInstance();
    }

    private static class InstanceHolder {
        private static final BeaconScanner INSTANCE = new BeaconScanner();

        static BeaconScanner getInstance() {
            return INSTANCE;
        }
    }

    private BeaconScanner() {
    }

    @Override
    public void onScanError(int error) {

    }

    @Override
    public void onScanResults(ArrayList<ScanResult> devices) {
        // An empty batch passes null, which DeviceManager treats as a scan with no devices.
        ArrayList<BleDevice> list = null;
        if (devices.size() > 0) {
            list = new ArrayList<>();
            for (int i = 0; i < devices.size(); i++) {
                ScanResult result = devices.get(i);
                BluetoothDevice device = result.getDevice();

                byte[] scanRecord = result.getScanRecord().getBytes();
                String record = HexUtil.toHexString(scanRecord);

                //分割字符串
                ArrayList<ArrayList<String>> scanInfo = HexUtil.splitFrames(record);
                String[] keys = HexUtil.parseFields(scanInfo);
                String uuid = keys[0];
                if ("5453413100635F8E35430CB8027F0D8A".equalsIgnoreCase(uuid)) {
                    // The payload is read up to index 20, so it needs at least 21 bytes. A shorter
                    // one throws, and LeScanner's task catches that and clears its results.
                    byte[] oth = HexUtil.xorHex(keys[3], keys[4]);
                    // Byte 0 is read unsigned, so the type value lies in 0..255.
                    int type = oth[0] & 0xFF;
                    // All ten bytes from index 2 go into the name string, decoded with the
                    // platform default charset.
                    byte[] name = new byte[10];
                    for (int n = 0; n < name.length; n++) {
                        name[n] = oth[n + 2];
                    }
                    BleDevice bleDevice = new BleDevice(device, type, new String(name, Charset.defaultCharset()),
                            ByteUtil.toUnsigned(oth[13]), ByteUtil.toUnsigned(oth[14]), ByteUtil.toUnsigned(oth[15]),
                            oth[12], ByteUtil.toUnsigned(oth[16]), ByteUtil.toUnsigned(oth[17]),
                            ByteUtil.toUnsigned(oth[18]), ByteUtil.toUnsigned(oth[19]), ByteUtil.toUnsigned(oth[20]));
                    // MAC and RSSI come from the scan result itself, not from the payload.
                    bleDevice.setMac(device.getAddress());
                    bleDevice.setRssi(result.getRssi());
                    list.add(bleDevice);
                }
            }
        }
        DeviceManager.getInstance().updateDevices(list);
    }

    public void prepare(BluetoothAdapter mBAdapter) {
        // Uses the collector's own scanCallback and a 3000 ms window, which becomes LeScanner's
        // period.
        init(scanCallback, mBAdapter, 3 * 1000);
    }

    public boolean isScanRunning() {
        return isScanning();
    }
}
