/*
 * Keeps the in-memory list of bound Bluetooth devices, mirrored in a BleDevicesDao database, and
 * reconciles it with each batch of scan results. updateDevices matches scanned devices to stored
 * ones by MAC, carries over password and error, counts missed scans in firstOutline, and puts
 * reachable devices first. When computeEnabled is set it then derives newDevices, the scanned
 * devices that are not stored. addDevice, removeDevice, replaceDevice and updateDeviceTime edit
 * the list and the database together, and addDevice and removeDevice also set the changed flag.
 * loadData fills the list from the database, while the other methods open the database lazily from
 * the application context.
 */
package bluetooth.device;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.ble.db.BleDevicesDao;

import bluetooth.protocol.BleDevice;
import bluetooth.scan.DataChangeListener;

import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;

import util.Logger;
import util.WeatherTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * bluetooth
 * description:本地设备管理器
 */
public class DeviceManager {
    //记录最新的新入设备
    private ArrayList<BleDevice> newDevices = new ArrayList<>();
    /**
     * While false, computeNewDevices does nothing, so newDevices keeps whatever it last held.
     */
    private boolean computeEnabled;
    /**
     * Replaced only by updateCurrentDevice when a scanned device has the same MAC, and set to null
     * by removeDevice whenever it removes any device.
     */
    private BleDevice currentDevice;
    //本地缓存的设备
    private ArrayList<BleDevice> devices = new ArrayList<>();
    /**
     * Stored devices that counted as online after the last updateDevices call, shared as the same
     * objects with devices; emptied when nothing is stored.
     */
    private ArrayList<BleDevice> reachableDevices = new ArrayList<>();
    //设备更新监听器
    private DeviceUpdateListener listener;
    //扫描数据变更监听器
    private DataChangeListener scanStateListener;
    //数据变化
    private boolean changed;
    /**
     * gpsEnabled and networkAvailable are snapshots from the last refreshStatus or setter call and
     * do not follow later changes on their own.
     */
    private boolean gpsEnabled;
    private boolean networkAvailable;
    //设备数据库
    private BleDevicesDao database;

    private DeviceManager() {
    }

    /**
     * Holder idiom: the single instance is created when getInstance first touches this class, and
     * class initialisation ensures only one is built.
     */
    private static class InstanceHolder {
        private static DeviceManager INSTANCE = new DeviceManager();

        static DeviceManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Swaps in the freshly scanned object for the same MAC, so currentDevice carries the latest
     * fields; does nothing while currentDevice is null.
     */
    private void updateCurrentDevice(BleDevice bleDevice) {
        if (currentDevice != null && currentDevice.getMac().equals(bleDevice.getMac())) {
            Logger.d("DeviceManager", "\u626b\u63cf\u56de\u8c03\u5f53\u524d\u8bbe\u5907\u5904\u7406:" + bleDevice.toString());
            currentDevice = bleDevice;
        }
    }

    /**
     * Sets newDevices to the scanned devices whose MAC is not in locals, or to all of them when
     * locals is empty. A null or empty scan leaves newDevices as it was. Example: locals A,B and
     * scan B,C give newDevices = [C].
     */
    private void computeNewDevices(List<BleDevice> locals, List<BleDevice> scanData) {
        //计算相比较上次扫描出的新设备
        if (computeEnabled) {
            if (scanData != null && scanData.size() > 0) {
                // Sorts the caller's list in place by BleDevice's natural order, so newDevices
                // comes out in that order.
                Collections.sort(scanData);
                if (locals.size() > 0) {
                    ArrayList<BleDevice> devices_new = new ArrayList<>();
                    for (int i = 0; i < scanData.size(); i++) {
                        BleDevice device = scanData.get(i);
                        boolean isNew = true;
                        for (int j = locals.size() - 1; j >= 0; j--) {
                            if (device.getMac().equals(locals.get(j).getMac())) {
                                isNew = false;
                                break;
                            }
                        }
                        if (isNew) {
                            devices_new.add(device);
                        }
                    }
                    // Replaced rather than appended to, so newDevices reflects only the latest
                    // scan.
                    newDevices.clear();
                    newDevices.addAll(devices_new);
                } else {
                    newDevices.clear();
                    newDevices.addAll(scanData);
                }
            }
            Logger.d("DeviceManager", "newDevices :" + newDevices.toString());
        }
    }

