/*
 * Lists newly scanned BLE devices and drives pairing with the one the user taps. A tap stops
 * scanning, shows a loading dialog and arms a 60 s give-up timer. It then connects to the device,
 * first sending syncSuccess on an existing link and dropping that link 4 s later if one is up.
 * When onPasswordRead gets the device's reply, it either opens a setup screen or registers the
 * device and runs a chain of commands: optional time zone read, time sync, weather, forecast,
 * update time, then success. Each command is spaced by a short delay and guarded by a 5 s response
 * timer. Static fields carry the state between this instance and the static callbacks, so the
 * chain acts on whichever activity last ran onCreate.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bluetooth.device.DeviceListenerRegistry;
import bluetooth.device.DeviceManager;
import bluetooth.protocol.BleDevice;
import bluetooth.scan.DataChangeListener;
import bluetooth.scan.ThreadHelper;

import adapter.NewDeviceListAdapter;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;

import app.weather.model.CurrentWeather;

import util.Logger;
import util.WeatherTool;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PairingActivity extends BaseActivity implements DataChangeListener {
    /**
     * Cleared when a tap starts pairing and set again by the give-up timer, the idle path of
     * checkConnectState, the response timeout and both new-device dialog buttons; while false,
     * onResume and onDataChanged skip reloading and a queued refill leaves deviceList unchanged.
     */
    public static boolean refreshEnabled = true;
    /**
     * The 60 s give-up timer armed by a tap; cancelled through cancelDialogTimer when pairing
     * ends, and in onDestroy.
     */
    protected static Timer dialogTimer;

    private LinearLayout barPairing;
    private TextView tvTitlePairing;
    private ImageButton ibtnBackPairing;
    private ListView lvPairing;
    private TextView tvTipPairing;

    private AlertDialog alertTip;
    /**
     * True while no pairing is under way; a tap sets it false, and the back key and back button
     * act only while it is true.
     */
    public static boolean idle = true;
    private static AlertDialog newDeviceDialog;
    /**
     * Last activity to run onCreate; the static callbacks use it to start activities, inflate
     * dialogs and post to the UI thread.
     */
    private static Context context;
    /**
     * Gates the one-time listener notice in checkConnectState and the dismissal of alertTip; set
     * when pairing starts and cleared when leaving for a setup screen.
     */
    private static boolean hasData;
    /**
     * Device from the latest tap; the tap handler and checkConnectState both connect to its
     * BluetoothDevice, so it must be set before either runs.
     */
    protected BleDevice pendingDevice;
    /**
     * Index into deviceList of the tapped device, read later by onPasswordRead and onNewDeviceYes.
     */
    private static int pendingPosition;
    public static Dialog dialog;
    /**
     * Holds the 5 s response timer of the command currently awaiting a reply.
     */
    private static Timer timerReply;
    /**
     * A static list shared with onPasswordRead and onNewDeviceYes, which index it by
     * pendingPosition. Its contents must stay as they were when the item was tapped.
     */
    private static ArrayList<BleDevice> deviceList = new ArrayList<>();
    private NewDeviceListAdapter pairingAdapter;
    /**
     * True between syncSuccess on an existing link and the reconnect 4 s later.
     */
    private boolean isConnecting = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing);
        // Set before initView, which passes context to dpToPx.
        context = this;
        MyApplication.getInstance().getActivities().add(this);
        initView();
        initEvents();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        if (dialogTimer != null) {
            dialogTimer.cancel();
            dialogTimer = null;
        }
        waitingResponse = false;
        if (timerReply != null) {
            timerReply.cancel();
            timerReply = null;
        }
        if (newDeviceDialog != null && newDeviceDialog.isShowing()) {
            newDeviceDialog.dismiss();
        }
        // alertTip is closed here only when hasData is true.
        if (alertTip != null && alertTip.isShowing() && hasData) {
            alertTip.dismiss();
            hasData = true;
        }
    }

    /**
     * Back does nothing while a pairing is in progress; other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (idle) {
                // Detaching the scan-state listener first keeps the device manager from calling
                // back into this finishing activity.
                DeviceManager.getInstance().setComputeEnabled(false);
                DeviceManager.getInstance().setScanStateListener(null);
                MyApplication.getInstance().setState(0);
                Intent intent = new Intent(context, MoreActivity.class);
                ((Activity) context).startActivity(intent);
                finish();
                ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            }
            // Back is consumed even when not idle, so the default handling never closes the screen
            // mid-pairing.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onResume() {
        super.onResume();
        // currentContext is what onTipConfirm compares with context to decide whether to open a
        // new pairing screen.
        MyApplication.getInstance().currentContext = context;
        MyApplication.getInstance().appForeground = true;
        MyApplication.getInstance().setCurrentContext(this);

        // Reloads only when the device set changed or Bluetooth is off, then clears the flag so
        // the next resume does not reload again. Never while a pairing holds pendingPosition.
        if (refreshEnabled && (DeviceManager.getInstance().isChanged() || !BluetoothLeController.getInstance().isBluetoothEnabled())) {
            Logger.info("PairingActivity", "onResume 主动刷新UI");
            loadDeviceList();
            DeviceManager.getInstance().setChanged(false);
        }
    }

    /**
     * Reacts to a change in the link. With pairingConnect false it treats the change as a drop;
     * with it true it connects to pendingDevice. Example: in state 2, foreground, not ignoring
     * disconnects and hasData false, the first call notifies the registry listener and sets
     * hasData, so a second call skips the notice.
     */
    public void checkConnectState() {
        if (!MyApplication.getInstance().pairingConnect) {
            if (MyApplication.getInstance().getState() == 2) {
                if (MyApplication.getInstance().currentContext != null) {
                    if (!hasData && !MyApplication.getInstance().ignoreDisconnect && MyApplication.getInstance().appForeground) {
                        if (DeviceListenerRegistry.getInstance().getListener() != null) {
                            DeviceListenerRegistry.getInstance().getListener().onChange();
                        }
                        hasData = true;
                    }
                    // A pending ignoreDisconnect is consumed here, so it suppresses only one
                    // notice.
                    if (MyApplication.getInstance().ignoreDisconnect) {
                        MyApplication.getInstance().ignoreDisconnect = false;
                    }
                }
            }
            if (idle) {
                MyApplication.getInstance().setState(0);
                refreshEnabled = true;
                MyApplication.getInstance().scanEnabled = true;
                // The loading dialog is left open while the 4 s reconnect is pending, since
                // isConnecting is then true.
                if (dialog != null && dialog.isShowing() && !isConnecting) {
                    dialog.dismiss();
                }
                BluetoothLeController.getInstance().startScan();
            } else {
                // A running pairing is only marked finished here; the next call then takes the
                // idle branch and rescans.
                idle = true;
            }
        } else {
            //去连接
            BluetoothLeController.getInstance().stopScan();
            BluetoothLeController.getInstance().connect(pendingDevice.getDevice());
        }
    }

    public void dismissAlert() {
        if (alertTip != null && alertTip.isShowing()) {
            // The dialog is closed only when hasData is true.
            if (hasData) {
                alertTip.dismiss();
                hasData = true;
            }
        }
    }

    @Override public void onDataChanged() {
        // Reloads only while no pairing has frozen the list.
        if (refreshEnabled) {
            loadDeviceList();
        }
    }

    /** 初始化事件监听 */
    private void initEvents() {
        // 注册扫描状态监听
        DeviceManager.getInstance().setScanStateListener(this);

        // 返回按钮点击
        ibtnBackPairing.setOnClickListener(this::onBackClick);

        // 列表项点击
        lvPairing.setOnItemClickListener((parent, view, position, id) ->
                onDeviceItemClick(parent, view, position, id));

    }

    /** 初始化视图控件 */
    private void initView() {
        barPairing = findViewById(R.id.bar_pairing);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The title bar gets a 30 dp top margin, converted to pixels for this screen's density.
        layoutParams.topMargin = WeatherTool.dpToPx(context, 30.0f);
        barPairing.setLayoutParams(layoutParams);
        tvTitlePairing = findViewById(R.id.tv_title_pairing);
        // 加粗标题
        TextPaint paint = tvTitlePairing.getPaint();
        paint.setFakeBoldText(true);

        ibtnBackPairing = findViewById(R.id.ibtn_back_pairing);
        lvPairing = findViewById(R.id.lv_pairing);
        tvTipPairing = findViewById(R.id.tv_tip_pairing);
    }

    /** 加载设备列表 */
    private void loadDeviceList() {
        // Nothing is loaded once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        // The list is refilled in place so the adapter, which was built on this same instance,
        // sees the new contents. The scan callback may arrive off the main thread, so the new
        // devices are copied here and the refill and the view update are posted there, unless a
        // tap has started a pairing meanwhile.
        ArrayList<BleDevice> found = new ArrayList<>(DeviceManager.getInstance().getNewDevices());
        ThreadHelper.runOnMainThread(() -> {
            if (refreshEnabled) {
                deviceList.clear();
                deviceList.addAll(found);
            }
            updateListView();
        });
    }

    /** 更新列表显示 */
    private void updateListView() {
        // A non-empty list shows the ListView; an empty one shows the tip text and also closes the
        // loading dialog.
        if (deviceList.size() > 0) {
            lvPairing.setVisibility(View.VISIBLE);
            tvTipPairing.setVisibility(View.INVISIBLE);
            // The adapter is built once on the shared deviceList; later calls pass that same list
            // to updateData.
            if (pairingAdapter == null) {
                pairingAdapter = new NewDeviceListAdapter(context, deviceList);
                lvPairing.setAdapter(pairingAdapter);
            } else {
                pairingAdapter.updateData(deviceList);
            }
        } else {
            lvPairing.setVisibility(View.INVISIBLE);
            tvTipPairing.setVisibility(View.VISIBLE);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /** 返回按钮点击 */
    private void onBackClick(View view) {
        // Same exit as the back key, acting only while idle.
        if (idle) {
            MyApplication.getInstance().setState(0);
            DeviceManager.getInstance().setComputeEnabled(false);
            DeviceManager.getInstance().setScanStateListener(null);
            Intent intent = new Intent(context, MoreActivity.class);
            ((Activity) context).startActivity(intent);
            finish();
            ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
    }

    /** 列表项点击 */
    private void onDeviceItemClick(AdapterView<?> parent, View view, int position, long id) {
        // pendingDevice and currentPairingDevice are set before the idle check, so they change on
        // every tap, including taps during a running pairing.
        pendingDevice = deviceList.get(position);
        MyApplication.getInstance().currentPairingDevice = deviceList.get(position);
        if (idle) {
            idle = false;
            MyApplication.getInstance().ignoreDisconnect = false;
            BluetoothLeController.getInstance().stopScan();
            MyApplication.getInstance().scanEnabled = false;
            dialog = WeatherTool.createLoadingDialog(context);
            dialog.show();
            // Set so that dismissAlert can close the tip and the disconnect notice in
            // checkConnectState is skipped during this pairing.
            hasData = true;

            //提示对时连接失败
            dialogTimer = new Timer();
            // Fires unless a finishing path cancelled dialogTimer first. It closes the dialog,
            // resets idle, pairingConnect and state, and drops any link and rescans. It also
            // re-enables refresh and shows the disconnect tip unless one is already showing. When
            // alertTip already existed, scanning is restarted and scanEnabled set regardless.
            TimerTask refreshTask = new TimerTask() {
                @Override public void run() {
                    ((Activity) context).runOnUiThread(() -> {
                        dismissLoadingDialog();
                        Logger.info("PairingActivity", "dialogTimer---run--");
                        idle = true;
                        MyApplication.getInstance().pairingConnect = false;
                        MyApplication.getInstance().setState(0);
                        Logger.info("PairingActivity", "-MyApplication.getInstance().currentGattCallback!=null--");
                        if (BluetoothLeController.getInstance().gatt != null) {
                            BluetoothLeController.getInstance().disconnect();
                            BluetoothLeController.getInstance().connected = false;
                            BluetoothLeController.getInstance().startScan();
                        }
                        refreshEnabled = true;
                        if (alertTip == null) {
                            showTip(context, getResources().getString(R.string.toast_disconnect_setup), getResources().getString(R.string.toast_ok));
                        } else {
                            if (!alertTip.isShowing()) {
                                showTip(context, getResources().getString(R.string.toast_disconnect_setup), getResources().getString(R.string.toast_ok));
                            }
                            BluetoothLeController.getInstance().startScan();
                            MyApplication.getInstance().scanEnabled = true;
                        }
                    });

                }
            };
            // 1000 * 60 = 60000 ms.
            dialogTimer.schedule(refreshTask, 1000 * 60);
            // loadDeviceList checks refreshEnabled inside its posted runnable, so a refill already
            // queued on the main thread runs after this handler, sees false and keeps position
            // pointing at the tapped device.
            refreshEnabled = false;
            pendingPosition = position;

            // State 2 marks a pairing in progress; checkConnectState only sends the disconnect
            // notice in this state.
            MyApplication.getInstance().setState(2);
            Logger.debug("PairingActivity", "BluetoothLeController.getLeController().isconnect:" + BluetoothLeController.getInstance().connected);
            // If the controller reports connected as true, syncSuccess is sent on the current link
            // first. After 4000 ms that link is dropped and a fresh connection is opened to the
            // chosen device. isConnecting keeps checkConnectState from closing the dialog
            // meanwhile.
            if (BluetoothLeController.getInstance().connected) {
                //同步
                isConnecting = true;
                BluetoothLeController.getInstance().syncSuccess(s -> {/* 无操作 */}, null);

                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override public void run() {
                        ((Activity) context).runOnUiThread(() -> {
                            if (BluetoothLeController.getInstance().gatt != null) {
                                BluetoothLeController.getInstance().disconnect();
                                BluetoothLeController.getInstance().connected = false;
                                MainActivity.deviceConnected = false;
                            }
                            BluetoothLeController.getInstance().stopScan();
                            MyApplication.getInstance().setState(2);
                            BluetoothLeController.getInstance().connect(pendingDevice.getDevice());
                            // With pairingConnect set, a later checkConnectState connects to
                            // pendingDevice again instead of resetting to scanning.
                            MyApplication.getInstance().pairingConnect = true;
                            isConnecting = false;
                        });
                    }
                };
                timer.schedule(task, 4000);

            } else {
                //连接
                ((Activity) context).runOnUiThread(() -> {
                    // No link is reported: any leftover gatt is disconnected, then the chosen
                    // device is connected at once without the 4 s wait.
                    if (BluetoothLeController.getInstance().gatt != null) {
                        BluetoothLeController.getInstance().gatt.disconnect();
                        BluetoothLeController.getInstance().connected = false;
                        MainActivity.deviceConnected = false;
                    }
                    MyApplication.getInstance().setState(2);
                    BluetoothLeController.getInstance().connect(pendingDevice.getDevice());
                    MyApplication.getInstance().pairingConnect = true;
                });
            }

        }
    }

    /** 提示信息确认 */
    private void onTipConfirm(View view) {
        if (alertTip != null && alertTip.isShowing()) {
            alertTip.dismiss();
        }
        Logger.debug("PairingActivity", "断开监听，跳转界面pairing");
        // When another screen is in front, a new pairing screen is opened and that screen's
        // transition is set.
        if (MyApplication.getInstance().currentContext != context) {
            Intent intent = new Intent(MyApplication.getInstance().currentContext, PairingActivity.class);
            startActivity(intent);
            ((Activity) MyApplication.getInstance().currentContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
    }

    /** 显示提示弹窗 */
    private void showTip(Context context, String tipText, String buttonText) {
        // alertTip is built once and reused; each call inflates a fresh layout and sets a
        // full-screen transparent window so the layout's own look shows.
        View toast = View.inflate(context, R.layout.toast, null);
        if (alertTip == null) {
            alertTip = new AlertDialog.Builder(context).create();
        }
        // When the activity is finishing, the dialog is left created but not shown.
        if (!isFinishing()) {
            alertTip.show();
            Window window = alertTip.getWindow();
            window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setContentView(toast);
            Button button = window.findViewById(R.id.bt_ok);
            TextView textView = window.findViewById(R.id.tv_toast);
            textView.setText(tipText);
            button.setText(buttonText);
            button.setOnClickListener(this::onTipConfirm);
        }
    }

    /** 取消计时器 */
    private static void cancelDialogTimer() {
        // Nulling the field lets onDestroy and later calls see that no timer is running.
        if (dialogTimer != null) {
            dialogTimer.cancel();
            dialogTimer = null;
        }
    }

    /** 取消回复计时器 */
    private static void cancelResponseTimer() {
        // Clearing waitingResponse first makes a timeout that still runs take its quiet branch.
        waitingResponse = false;
        if (timerReply != null) {
            timerReply.cancel();
            timerReply = null;
        }
    }

    /** 关闭加载对话框 */
    private static void dismissLoadingDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /** 关闭新设备对话框 */
    private static void dismissNewDeviceDialog() {
        if (newDeviceDialog != null && newDeviceDialog.isShowing()) {
            newDeviceDialog.dismiss();
        }
    }

    /** 显示新设备提示对话框 */
    private static void showNewDeviceTip() {
        // A new dialog replaces the field on every call, so only the latest one can be dismissed
        // through it.
        View dialogView = View.inflate(context, R.layout.toast1, null);
        newDeviceDialog = new AlertDialog.Builder(context).create();
        if (context != null && !((Activity) context).isFinishing()) {
            newDeviceDialog.show();
            Window window = newDeviceDialog.getWindow();
            window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setContentView(dialogView);

            Button yesBtn = window.findViewById(R.id.bt_yes_toast1);
            Button noBtn = window.findViewById(R.id.bt_no_toast1);
            TextView tipText = window.findViewById(R.id.tv_toast1);

            tipText.setText(context.getResources().getString(R.string.toast_newdevice));
            yesBtn.setText(context.getResources().getString(R.string.toast_yes));
            noBtn.setText(context.getResources().getString(R.string.toast_no));

            yesBtn.setOnClickListener(PairingActivity::onNewDeviceYes);
            noBtn.setOnClickListener(PairingActivity::onNewDeviceNo);
        }
    }

    /** 新设备-是 */
    private static void onNewDeviceYes(View view) {
        // Example: with the list [A, B, C] and B tapped at position 1, the list becomes [A, C];
        // refresh is then re-enabled and the changed flag cleared.
        dismissNewDeviceDialog();
        deviceList.remove(pendingPosition);
        hasData = true;
        idle = true;
        refreshEnabled = true;
        DeviceManager.getInstance().clearChanged();
    }

    /** 新设备-否 */
    private static void onNewDeviceNo(View view) {
        // Leaves pairing for MainActivity and marks returnToWeather after closing this screen.
        dismissNewDeviceDialog();
        hasData = true;
        idle = true;
        refreshEnabled = true;
        DeviceManager.getInstance().setComputeEnabled(false);
        DeviceManager.getInstance().setScanStateListener(null);
        ((Activity) context).startActivity(new Intent(context, MainActivity.class));
        ((Activity) context).finish();
        ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        MyApplication.getInstance().returnToWeather = true;
    }

    /**
     * True while a sent command awaits its reply; the timeout task reads it to decide whether to
     * drop the link.
     */
    private static boolean waitingResponse = false;

    /** 发送指令后启动5秒应答超时 */
    private static void startResponseTimer() {
        // In the chain below, each reply handler that continues calls cancelResponseTimer before
        // the next startResponseTimer, so timerReply holds only the timer of the current command.
        waitingResponse = true;
        timerReply = new Timer();
        TimerTask timeoutTask = new TimerTask() {
            @Override public void run() {
                // idle is reset whether or not a reply is still awaited.
                idle = true;
                if (PairingActivity.waitingResponse) {
                    PairingActivity.waitingResponse = false;
                    Logger.info("PairingActivity", "发送指令后5秒内无响应断开连接");
                    ((Activity) context).runOnUiThread(() -> {
                        if (BluetoothLeController.getInstance().gatt != null) {
                            BluetoothLeController.getInstance().gatt.disconnect();
                            BluetoothLeController.getInstance().connected = false;
                        }
                        refreshEnabled = true;
                    });
                } else {
                    cancelResponseTimer();
                }
            }
        };
        timerReply.schedule(timeoutTask, 5000);
    }

    private static void requestTimeZone() {
        // The timer is armed before the command so a missing reply still times out.
        startResponseTimer();
        BluetoothLeController.getInstance().syncReadTimeZone(data -> onTimeZoneReceived(data));
    }

    private static void onTimeZoneReceived(byte[] data) {
        cancelResponseTimer();
        // Byte 3 holds flags: bit 0 is the city mode (0 or 1) and bit 1 is the DST mode (stored
        // as 0 or 1). The reply must be at least 6 bytes long.
        MyApplication.getInstance().timeZoneMode = data[3] & 0x01;
        MyApplication.getInstance().timeZoneFlag = (data[3] >> 1) & 0x01;
        // The index takes data[4] as the low byte and the low nibble of data[5] as bits 8 to 11,
        // giving 0 to 4095. Example: data[4] = 0x2A and data[5] = 0x01 give 0x100 | 0x2A = 298.
        MyApplication.getInstance().timeZoneCityIndex = (data[4] & 0xff) | ((data[5] << 8) & 0x0f00);
        new Timer().schedule(new TimerTask() {
            @Override public void run() {
                // In city mode 0, an index past the end of cityTimeZones falls back to 0 before
                // lookup. Any other mode sends no city. There is a 200 ms gap before the next
                // command.
                if (MyApplication.getInstance().timeZoneMode == 0x00) {
                    if (MyApplication.getInstance().timeZoneCityIndex > (MyApplication.getInstance().cityTimeZones.size() - 1)) {
                        MyApplication.getInstance().timeZoneCityIndex = 0x00;
                    }
                    sendPairing(MyApplication.getInstance().cityTimeZones.get(MyApplication.getInstance().timeZoneCityIndex));
                } else {
                    sendPairing(null);
                }
            }
        }, 200);
    }

    /**
     * syncTime carries the city name, or null when there is none, and its status byte goes to
     * syncWeatherData.
     */
    private static void sendPairing(String cityName) {
        startResponseTimer();
        BluetoothLeController.getInstance().syncTime(PairingActivity::syncWeatherData, null, cityName);
    }

    private static void syncWeatherData(byte status) {
        // Only status 0 continues. Any other status leaves the response timer running, so 5 s
        // later it drops the link.
        if (status == 0x00) {
            cancelResponseTimer();
            // Weather is sent only when the cache holds both current and forecast entries;
            // otherwise the chain skips to the final syncSuccess.
            if (MyApplication.getInstance().weatherCache != null && MyApplication.getInstance().weatherCache.get("current") != null && MyApplication.getInstance().weatherCache.get("forecast") != null) {
                new Timer().schedule(new TimerTask() {
                    @Override public void run() {
                        startResponseTimer();
                        // The current weather bytes combine the cache with the pressure and rise
                        // strings from the weather preferences, each null when absent.
                        BluetoothLeController.getInstance().syncCurrentWeather(s -> onCurrentWeatherSent(s), WeatherTool.buildCurrentWeatherBytes(MyApplication.getInstance().weatherCache, context.getSharedPreferences("weather", Context.MODE_PRIVATE).getString("pressure", null), context.getSharedPreferences("weather", Context.MODE_PRIVATE).getString("rise", null)), null);
                    }

                    private void onCurrentWeatherSent(byte s) {
                        if (s == 0x00) {
                            cancelResponseTimer();
                            new Timer().schedule(new TimerTask() {
                                @Override public void run() {
                                    startResponseTimer();
                                    BluetoothLeController.getInstance().syncForecast(s -> onForecastSent(s), WeatherTool.buildForecastBytes(MyApplication.getInstance().weatherCache), null);
                                }

                                private void onForecastSent(byte s) {
                                    if (s == 0x00) {
                                        cancelResponseTimer();
                                        new Timer().schedule(new TimerTask() {
                                            @Override public void run() {
                                                startResponseTimer();
                                                // The last update time is taken from the cached
                                                // current weather, parsed and then encoded for the
                                                // device.
                                                BluetoothLeController.getInstance().syncLastUpdateTime(WeatherTool.encodeDateTime(WeatherTool.parseDateTime(((CurrentWeather) MyApplication.getInstance().weatherCache.get("current")).getLastTime())), s -> onUpdateTimeSent(s), null);
                                            }

                                            private void onUpdateTimeSent(byte s) {
                                                // Unlike the other steps, status 1 is also accepted
                                                // here.
                                                if (s == 0x00 || s == 0x01) {
                                                    cancelResponseTimer();
                                                    new Timer().schedule(new TimerTask() {
                                                        @Override public void run() {
                                                            startResponseTimer();
                                                            BluetoothLeController.getInstance().syncSuccess(s -> finishPairing(s), null);
                                                        }

                                                        private void finishPairing(byte s) {
                                                            ((Activity) context).runOnUiThread(() -> {
                                                                // Runs whatever status syncSuccess returns. It
                                                                // resets state, stops the response and give-up
                                                                // timers, closes the loading dialog and asks whether
                                                                // to keep pairing more devices.
                                                                MyApplication.getInstance().setState(0);
                                                                MyApplication.getInstance().returnToWeather = true;
                                                                cancelResponseTimer();
                                                                dismissLoadingDialog();
                                                                cancelDialogTimer();
                                                                showNewDeviceTip();
                                                            });
                                                        }
                                                    }, 350);
                                                }
                                            }
                                        }, 200);
                                    }
                                }
                            }, 200);
                        }
                    }
                }, 200);

            } else {
                // Without weather data the success command follows after 350 ms.
                new Timer().schedule(new TimerTask() {
                    @Override public void run() {
                        startResponseTimer();
                        BluetoothLeController.getInstance().syncSuccess(s -> finishPairing(s), null);
                    }

                    private void finishPairing(byte s) {
                        ((Activity) context).runOnUiThread(() -> {
                            // As in the weather branch, the new-device dialog buttons re-enable
                            // refresh.
                            MyApplication.getInstance().setState(0);
                            MyApplication.getInstance().returnToWeather = true;
                            cancelResponseTimer();
                            dismissLoadingDialog();
                            cancelDialogTimer();
                            showNewDeviceTip();
                        });
                    }
                }, 350);
            }
        }

    }

    public static void onPasswordRead(byte[] password) {
        // state is only logged. The decision below uses password[0].
        int state = deviceList.get(pendingPosition).getFlag() & 0x10;
        // Name, address and type are read from the list entry at pendingPosition, not from
        // currentPairingDevice, and handed to the next screen or step.
        String bluName = deviceList.get(pendingPosition).getName();
        String mac = deviceList.get(pendingPosition).getDevice().getAddress();
        int type = deviceList.get(pendingPosition).getType();
        Logger.info("PairingActivity", "广播包有无密码解析：" + state + "  mac:" + deviceList.get(pendingPosition).getDevice().getAddress());
        // A zero first byte sends the user to the new-device screen; any other value goes through
        // handlePasswordDevice.
        if (password[0] == 0x00) {
            openNewDeviceActivity(bluName, mac, type);
        } else {
            handlePasswordDevice(bluName, mac, type);
        }
    }

    /** 按设备类型发起配对 */
    private static void startPairing(int type) {
        // Type 2 reads the device time zone before the time sync; every other type syncs time with
        // no city.
        if (type == 2) {
            requestTimeZone();
        } else {
            sendPairing(null);
        }
    }

    private static void handlePasswordDevice(String bluName, String mac, int type) {
        // When newPassword matches the fixed value, that value is stored on currentPairingDevice
        // together with type, name and MAC, and the device is registered. The 60 s give-up timer
        // stays armed through the command chain and is cancelled only in finishPairing.
        if (MyApplication.getInstance().newPassword.equals("123456")) {
            MyApplication.getInstance().currentPairingDevice.setPassword("123456");
            MyApplication.getInstance().currentPairingDevice.setType(type);
            MyApplication.getInstance().currentPairingDevice.setError(0);
            MyApplication.getInstance().currentPairingDevice.setName(bluName);
            MyApplication.getInstance().currentPairingDevice.setMac(mac);
            DeviceManager.getInstance().addDevice(MyApplication.getInstance().currentPairingDevice);
            TimerTask task = new TimerTask() {
                public void run() {
                    // After 350 ms the device is marked with state 1 under its MAC before the
                    // chain starts.
                    MyApplication.getInstance().deviceStates.put(mac, 1);
                    startPairing(type);
                }
            };
            new Timer().schedule(task, 350);
        } else {
            // Otherwise pairing ends here and OlddeviceActivity receives mac, type and bluename
            // extras.
            idle = true;
            hasData = false;
            dismissLoadingDialog();
            cancelDialogTimer();

            Intent intent = new Intent(context, OlddeviceActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("mac", mac);
            bundle.putInt("type", type);
            bundle.putString("bluename", bluName);
            intent.putExtras(bundle);
            ((Activity) context).startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        }
    }

    private static void openNewDeviceActivity(String bluName, String mac, int type) {
        // Uses the same extras keys as OlddeviceActivity; idle and hasData are reset, and
        // refreshEnabled is left as it is.
        idle = true;
        Intent intent = new Intent(context, NewdeciveActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("mac", mac);
        bundle.putInt("type", type);
        bundle.putString("bluename", bluName);
        intent.putExtras(bundle);
        ((Activity) context).startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        dismissLoadingDialog();
        cancelDialogTimer();
        hasData = false;
    }
}
