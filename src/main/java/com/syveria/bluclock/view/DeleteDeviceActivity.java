/*
 * Confirms removal of the device held in MyApplication.selectedDevice and then leaves for
 * MainActivity. On confirm, a loading dialog shows while DeviceManager removes the device on a
 * background thread. Back on the UI thread, the screen either rescans and exits at once (no GATT
 * handle or connected flag clear) or calls syncSuccess with a 5 s timer; whichever of the callback
 * or that timer ends the flow dismisses the dialog and opens MainActivity. Separately, in
 * deviceType 1 or 2, an idle message 1 starts its own sync with a 6 s fallback timer, and
 * sendPending is shared between that handler callback and that timer.
 */
package com.syveria.bluclock.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;

import bluetooth.device.DeviceManager;
import bluetooth.scan.ThreadHelper;
import util.WeatherTool;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 删除设备确认界面
 * 用户点击确认后，从设备管理器中移除该设备，
 * 若设备仍连接则通知设备，收到响应或超时后断开并返回主界面。
 */
public class DeleteDeviceActivity extends BaseActivity {

    /**
     * Set to this activity in onCreate. Every navigation call casts it to Activity, so it must
     * point at a live instance of this screen.
     */
    private static Context appContext;
    private ImageButton backButton;
    private Button confirmButton;
    /**
     * Holds only the idle-timeout fallback timer from startDisconnectTimer; the confirm flow's 5 s
     * timer is a local and is never stored here.
     */
    private Timer timeoutTimer;
    /**
     * Set when the idle sync starts and cleared by either result 0 or the 6 s timer, whichever
     * runs first; the other then sees false and does not navigate again.
     */
    protected boolean sendPending;

    /**
     * isFinishing is checked first so a screen already leaving does not post a message that could
     * later start a sync and a second navigation.
     */
    private void restartTimeoutIfActive() {
        if (!isFinishing() && (MyApplication.getInstance().screenOff || WeatherTool.isAppInBackground(appContext))) {
            scheduleTimeoutMessage();
        }
    }