    /**
     * 单例
     *
     * @return
     */
    public static DeviceManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * 获得可用的设备名
     *
     * @param list
     * @return
     */
    public static String buildNextName(ArrayList<BleDevice> list) {
        // Collects the numeric suffixes of names that start with the prefix, sorts them, and
        // returns the prefix plus the first missing index counted up from 0. Example: suffixes
        // 0,1,3 give prefix+2; 0,1,2 give prefix+3; 1,2 give prefix+0, because 0 is free. An empty
        // list or no numeric suffix gives prefix+0.
        String name = "Bluclock0";
        String prefix = "Bluclock";
        if (list.size() > 0) {
            List<Integer> indexSet = new ArrayList<>();
            for (int i = list.size() - 1; i >= 0; i--) {
                String deviceName = list.get(i).getName().trim();
                Logger.d("DeviceManager", "deviceName:" + deviceName);
                if (deviceName.startsWith(prefix)) {
                    String newName = deviceName.replace(prefix, "");
                    Logger.d("DeviceManager", "deviceName index:" + newName);
                    // Names with the prefix but a suffix isNumeric rejects are ignored.
                    if (WeatherTool.isNumeric(newName)) {
                        indexSet.add(Integer.valueOf(newName));
                    }
                }
            }
            Logger.d("DeviceManager", "deviceName indexs:" + indexSet.size());
            if (indexSet.size() > 0) {
                Collections.sort(indexSet);
                Logger.d("DeviceManager", "deviceName indexs:" + indexSet.toString());
                // Without 0 the default name ending in 0 is kept, since 0 is the lowest free
                // index.
                if (indexSet.get(0) == 0) {
                    for (int i = 0; i < indexSet.size(); i++) {
                        if (i < indexSet.size() - 1) {
                            int next = indexSet.get(i) + 1;
                            int next1 = indexSet.get(i + 1);
                            if (next != next1) {
                                name = prefix + next;
                                break;
                            }
                        } else {
                            // No gap was found, so the index after the largest one is used.
                            name = prefix + (indexSet.get(i) + 1);
                            break;
                        }
                    }
                }
            }
        }
        return name;
    }

    /**
     * 添加设备到缓存
     *
     * @param device
     */
    public void addDevice(BleDevice device) {
        // The new device goes to the front with its miss counter at 1 and error at 0. It is also
        // dropped from newDevices by MAC and then written to the database.
        changed = true;
        if (devices == null) {
            devices = new ArrayList<>();
        }
        // A value of 1 means online with no missed scans, so updateDevices starts counting misses
        // from here.
        device.setFirstOutline(1);
        device.setError(0);
        devices.add(0, device);
        //去除新的待绑定设备
        if (newDevices != null && newDevices.size() > 0) {
            // Walks from the end and removes only the first MAC match found.
            for (int i = newDevices.size() - 1; i >= 0; i--) {
                BleDevice newDevice = newDevices.get(i);
                if (device.getMac().equals(newDevice.getMac())) {
                    newDevices.remove(i);
                    break;
                }
            }
        }
        //绑定设备
        if (database == null) {
            database = new BleDevicesDao(MyApplication.getInstance().appContext);
        }
        database.saveDevice(device);
    }

