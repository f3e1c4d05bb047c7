/*
 * Fragment that lists known Bluetooth devices from DeviceManager and, on a tap, either opens the
 * offline screen or connects through BluetoothLeController and then opens the device screen. A tap
 * goes through onDeviceItemClick to handleDeviceSelected. There, a loading dialog and a 17-second
 * timeout are set up and the chosen device is recorded in static fields and MyApplication. Then
 * the offline screen opens at once, or a connection starts, either right away or after 4 seconds
 * if another link is up. openDeviceActivity, reached through the static startDeviceActivity,
 * clears the dialog, timer and flags before switching screens. Tap, refresh and dialog state live
 * in static fields, several of them public, next to flags in MyApplication.
 */
package com.syveria.bluclock.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;

import bluetooth.protocol.BleDevice;
import bluetooth.scan.DataChangeListener;
import bluetooth.scan.ThreadHelper;
import bluetooth.device.DeviceManager;

import adapter.DeviceListAdapter;

import util.Logger;
import util.WeatherTool;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MyDeciveFramentActivity extends Fragment implements View.OnClickListener, DataChangeListener {
    private ImageButton moreButton; // "更多"按钮，点击后跳转到"更多"界面
    private ListView deviceList; // 设备列表视图
    protected DeviceListAdapter adapter; // 设备列表适配器

    /**
     * Static so the static helpers can dismiss it; it is set to null once dismissed.
     */
    public static Dialog progressDialog; // 进度对话框，用于显示加载状态
    private ArrayList<BleDevice> devices; // 设备列表数据

    /**
     * MAC of the last tapped device whose getFirstOutline() was 0; sent to OfflineActivity.
     */
    protected static String offlineMac;
    /**
     * Name of the last tapped device, sent to whichever screen openDeviceActivity opens and copied
     * into MyApplication.deviceName.
     */
    protected static String deviceName;
    /**
     * MAC of the last tapped device whose getFirstOutline() was non-zero; sent to
     * LivingroomActivity and compared with the pending device's address.
     */
    protected static String deviceMac;
    /**
     * Type of the last tapped device; only the living-room bundle carries it, under "type".
     */
    private static int deviceType;

    public static Timer connectTimer; // 连接定时器，用于管理连接超时
    /**
     * Gate for device taps: cleared when a tap is accepted, and set again when a screen opens, on
     * timeout, on toast OK, on resume or when the tap throws.
     */
    public static boolean canClick = true;

    private AlertDialog toastDialog;
    private TextView emptyView; // 空视图，当设备列表为空时显示提示信息

    /**
     * While false, onDataChanged ignores scan updates, so the list can't change under a tap in
     * progress; onResume refreshes if it was false and then sets it true.
     */
    public static boolean shouldRefresh = true;

    /**
     * True from when the loading dialog is shown until openDeviceActivity runs; the timeout acts
     * only while it is true, and onConnectionEnded shows no toast while it is true.
     */
    public static boolean dialogShowing = false;

    /**
     * Cleared at the start of each accepted selection, and set again when a connection is
     * attempted or the pending device is already linked; onConnectionEnded shows its toast only
     * while it is true.
     */
    private boolean connectEnabled = true;

    /**
     * pos is the device's getFirstOutline value: 1 opens LivingroomActivity with name, deviceMac
     * and type, and any other value opens OfflineActivity with name and offlineMac. Dialog,
     * timeout and connecting flags are cleared first, so the 17-second task finds dialogShowing
     * false and does nothing after the screen has switched.
     */
    private static void openDeviceActivity(Context context, int pos) {
        dismissProgressDialog();
        cancelConnectTimer();
        dialogShowing = false;
        MyApplication.getInstance().isConnecting = false;

        if (null != context) {
            if (pos == 1) {
                MyApplication.getInstance().refreshOnResume = false;
                // activityIndex 1 marks the living-room screen; onDeviceItemClick accepts taps
                // only while it is 0.
                MyApplication.getInstance().activityIndex = 1;
                Intent intent = new Intent(context, LivingroomActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("livingroom", deviceName);
                bundle.putString("mac", deviceMac);
                bundle.putInt("type", deviceType);
                intent.putExtras(bundle);
                MyApplication.getInstance().deviceName = deviceName;
                MyApplication.getInstance().currentMac = deviceMac;
                ((Activity) context).startActivity(intent);
            } else {
                MyApplication.getInstance().isDisconnect = false;
                MyApplication.getInstance().refreshOnResume = false;
                // activityIndex 3 marks the offline screen.
                MyApplication.getInstance().activityIndex = 3;
                Intent intent = new Intent(context, OfflineActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("offline", deviceName);
                bundle.putString("mac", offlineMac);
                intent.putExtras(bundle);
                MyApplication.getInstance().deviceName = deviceName;
                MyApplication.getInstance().currentMac = offlineMac;
                ((Activity) context).startActivity(intent);
            }
            ((Activity) context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            canClick = true;
        }
    }

    /**
     * A position past the end of list goes to onDisconnected instead. Otherwise the dialog and
     * timeout are set up first (only while attached), then the device's data is saved, then one of
     * three paths runs. An offline device, or one with no BluetoothDevice, opens its screen
     * directly. With no link up, a connection starts unless the device is the pending one. With a
     * link up, nothing happens for the pending device; any other device is reconnected after 4 s.
     */
    private void handleDeviceSelected(int position, ArrayList<BleDevice> list) {
        if (list.size() > position) {
            connectEnabled = false;
            MyApplication.getInstance().setState(1);
            if (getActivity() != null) {
                dismissToast(); // 隐藏Toast提示
                progressDialog = WeatherTool.createLoadingDialog(getActivity()); // 开始显示加载对话框
                progressDialog.show();
                dialogShowing = true;

                // 取消现有的定时器
                cancelConnectTimer();
                // 启动新定时器
                connectTimer = new Timer();
                // Fires once after 17000 ms on the Timer's own thread, so the handler is posted to
                // the UI thread and skipped if the fragment is detached.
                connectTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (MyDeciveFramentActivity.this.getActivity() != null) {
                            MyDeciveFramentActivity.this.getActivity().runOnUiThread(this::onTimeout);
                        }
                    }

                    // Acts only if dialogShowing is still true, meaning no screen opened within
                    // the 17 s: it drops any GATT link, resumes scanning, resets state and flags,
                    // and shows the disconnect toast unless a password check is marked as running.
                    private void onTimeout() {
                        Logger.log("MyDeciveFramentActivity", "点击连接，dialogTimer:" + dialogShowing);
                        if (dialogShowing) {
                            if (BluetoothLeController.getInstance().gatt != null) {
                                BluetoothLeController.getInstance().disconnect();
                            }
                            // The link is given up, so the connected flag is cleared before scanning
                            // starts again.
                            BluetoothLeController.getInstance().connected = false;
                            BluetoothLeController.getInstance().startScan();
                            MyApplication.getInstance().setState(0);
                            canClick = true;
                            shouldRefresh = true;
                            dismissProgressDialog();
                            MyApplication.getInstance().isConnecting = false;
                            Logger.log("MyDeciveFramentActivity", "点击连接，pswErrorOfBledevice:" + MyApplication.getInstance().passwordChecking);
                            if (!MyApplication.getInstance().passwordChecking) {
                                MyApplication.getInstance().isDisconnect = false;
                                showToast(getActivity(), getResources().getString(R.string.toast_disconnect_setup), getResources().getString(R.string.toast_ok));
                            }
                            BluetoothLeController.getInstance().startScan();

                            // Only with Bluetooth off is the list redrawn here; otherwise it waits
                            // for the next onDataChanged, which shouldRefresh now lets through.
                            if (!BluetoothLeController.getInstance().isBluetoothEnabled()) {
                                refreshDeviceList();
                            }
                        }
                    }
                }, 17000);

            }
            // getFirstOutline picks the path. For example, a value of 0 stores the MAC in
            // offlineMac and opens OfflineActivity without connecting; a value of 1 with a
            // BluetoothDevice present stores it in deviceMac and connects.
            int isOnline = list.get(position).getFirstOutline();
            MyApplication.getInstance().selectedDevice = list.get(position);
            MyApplication.getInstance().clickedDeviceType = isOnline;
            MyApplication.getInstance().devicePassword = list.get(position).getPassword();
            BleDevice bleDevice = list.get(position);
            deviceName = bleDevice.getName();
            deviceType = bleDevice.getType();
            if (isOnline != 0) {
                deviceMac = bleDevice.getMac();
            } else {
                offlineMac = bleDevice.getMac();
            }
            // A device with a non-zero value but no BluetoothDevice object can't be connected, so
            // it too opens its screen directly, chosen by isOnline.
            if (isOnline == 0 || bleDevice.getDevice() == null) {
                startDeviceActivity(isOnline, getActivity());
                Logger.log("MyDeciveFramentActivity", "device==null or not online,mac" + list.get(position).getMac());
            } else {
                if (!BluetoothLeController.getInstance().connected) {
                    MyApplication.getInstance().setState(1);
                    MyApplication.getInstance().isConnecting = true;
                    // No new connect is started when the tapped MAC equals that of
                    // MyApplication.pendingDevice; the loading dialog and timeout still run, so
                    // the timeout covers that connection too.
                    if (MyApplication.getInstance().pendingDevice == null || !(bleDevice.getMac().equals(MyApplication.getInstance().pendingDevice.getMac()))) {
                        // Called from the click listener on the UI thread, so runOnUiThread runs
                        // this at once rather than queuing it.
                        getActivity().runOnUiThread(() -> disconnectAndConnect(list, position));
                    } else {
                        Logger.log("MyDeciveFramentActivity", "点击链接后台正在自动连接的设备");
                    }
                } else {
                    // pendingDevice is the background sync's clock; a link opened otherwise has none.
                    if (MyApplication.getInstance().pendingDevice != null && MyApplication.getInstance().pendingDevice.getDevice() != null && MyApplication.getInstance().pendingDevice.getDevice().getAddress().equals(deviceMac)) {
                        // The link already up belongs to the tapped device, so no reconnect
                        // happens and connectEnabled is set again.
                        MyApplication.getInstance().setState(1);
                        connectEnabled = true;
                    } else {
                        // A one-shot Timer separate from connectTimer, so cancelConnectTimer
                        // doesn't stop it; after 4000 ms it tears down the current link on the UI
                        // thread and connects to the tapped device.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (MyDeciveFramentActivity.this.getActivity() != null) {
                                    MyDeciveFramentActivity.this.getActivity().runOnUiThread(() -> connectDelayed(list, position));
                                }
                            }

                            // Same teardown as disconnectAndConnect, plus stopping the scan before
                            // the new connect.
                            private void connectDelayed(ArrayList<BleDevice> list, int position) {
                                if (BluetoothLeController.getInstance().gatt != null) {
                                    BluetoothLeController.getInstance().gatt.disconnect();
                                    BluetoothLeController.getInstance().connected = false;
                                    BluetoothLeController.getInstance().gatt.close();
                                    MainActivity.deviceConnected = false;
                                }
                                BluetoothLeController.getInstance().stopScan();
                                MyApplication.getInstance().setState(1);
                                connectInBackground(list.get(position));
                                MyApplication.getInstance().isConnecting = true;
                            }
                        }, 4000);
                    }
                }
            }
        } else {
            // This path shows no loading dialog; it only resets state and shows the toast.
            if (getActivity() != null) {
                getActivity().runOnUiThread(this::onDisconnected);
            }
        }

    }

    private void bindListeners() {
        moreButton.setOnClickListener(this);
        deviceList.setOnItemClickListener((parent, view, pos, id) -> onDeviceItemClick(parent, view, pos, id));
    }

    /**
     * Replaces any open toast with a full-screen AlertDialog on a transparent background, filled
     * from R.layout.toast with the given message and button text. Nothing is shown if context is
     * null or its activity is finishing; context must be an Activity because of the cast.
     */
    private void showToast(Context context, String toastMessage, String button) {
        dismissToast();
        if (context != null && !((Activity) context).isFinishing()) {
            View view = View.inflate(context, R.layout.toast, null);
            toastDialog = new AlertDialog.Builder(context).create();
            toastDialog.show();

            Window window1 = toastDialog.getWindow();
            window1.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window1.setGravity(Gravity.CENTER);

            // 去除原生Android默认对话框的边框和背景色
            window1.setBackgroundDrawableResource(android.R.color.transparent);
            window1.setContentView(view);

            Button button_ok = (Button) window1.findViewById(R.id.bt_ok);
            TextView toast = (TextView) window1.findViewById(R.id.tv_toast);
            toast.setText(toastMessage);
            button_ok.setText(button);
            button_ok.setOnClickListener(this::onToastOkClick);
        }
    }

    private void refreshDeviceList() {
        // Works on a clone of DeviceManager's list, so later changes there reach the adapter only
        // on the next refresh; ArrayList.clone is shallow, so the BleDevice objects are shared.
        devices = (ArrayList<BleDevice>) DeviceManager.getInstance().getDevices().clone();
        if (devices.size() > 0) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                // View changes are posted with runOnUiThread, so this method can be called from
                // any thread, such as the scan callback.
                getActivity().runOnUiThread(this::showDeviceList);
            }
        } else {
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(this::showEmptyView);
            }
        }
    }

    /**
     * Public static entry point; context must be an Activity, since it is cast, and
     * openDeviceActivity runs on its UI thread.
     */
    public static void startDeviceActivity(int pos, Context context) {
        ((Activity) context).runOnUiThread(() -> openDeviceActivity(context, pos));
    }

    /**
     * The field is nulled only when the dialog was showing; a dialog already closed stays
     * referenced until showToast replaces it.
     */
    private void dismissToast() {
        if (toastDialog != null && toastDialog.isShowing()) {
            toastDialog.dismiss();
            toastDialog = null;
        }
    }

    /**
     * Cancelling a Timer discards its pending task, so a cancelled timeout never runs.
     */
    private static void cancelConnectTimer() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    private static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Hands connectTo to ThreadHelper.runOnMainThread instead of calling it directly.
     */
    private void connectInBackground(BleDevice connectDevice) {
        ThreadHelper.runOnMainThread(() -> connectTo(connectDevice));
    }

    /**
     * Stores the device in MyApplication.connectDevice, which onConnectionEnded reuses to retry,
     * and connects only while no link is marked connected.
     */
    private void connectTo(BleDevice connectDevice) {
        if (!BluetoothLeController.getInstance().connected) {
            MyApplication.getInstance().connectDevice = connectDevice;
            connectEnabled = true;
            BluetoothLeController.getInstance().connect(connectDevice.getDevice());
        }
    }

    /**
     * Any existing GATT link is disconnected and closed, clearing both connected flags, before
     * connecting to the tapped device.
     */
    private void disconnectAndConnect(ArrayList<BleDevice> list, int position) {
        if (BluetoothLeController.getInstance().gatt != null) {
            BluetoothLeController.getInstance().gatt.disconnect();
            BluetoothLeController.getInstance().connected = false;
            BluetoothLeController.getInstance().gatt.close();
            MainActivity.deviceConnected = false;
        }

        MyApplication.getInstance().isConnecting = true;
        MyApplication.getInstance().setState(1);
        connectInBackground(list.get(position));
    }

    /**
     * Used when the tapped position is no longer in the list: it reopens taps and updates, sets
     * state 0, resumes scanning and shows the disconnect toast.
     */
    private void onDisconnected() {
        canClick = true;
        shouldRefresh = true;
        MyApplication.getInstance().isDisconnect = false;
        MyApplication.getInstance().setState(0);
        BluetoothLeController.getInstance().startScan();
        MyApplication.getInstance().disconnectRequested = true;
        showToast(getActivity(), getResources().getString(R.string.toast_disconnect_setup), getResources().getString(R.string.toast_ok));

    }

    /**
     * A tap is accepted only while canClick is set and activityIndex is 0, that is, while this
     * list is the current screen. Clearing canClick and shouldRefresh first blocks double taps and
     * keeps scan updates from swapping the list while a connection runs.
     */
    private void onDeviceItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.log("MyDeciveFramentActivity", "点击连接:canclick:" + canClick + "  activityIndex：" + MyApplication.getInstance().activityIndex);
        try {
            if (canClick && MyApplication.getInstance().activityIndex == 0) {
                Logger.log("MyDeciveFramentActivity", "点击连接:canclick:" + devices.toString());
                canClick = false;
                shouldRefresh = false;
                MyApplication.getInstance().isDisconnect = true;
                // Scanning is stopped before connecting; connectTo itself does nothing while
                // connected is true.
                BluetoothLeController.getInstance().stopScan();
                MyApplication.getInstance().disconnectRequested = false;
                handleDeviceSelected(position, devices);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The failed tap leaves the list open to taps and updates.
            canClick = true;
            shouldRefresh = true;
        }
    }

    /**
     * Goes back to MainActivity only when MyApplication's current context isn't
     * MainActivity.appContext; otherwise it just closes the toast.
     */
    private void onToastOkClick(View view) {
        dismissToast();
        canClick = true;
        if (MyApplication.getInstance().currentContext != MainActivity.appContext) {
            startActivity(new Intent(MyApplication.getInstance().currentContext, MainActivity.class));
            ((Activity) MyApplication.getInstance().currentContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
    }

    /**
     * Creates the adapter on first use; later calls pass the new list to updateData.
     */
    private void showDeviceList() {
        emptyView.setVisibility(View.INVISIBLE);
        deviceList.setVisibility(View.VISIBLE);
        if (adapter == null) {
            adapter = new DeviceListAdapter(getActivity(), devices);
            deviceList.setAdapter(adapter);
        } else {
            adapter.updateData(devices);
        }
    }

    private void showEmptyView() {
        deviceList.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * DeviceManager callback, registered in onResume and removed in onDestroy; updates are dropped
     * while shouldRefresh is false.
     */
    @Override
    public void onDataChanged() {
        if (shouldRefresh) {
            refreshDeviceList();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before bindListeners, so devices is already set when the first tap reads it.
        refreshDeviceList();
        bindListeners();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibtn_more_mydecive:
                // Scan updates stay paused while the More screen is open; onResume refreshes and
                // turns them back on.
                shouldRefresh = false;
                MyApplication.getInstance().refreshOnResume = false;
                if (getActivity() != null) {
                    getActivity().startActivity(new Intent(getActivity(), MoreActivity.class));
                    getActivity().overridePendingTransition(R.anim.slide_above_in, R.anim.slide_down_out);
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up here, before onActivityCreated refreshes the list and binds the
        // listeners to them.
        View view = inflater.inflate(R.layout.activity_my_decive_frament, container, false);
        TextView title = (TextView) view.findViewById(R.id.tv_title_mydevice);
        TextPaint tp = title.getPaint();
        tp.setFakeBoldText(true); // 设置字体为粗体

        moreButton = (ImageButton) view.findViewById(R.id.ibtn_more_mydecive);

        deviceList = (ListView) view.findViewById(R.id.lv_devices);

        deviceList.setSelector(R.drawable.hide_listview_yellow_selector);

        emptyView = (TextView) view.findViewById(R.id.tv_nodata_devices);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissToast();
        // Unregisters the fragment so DeviceManager no longer calls onDataChanged on it.
        DeviceManager.getInstance().setScanStateListener(null);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registering here, on each resume, makes this fragment DeviceManager's listener again
        // after other screens.
        DeviceManager.getInstance().setScanStateListener(this);
        canClick = true;
        MyApplication.getInstance().setCurrentContext(getActivity());
        MyApplication.getInstance().activityIndex = 0;

        MyApplication.getInstance().pendingReturn = false;
        MyApplication.getInstance().pendingSync = false;

        // Refreshes when DeviceManager flags a change or Bluetooth is off, and clears the flag.
        // Otherwise it refreshes only if updates were paused, since changes made meanwhile were
        // skipped.
        if (DeviceManager.getInstance().isChanged() || !BluetoothLeController.getInstance().isBluetoothEnabled()) {
            refreshDeviceList();
            DeviceManager.getInstance().setChanged(false);
        } else if (!shouldRefresh) {
            refreshDeviceList();
        }
        shouldRefresh = true;
    }

    /**
     * Public reset to idle: state 0, disconnect flags set and scanning on. Unlike onDisconnected,
     * it shows no toast and leaves canClick alone.
     */
    public void resetConnection() {
        MyApplication.getInstance().isDisconnect = false;
        MyApplication.getInstance().setState(0);
        MyApplication.getInstance().disconnectRequested = true;
        BluetoothLeController.getInstance().startScan();
    }

    /**
     * Three cases, chosen by flags. If not connecting, it shows an optional toast, then goes idle
     * and scans. If connecting but not connected with Bluetooth on, it stops the scan and retries
     * MyApplication.connectDevice. If connecting with Bluetooth off, it shows an optional toast
     * and goes idle without scanning. A call while connecting and connected does nothing.
     */
    public void onConnectionEnded() {
        Logger.log("MyDeciveFramentActivity", "deviceFramentOnClickCase0:" + MyApplication.getInstance().isConnecting);
        if (!MyApplication.getInstance().isConnecting) {
            if (connectEnabled) {
                Logger.log("MyDeciveFramentActivity", "点击连接:MyApplication.getInstance().isdisconnect:" + MyApplication.getInstance().isDisconnect);
                // isDisconnect is set by an accepted tap and cleared once the toast shows, so the
                // toast appears at most once per tap, and never while the loading dialog is up.
                if (MyApplication.getInstance().isDisconnect && !dialogShowing) {
                    showToast(MyApplication.getInstance().currentContext, getResources().getString(R.string.toast_disconnect_setup), getResources().getString(R.string.toast_ok));
                    MyApplication.getInstance().isDisconnect = false;
                }
            }
            canClick = true;
            MyApplication.getInstance().setState(0);
            MyApplication.getInstance().disconnectRequested = true;
            BluetoothLeController.getInstance().startScan();
        } else if (!BluetoothLeController.getInstance().connected) {
            if (BluetoothLeController.getInstance().isBluetoothEnabled()) {
                BluetoothLeController.getInstance().stopScan();
                BluetoothLeController.getInstance().connect(MyApplication.getInstance().connectDevice.getDevice());

            } else {
                Logger.log("MyDeciveFramentActivity", "点击连接:MyApplication.getInstance().isdisconnect:" + MyApplication.getInstance().isDisconnect);
                if (MyApplication.getInstance().isDisconnect && !dialogShowing) {
                    showToast(MyApplication.getInstance().currentContext, getResources().getString(R.string.toast_disconnect_setup), getResources().getString(R.string.toast_ok));
                    MyApplication.getInstance().isDisconnect = false;
                }
                canClick = true;
                MyApplication.getInstance().setState(0);
                MyApplication.getInstance().disconnectRequested = true;
            }
        }
    }
}