    private void onBackClick(View view) {
        MyApplication.getInstance().needsRefresh = true;
        // Back returns to the screen that matches deviceType: 1 for LivingroomActivity, 2 for
        // WindowActivity, and any other value for OfflineActivity. needsRefresh is set first so
        // the target screen reloads.
        if (MyApplication.getInstance().deviceType == 1) {
            ((Activity) appContext).startActivity(new Intent(appContext, LivingroomActivity.class));
            this.finish();
            ((Activity) appContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        } else if (MyApplication.getInstance().deviceType == 2) {
            ((Activity) appContext).startActivity(new Intent(appContext, WindowActivity.class));
            this.finish();
            ((Activity) appContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        } else {
            ((Activity) appContext).startActivity(new Intent(appContext, OfflineActivity.class));
            this.finish();
            ((Activity) appContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
    }

    /**
     * The dialog is created and shown on the UI thread, and the same reference is passed down
     * every path so whichever exit runs can dismiss it.
     */
    private void onConfirmClick(View view) {
        Dialog loadingDialog = WeatherTool.createLoadingDialog(appContext);
        loadingDialog.show();
        ThreadHelper.runInBackground(() -> removeSelectedDevice(loadingDialog));
    }

    /**
     * Runs on a ThreadHelper background thread; removal completes before the UI-thread step is
     * queued, so the device is gone from DeviceManager whether or not it is later notified.
     */
    private void removeSelectedDevice(Dialog loadingDialog) {
        DeviceManager.getInstance().removeDevice(MyApplication.getInstance().selectedDevice);
        ((Activity) appContext).runOnUiThread(() -> sendDisconnectCommand(loadingDialog));
    }

    private void sendDisconnectCommand(Dialog loadingDialog) {
        // With no GATT handle or with the connected flag clear, the device is not notified.
        // Scanning restarts and the screen leaves at once, using the opposite slide direction from
        // the other exits.
        if (BluetoothLeController.getInstance().gatt == null || !BluetoothLeController.getInstance().connected) {
            MyApplication.getInstance().needsRefresh = true;
            BluetoothLeController.getInstance().startScan();
            runOnUiThread(() -> navigateToMainSlide(loadingDialog));
            return;
        }
        // If no sync callback cancels this timer within 5000 ms, disconnectAndExit runs once on
        // the UI thread.
        Timer disconnectTimer = new Timer();
        disconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> disconnectAndExit(loadingDialog));
            }

            private void disconnectAndExit(Dialog dialog) {
                // This path runs only when gatt was non-null in sendDisconnectCommand; there is no second check
                // here.
                BluetoothLeController.getInstance().gatt.disconnect();
                BluetoothLeController.getInstance().connected = false;
                MyApplication.getInstance().needsRefresh = true;
                MyApplication.getInstance().autoConnect = false;
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                ((Activity) appContext).startActivity(new Intent(appContext, MainActivity.class));
                DeleteDeviceActivity.this.finish();
                ((Activity) appContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            }
        }, 5000L);
        // Any result value, not only 0, goes to onSendResult. The callback receives the local
        // timer so it can cancel the 5 s fallback.
        BluetoothLeController.getInstance().syncSuccess(result -> onSendResult(disconnectTimer, loadingDialog, result), null);
    }

    /**
     * The result byte is not inspected: a result of 1 leads to the same disconnect and
     * MainActivity exit as a result of 0.
     */
    private void onSendResult(Timer disconnectTimer, Dialog dialog, byte result) {
        if (disconnectTimer != null) disconnectTimer.cancel();
        MyApplication.getInstance().needsRefresh = true;
        MyApplication.getInstance().autoConnect = false;
        runOnUiThread(() -> navigateToMain(dialog));
    }

    private void navigateToMainSlide(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        ((Activity) appContext).startActivity(new Intent(appContext, MainActivity.class));
        this.finish();
        ((Activity) appContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    /**
     * connected is cleared even when there is no GATT handle, while disconnectAndExit clears it
     * only after disconnecting.
     */
    private void navigateToMain(Dialog dialog) {
        // The removed device is disconnected, as on the timeout.
        if (BluetoothLeController.getInstance().gatt != null) {
            BluetoothLeController.getInstance().gatt.disconnect();
        }
        BluetoothLeController.getInstance().connected = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        ((Activity) appContext).startActivity(new Intent(appContext, MainActivity.class));
        this.finish();
        ((Activity) appContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * The callback runs on the looper of the thread that builds the activity, the main thread, so
     * its UI work needs no runOnUiThread. Returning false lets the Handler's default handling run
     * after it.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Idle timeout handling. Unlike DateFormatActivity, nothing happens when the connected
            // flag is clear, so the screen stays open.
            if (message.what == 1) {
                if (BluetoothLeController.getInstance().connected) {
                    sendPending = true;
                    MyApplication.getInstance().autoConnect = false;
                    startDisconnectTimer();
                    BluetoothLeController.getInstance().syncSuccess(result -> onSendResult(result), null);
                }
            }
            return false;
        }

        // Only result 0 navigates here. Any other value leaves sendPending true and the 6 s timer
        // armed, so that timer's fallback ends the flow instead.
        private void onSendResult(byte result) {
            if (result == 0) {
                sendPending = false;
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                MyApplication.getInstance().deviceType = 0;
                MyApplication.getInstance().needsRefresh = true;
                runOnUiThread(() -> navigateToMain());
            }
        }

        private void navigateToMain() {
            startActivity(new Intent(appContext, MainActivity.class));
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
    });

    /**
     * Fallback for the idle-timeout sync: after 6 s with no result 0, disconnect if a GATT handle
     * exists, reset deviceType to 0, and go to MainActivity. This is separate from the 5 s timer
     * used by the confirm flow.
     */
    protected void startDisconnectTimer() {
        // Each call replaces the field with a new timer; cancel calls elsewhere reach only the
        // latest one.
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Example: no reply after 6000 ms, so sendPending is still true; it is cleared and
                // navigateToMain is posted to the UI thread. If result 0 came first, this run only
                // cancels the timer.
                if (sendPending) {
                    sendPending = false;
                    if (timeoutTimer != null) timeoutTimer.cancel();
                    runOnUiThread(() -> navigateToMain());
                } else {
                    if (timeoutTimer != null) timeoutTimer.cancel();
                }
            }

            // Sets deviceType 0 and needsRefresh before leaving, as the result-0 path does, so
            // MainActivity sees the same state either way.
            private void navigateToMain() {
                if (BluetoothLeController.getInstance().gatt != null) {
                    BluetoothLeController.getInstance().gatt.disconnect();
                    BluetoothLeController.getInstance().connected = false;
                }
                MyApplication.getInstance().deviceType = 0;
                MyApplication.getInstance().needsRefresh = true;
                startActivity(new Intent(appContext, MainActivity.class));
                finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            }
        }, 6000L);
    }