    /**
     * 更新设备扫描数据,保留原有设备的密码,同步最新的数据到本地
     *
     * @param scanDevices
     */
    public void updateDevices(ArrayList<BleDevice> scanDevices) {
        // Three cases. With stored devices and a non-empty scan, each stored device is matched by
        // MAC. With stored devices and no scan, each still-online device counts as missed. With
        // nothing stored, only newDevices is recomputed. Stored devices are walked from the end
        // and inserted at index 0, so online devices keep their stored order.
        if (devices.size() > 0) {
            if (scanDevices != null && scanDevices.size() > 0) {
                // A shallow copy, so the setters below change the same BleDevice objects the
                // caller passed in.
                List<BleDevice> scanHistory = (List<BleDevice>) scanDevices.clone();
                List<BleDevice> onLineDevices = new ArrayList<>();
                List<BleDevice> offLineDevices = new ArrayList<>();
                for (int i = devices.size() - 1; i >= 0; i--) {
                    BleDevice oldDevice = devices.get(i);
                    boolean absence = true;
                    for (int j = 0; j < scanHistory.size(); j++) {
                        BleDevice newDevice = scanHistory.get(j);
                        if (oldDevice.getMac().equals(newDevice.getMac())) {
                            absence = false;
                            // The scanned object replaces the stored one, so the stored password
                            // and error are copied onto it first. The equality check then compares
                            // only the other fields.
                            newDevice.setPassword(oldDevice.getPassword());
                            newDevice.setError(oldDevice.getError());
                            // Saves only when BleDevice.equals reports a difference, so an
                            // unchanged device costs no database write.
                            if (!newDevice.equals(oldDevice)) {
                                //保存
                                if (database == null) {
                                    database = new BleDevicesDao(MyApplication.getInstance().appContext);
                                }
                                database.saveDevice(newDevice);
                            }
                            // A sighting resets the miss counter to 1.
                            newDevice.setFirstOutline(1);
                            // From here oldDevice is the scanned object, so the rebuilt lists and
                            // currentDevice hold the fresh data.
                            oldDevice = newDevice;
                            break;
                        }
                    }
                    if (absence) {
                        // Outline 0 means already offline; 1..3 counts missed scans; after a
                        // third miss (counter reaching 4) it is set to 0 and moved offline.
                        // Example: 1 → 2 → 3 → offline.
                        int outline = oldDevice.getFirstOutline();
                        if (outline == 0) {
                            //离线
                            offLineDevices.add(0, oldDevice);
                        } else {
                            outline++;
                            if (outline > 3) {
                                //离线
                                outline = 0;
                                oldDevice.setFirstOutline(outline);
                                offLineDevices.add(oldDevice);
                            } else {
                                //ERROR COUNT
                                oldDevice.setFirstOutline(outline);
                                onLineDevices.add(0, oldDevice);
                            }
                        }
                    } else {
                        onLineDevices.add(0, oldDevice);
                    }
                    updateCurrentDevice(oldDevice);
                }
                //记录也扫描过的
                reachableDevices.clear();
                reachableDevices.addAll(onLineDevices);
                devices.clear();
                // devices is rebuilt with online devices first and offline ones after;
                // reachableDevices holds the same online objects.
                devices.addAll(onLineDevices);
                devices.addAll(offLineDevices);
                // The rebuilt list already holds every matched device, so only MACs that are not
                // stored can end up in newDevices.
                computeNewDevices(devices, scanHistory);
            } else {
                // An empty or null scan counts as one miss for every device still online; devices
                // already at 0 stay offline.
                List<BleDevice> onLineDevices = new ArrayList<>();
                List<BleDevice> offLineDevices = new ArrayList<>();
                for (int i = devices.size() - 1; i >= 0; i--) {
                    BleDevice oldDevice = devices.get(i);
                    int outline = oldDevice.getFirstOutline();
                    if (outline != 0) {
                        outline++;
                        if (outline > 3) {
                            //离线
                            outline = 0;
                            Logger.d("DeviceManager", "\u626b\u63cf\u56de\u8c03\u8bbe\u5907++++\u8bbe\u5907\u4e0b\u7ebf:");
                            oldDevice.setFirstOutline(outline);
                            offLineDevices.add(oldDevice);
                        } else {
                            //ERROR COUNT
                            oldDevice.setFirstOutline(outline);
                            onLineDevices.add(0, oldDevice);
                        }
                    } else {
                        offLineDevices.add(0, oldDevice);
                    }
                    updateCurrentDevice(oldDevice);
                }
                reachableDevices.clear();
                reachableDevices.addAll(onLineDevices);
                devices.clear();
                devices.addAll(onLineDevices);
                devices.addAll(offLineDevices);
                // Passing null leaves newDevices unchanged.
                computeNewDevices(devices, null);
            }
        } else {
            // With nothing stored, no device is reachable, and every scanned device can become
            // new.
            reachableDevices.clear();
            computeNewDevices(devices, scanDevices);
        }
        //数据变更监听
        if (scanStateListener != null) {
            if (!changed) {
                scanStateListener.onDataChanged();
            }
        }
    }

    public ArrayList<BleDevice> getReachableDevices() {
        return reachableDevices;
    }

    public ArrayList<BleDevice> getDevices() {
        return devices;
    }

    public ArrayList<BleDevice> getNewDevices() {
        return newDevices;
    }

    public DeviceUpdateListener getListener() {
        return listener;
    }

    /**
     * 加载本地数据
     *
     * @param mContext
     */
    public void loadData(Context mContext) {
        // Resets the application's deviceStates map and appends every stored device to devices,
        // recording each MAC with state 0. It then appends the city time-zone and city search
        // arrays to the application's lists and refreshes the GPS and network flags.
        Logger.d("DeviceManager", "\u521d\u59cb\u5316\u6570\u636e");
        if (MyApplication.getInstance().deviceStates.size() > 0) {
            MyApplication.getInstance().deviceStates.clear();
        }
        if (database == null) {
            // Opened here with the caller's context; the other methods fall back to the
            // application context.
            database = new BleDevicesDao(mContext);
        }
        ArrayList<BleDevice> dbDevices = database.getAllDevices();
        if (dbDevices != null && dbDevices.size() > 0) {
            devices.addAll(dbDevices);
            Logger.d("DeviceManager", "\u672c\u5730\u6570\u636e:" + devices.toString());
            for (int i = 0; i < devices.size(); i++) {
                String key = devices.get(i).getMac();
                MyApplication.getInstance().deviceStates.put(key, 0);
            }
        }
        String[] TZ = mContext.getResources().getStringArray(R.array.city_tz);
        Collections.addAll(MyApplication.getInstance().cityTimeZones, TZ);
        String[] citySearch = mContext.getResources().getStringArray(R.array.city_search);
        Collections.addAll(MyApplication.getInstance().citySearches, citySearch);
        refreshStatus(mContext);
    }

    /**
     * 获取当前 GPS 或者网络的状态
     *
     * @param mContext
     */
    public void refreshStatus(Context mContext) {
        // If the LocationManager is null, gpsEnabled keeps its previous value. A null active
        // network means no network.
        LocationManager alm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (alm != null) {
            gpsEnabled = alm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            networkAvailable = false;
        } else {
            networkAvailable = activeNetworkInfo.isAvailable();
        }
    }

    public boolean isChanged() {
        return changed;
    }


    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public boolean isNetworkAvailable() {
        return networkAvailable;
    }

    /**
     * 删除绑定设备
     *
     * @param device
     */
    public void removeDevice(BleDevice device) {
        // Removes the first MAC match found from the end, clears currentDevice and deletes that
        // MAC from the database. changed is set even when nothing matches.
        Logger.d("DeviceManager", "removeDevice:" + device.getMac());
        changed = true;
        if (devices != null && devices.size() > 0) {
            for (int i = devices.size() - 1; i >= 0; i--) {
                BleDevice bleDevice = devices.get(i);
                if (device.getMac().equals(bleDevice.getMac())) {
                    devices.remove(i);
                    currentDevice = null;
                    if (database == null) {
                        database = new BleDevicesDao(MyApplication.getInstance().appContext);
                    }
                    database.deleteDevice(device.getMac());
                    break;
                }
            }
        }
    }


    public void setChanged(boolean changed) {
        this.changed = changed;
    }


    public void setGpsEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }


    public void setNetworkAvailable(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
    }

    public void setComputeEnabled(boolean computeEnabled) {
        this.computeEnabled = computeEnabled;
    }

    public void setListener(DeviceUpdateListener listener) {
        this.listener = listener;
    }

    public void setScanStateListener(DataChangeListener scanStateListener) {
        this.scanStateListener = scanStateListener;
    }

    public void replaceDevice(BleDevice newDevice) {
        // Puts the new object at the stored position with the same MAC. The database write happens
        // even when no stored device matches, but the list is then left as it was, and changed is
        // not touched.
        if (devices != null && devices.size() > 0) {
            for (int i = devices.size() - 1; i >= 0; i--) {
                BleDevice oldDevice = devices.get(i);
                if (oldDevice.getMac().equals(newDevice.getMac())) {
                    devices.set(i, newDevice);
                    break;
                }
            }
        }
        if (database == null) {
            database = new BleDevicesDao(MyApplication.getInstance().appContext);
        }
        database.saveDevice(newDevice);
    }

    /**
     * 清除数据变化标识
     */
    public void clearChanged() {
        // Resetting the flag lets updateDevices notify the scan listener again, and the listener
        // is also told right away.
        changed = false;
        if (scanStateListener != null) {
            scanStateListener.onDataChanged();
        }
    }

    /**
     * 更新时间
     *
     * @param date
     * @param device
     */
    public void updateDeviceTime(Date date, BleDevice device) {
        // Updates and saves the stored object with the same MAC, not the one passed in. The Date
        // getters read the time in the default time zone.
        if (devices.size() > 0) {
            for (int i = devices.size() - 1; i >= 0; i--) {
                BleDevice bleDevice = devices.get(i);
                if (bleDevice.getMac().equals(device.getMac())) {
                    // Stored as the advert carries it: year-2000, month 1..12, day of the month.
                    bleDevice.setYear(date.getYear() - 100);
                    bleDevice.setMonth(date.getMonth() + 1);
                    bleDevice.setDay(date.getDate());
                    bleDevice.setHour(date.getHours());
                    bleDevice.setMinute(date.getMinutes());
                    if (database == null) {
                        database = new BleDevicesDao(MyApplication.getInstance().appContext);
                    }
                    database.saveDevice(bleDevice);
                    break;
                }
            }
        }
    }
}