    // 无操作超时后发送消息 1
    private void scheduleTimeoutMessage() {
        // First idle delay is 57 s, while onUserInteraction re-arms with 60 s. Both post what 1,
        // so a single removeMessages(1) clears either one, as it does a pending one here.
        messageHandler.removeMessages(1);
        // A message with what 1 addressed to messageHandler; this is the value handleMessage acts
        // on.
        Message message = messageHandler.obtainMessage(1);
        messageHandler.sendMessageDelayed(message, 57000L);
    }

    private void bindListeners() {
        backButton.setOnClickListener(view -> onBackClick(view));
        confirmButton.setOnClickListener(view -> onConfirmClick(view));
    }

    /**
     * Replaces the title bar's layout params with full width and wrapped height, with a top margin
     * of 30 dp converted to pixels by dpToPx.
     */
    private void initViews() {
        LinearLayout titleBar = findViewById(R.id.bar_delete);
        ((TextView) findViewById(R.id.tv_title_delete)).getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = WeatherTool.dpToPx(appContext, 30.0F);
        titleBar.setLayoutParams(params);
        backButton = findViewById(R.id.ibtn_back_delete);
        confirmButton = findViewById(R.id.btn_confirm_delete);
    }

    /**
     * currentContext and the shared activity list are updated before the views are bound, so other
     * code sees this screen while its listeners are being attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_device);
        appContext = this;
        MyApplication.getInstance().currentContext = this;
        MyApplication.getInstance().getActivities().add(this);
        initViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // Releases the wake lock for every deviceType, although onResume takes it only in
        // deviceType 1 or 2.
        MyApplication.getInstance().setWakeLock(appContext, false);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors onBackClick's routing by deviceType. The key is consumed with true even if
        // navigation throws, so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                MyApplication.getInstance().needsRefresh = true;
                if (MyApplication.getInstance().deviceType == 1) {
                    startActivity(new Intent(appContext, LivingroomActivity.class));
                    finish();
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                } else if (MyApplication.getInstance().deviceType == 2) {
                    startActivity(new Intent(appContext, WindowActivity.class));
                    finish();
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                } else {
                    startActivity(new Intent(appContext, OfflineActivity.class));
                    finish();
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // The idle timeout and wake lock apply only in deviceType 1 or 2. In other modes no
        // message 1 is ever posted, and onStop and onUserInteraction skip it as well.
        if (MyApplication.getInstance().deviceType == 2 || MyApplication.getInstance().deviceType == 1) {
            MyApplication.getInstance().setWakeLock(appContext, true);
            scheduleTimeoutMessage();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (MyApplication.getInstance().deviceType == 2 || MyApplication.getInstance().deviceType == 1) {
            messageHandler.removeMessages(1);
            // Re-arms the idle message 3 s after stopping, but only if the app-wide idle flag is
            // set or the app is in the background, and this screen is not finishing.
            new Handler().postDelayed(() -> restartTimeoutIfActive(), 3000L);
        }
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        // Each touch or key press pushes the idle timeout back to 60 s from now; in other device
        // types interaction changes nothing.
        if (MyApplication.getInstance().deviceType == 2 || MyApplication.getInstance().deviceType == 1) {
            messageHandler.removeMessages(1);
            Message message = messageHandler.obtainMessage(1);
            messageHandler.sendMessageDelayed(message, 60000L);
        }
        super.onUserInteraction();
    }
}
