/*
 * Lets the user rename the selected device and change its password, checking the input locally and
 * sending it over Bluetooth LE through BluetoothLeController. onCreate copies the stored name and
 * password from MyApplication, cut at the first NUL character, into savedName and savedPassword;
 * these are both the initial field text and the baseline that Back compares against before asking
 * whether to leave. saveSettings shows a loading dialog guarded by a 10-second timer, and the
 * device reply lands in onSaveResult. A Handler message fires after 57 to 60 seconds without
 * interaction, syncs a connected controller and opens MainActivity, with a 6-second disconnect
 * timer as fallback. The static appContext and the app fields deviceType and selectedDevice are
 * shared by all these paths.
 */
package com.syveria.bluclock.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;
import com.syveria.bluclock.customView.MaxByteLengthEditText;

import bluetooth.device.DeviceManager;

import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

import util.Logger;
import util.WeatherTool;

/**
 * Screen for renaming a paired device and changing its password; it returns to the room screen
 * given by deviceType, or to MainActivity after a minute idle.
 */
public class SetupDevicesActivity extends BaseActivity {

    /**
     * Static, set to the newest instance in onCreate and used as the Context for dialogs, intents
     * and getAppContext.
     */
    private static Context appContext;
    private ImageButton backButton, nameButton, passwordButton, verifyButton;
    private Button saveButton;
    private EditText passwordInput, verifyInput;
    private MaxByteLengthEditText nameInput;
    /**
     * Name and password as loaded with NUL padding removed; both stay null when the app holds
     * none, and onSaveResult replaces them with the newly saved values.
     */
    private String savedName;
    private CharSequence savedPassword;
    /**
     * Shown by saveSettings and nulled by dismissLoading, so a second dismiss call does nothing.
     */
    protected Dialog loadingDialog;
    private AlertDialog toastDialog, exitDialog;
    /**
     * Hides the loading dialog 10 seconds after a save starts if no reply has come first.
     */
    protected Timer timeoutTimer;
    /**
     * True while the idle sync waits for a reply; the disconnect timer navigates only while it
     * stays true.
     */
    protected boolean connecting;
    /**
     * Six-second fallback started by the idle sync; see startDisconnectTimer.
     */
    private Timer disconnectTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_setup_devices);
        appContext = this;
        MyApplication.getInstance().getActivities().add(this);
        // Publishes this screen as the app's current context.
        MyApplication.getInstance().currentContext = appContext;
        // Must run before initViews, which puts these values into the input fields.
        loadSavedCredentials();
        initViews();
        bindClicks();
    }

    /**
     * 从应用缓存中加载已保存的设备名称和密码
     */
    private void loadSavedCredentials() {
        // The stored values are cut at the first NUL character (the zero byte), e.g. "Lamp"
        // followed by zero bytes gives "Lamp".
        String str = new String(new byte[]{0}, Charset.defaultCharset());
        if (MyApplication.getInstance().devicePassword != null) {
            int pos = MyApplication.getInstance().devicePassword.indexOf(str);
            // indexOf returns -1 when no NUL is present, and then the whole stored value is used.
            if (pos > -1) {
                savedPassword = MyApplication.getInstance().devicePassword.subSequence(0, pos);
            } else {
                savedPassword = MyApplication.getInstance().devicePassword;
            }
        }
        if (MyApplication.getInstance().deviceName != null) {
            int index = MyApplication.getInstance().deviceName.indexOf(str);
            if (index > -1) {
                savedName = MyApplication.getInstance().deviceName.substring(0, index);
            } else {
                savedName = MyApplication.getInstance().deviceName;
            }
        }
    }

    private void initViews() {
        LinearLayout title = (LinearLayout) findViewById(R.id.bar_setup);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = WeatherTool.dpToPx(appContext, 30.0F);
        title.setLayoutParams(params);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_setup);
        TextPaint tp = tvTitle.getPaint();
        tp.setFakeBoldText(true);
        nameInput = (MaxByteLengthEditText) findViewById(R.id.et_name_setup);
        // The cursor is placed at the end of the loaded text; this is skipped when nothing was
        // saved.
        nameInput.setText(savedName);
        if (savedName != null) {
            nameInput.setSelection(savedName.length());
        }
        passwordInput = (EditText) findViewById(R.id.et_enter_setup);
        passwordInput.setText(savedPassword);
        if (savedPassword != null) {
            passwordInput.setSelection(savedPassword.length());
        }
        verifyInput = (EditText) findViewById(R.id.et_verify_setup);
        // Both password boxes start equal to the saved password, so an untouched screen passes the
        // match check in saveSettings.
        verifyInput.setText(savedPassword);
        if (savedPassword != null) {
            verifyInput.setSelection(savedPassword.length());
        }
        backButton = (ImageButton) findViewById(R.id.ibtn_back_setup);
        saveButton = (Button) findViewById(R.id.btn_save_setup);
        nameButton = (ImageButton) findViewById(R.id.ibtn_name_setup);
        passwordButton = (ImageButton) findViewById(R.id.ibtn_pwd1_setup);
        verifyButton = (ImageButton) findViewById(R.id.ibtn_pwd2_setup);
    }

    private void bindClicks() {
        // Each button is wired to its own private handler.
        backButton.setOnClickListener(v -> onBackClick(v));
        saveButton.setOnClickListener(v -> saveSettings(v));
        nameButton.setOnClickListener(v -> clearName(v));
        passwordButton.setOnClickListener(v -> clearPassword(v));
        verifyButton.setOnClickListener(v -> clearVerify(v));
    }

    private void onBackClick(View v) {
        // Any field that differs from the saved values counts as a change; with savedName null,
        // equals(null) is false, so even an empty name field counts and the exit dialog appears.
        boolean isChanged = false;
        if (!nameInput.getText().toString().equals(savedName)
                || !passwordInput.getText().toString().equals(savedPassword)
                || !verifyInput.getText().toString().equals(savedPassword)
        ) {
            isChanged = true;
        }
        if (isChanged) {
            showExitDialog();
        } else {
            // deviceType 1 returns to LivingroomActivity and 2 to WindowActivity; any other value
            // leaves this screen open.
            if (MyApplication.getInstance().deviceType == 1) {

                ((Activity) appContext).startActivity(new Intent(appContext,
                        LivingroomActivity.class));
                this.finish();
                ((Activity) appContext).overridePendingTransition(
                        R.anim.slide_left_in, R.anim.slide_right_out);

            } else if (MyApplication.getInstance().deviceType == 2) {

                ((Activity) appContext).startActivity(new Intent(appContext,
                        WindowActivity.class));
                this.finish();
                ((Activity) appContext).overridePendingTransition(
                        R.anim.slide_left_in, R.anim.slide_right_out);
            }

        }

    }

    private void saveSettings(View v) {
        // The loading dialog opens before validation, and each failed check closes it again.
        loadingDialog = WeatherTool.createLoadingDialog(appContext);
        loadingDialog.show();
        cancelTimeoutTimer();
        timeoutTimer = new Timer();
        // The timer thread cannot touch views, so the dismissal is posted to the UI thread.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> hideLoading(SetupDevicesActivity.this));
            }
        }, 10000);

        final String nameText = nameInput.getText().toString();
        final String password = passwordInput.getText().toString();
        final String confirmPassword = verifyInput.getText().toString();

        // Builds a string of as many spaces as the name has characters; a name equal to it is only
        // spaces, e.g. "   " fails while " a " passes.
        String space = "";
        for (int i = 0; i < nameText.length(); i++) {
            space += " ";
        }

        boolean isAllSpace = space.equals(nameText);
        // Checks run in order: a name that is not empty or only spaces, a password of at least 4
        // characters, then both password entries equal; the first failing check shows its message
        // and stops. The 10-second timer keeps running but later finds no dialog to close.
        if (nameText.length() == 0 || isAllSpace) {
            dismissLoading();
            dismissToast();
            showToast(appContext, getResources().getString(R.string.toast_name_setup),
                    getResources().getString(R.string.toast_ok));
        } else {
            if (password.length() < 4) {
                dismissLoading();
                dismissToast();
                showToast(appContext, getResources().getString(R.string.toast_pwd_setup),
                        getResources().getString(R.string.toast_ok));
            } else {
                // When both entries match, the name and confirmed password are packed together by
                // WeatherTool.packNames and sent to the device.
                if (!password.equals(confirmPassword)) {
                    dismissLoading();
                    dismissToast();
                    showToast(appContext, getResources().getString(R.string.toast_pwd1_setup),
                            getResources().getString(R.string.toast_ok));
                } else {
                    // The device reply arrives in onSaveResult, which does the cleanup for both
                    // outcomes.
                    BluetoothLeController.getInstance().sendChangePassword(result -> runOnUiThread(() -> onSaveResult(confirmPassword, nameText, result)),
                            WeatherTool.packNames(nameText, confirmPassword), null);
                }
            }
        }
    }

    private void clearName(View v) {
        // The clear buttons only empty their own box; the change test in onBackClick then sees a
        // difference.
        nameInput.setText("");
    }

    private void clearPassword(View v) {
        passwordInput.setText("");
    }

    private void clearVerify(View v) {
        verifyInput.setText("");
    }

    private void showToast(Context context, String message, String info) {
        // At most one toast dialog exists at a time, because the previous one is closed first.
        dismissToast();

        if (context == null) {
            return;
        }
        // No dialog is built for a null or finishing Activity; the context must be an Activity for
        // this cast.
        if (((Activity) context).isFinishing()) {
            return;
        }
        View dismissView = View.inflate(context, R.layout.toast, null);

        toastDialog = new AlertDialog.Builder(context).create();
        // The window is sized and given the inflated toast layout after show(), which replaces the
        // default AlertDialog content.
        toastDialog.show();
        Window window = toastDialog.getWindow();
        window.setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setContentView(dismissView);

        Button okButton = (Button) window.findViewById(R.id.bt_ok);
        TextView alert = (TextView) window.findViewById(R.id.tv_toast);
        alert.setText(message);
        okButton.setText(info);

        okButton.setOnClickListener(v -> onToastOk(v));
    }

    private void onToastOk(View v) {
        dismissToast();
        // Re-enables clicks through a static flag on MyDeciveFramentActivity.
        MyDeciveFramentActivity.canClick = true;
    }

    private void showExitDialog() {
        View dismissView = View.inflate(appContext, R.layout.toast1, null);
        // The dialog object is reused between calls, but each show sets a new content view and new
        // button listeners.
        if (exitDialog == null) {
            exitDialog = new AlertDialog.Builder(appContext).create();
        }
        if (!this.isFinishing()) {
            // Not cancelable, so only the two buttons close it.
            exitDialog.setCancelable(false);
            exitDialog.show();
            Window window = exitDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setContentView(dismissView);
            Button exit = (Button) window.findViewById(R.id.bt_yes_toast1);
            Button cancel = (Button) window.findViewById(R.id.bt_no_toast1);
            TextView alert = (TextView) window.findViewById(R.id.tv_toast1);
            alert.setText(getResources().getString(R.string.toast_exit_setup));
            exit.setText(getResources().getString(R.string.yes_edit_alarm));
            cancel.setText(getResources().getString(R.string.no_edit_alarm));
            exit.setOnClickListener(v -> confirmExit(v));
            cancel.setOnClickListener(v -> cancelExit(v));
        }
    }

    private void confirmExit(View v) {
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
            // Clears the inputs before leaving; if deviceType is neither 1 nor 2, the screen stays
            // open with empty fields.
            nameInput.setText("");
            passwordInput.setText("");
            verifyInput.setText("");
            if (MyApplication.getInstance().deviceType == 1) {

                ((Activity) appContext).startActivity(new Intent(appContext,
                        LivingroomActivity.class));
                this.finish();
                ((Activity) appContext).overridePendingTransition(
                        R.anim.slide_left_in, R.anim.slide_right_out);

            } else if (MyApplication.getInstance().deviceType == 2) {
                ((Activity) appContext).startActivity(new Intent(appContext,
                        WindowActivity.class));
                this.finish();
                ((Activity) appContext).overridePendingTransition(
                        R.anim.slide_left_in, R.anim.slide_right_out);
            }
        }

    }

    /**
     * Keeps the edits and stays on this screen.
     */
    private void cancelExit(View v) {
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // Same rule as onBackClick with the test inverted: it navigates only when all
                // three fields match the saved values.
                if (nameInput.getText().toString()
                        .equals(savedName)
                        && passwordInput.getText().toString()
                        .equals(savedPassword) && verifyInput.getText().toString()
                        .equals(savedPassword)) {
                    if (MyApplication.getInstance().deviceType == 1) {
                        ((Activity) appContext).startActivity(new Intent(appContext,
                                LivingroomActivity.class));
                        this.finish();
                        ((Activity) appContext).overridePendingTransition(
                                R.anim.slide_left_in, R.anim.slide_right_out);
                    } else if (MyApplication.getInstance().deviceType == 2) {
                        ((Activity) appContext).startActivity(new Intent(appContext,
                                WindowActivity.class));
                        this.finish();
                        ((Activity) appContext).overridePendingTransition(
                                R.anim.slide_left_in, R.anim.slide_right_out);
                    }

                } else {
                    showExitDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Back is always consumed here, so the default finish never happens.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Releases the wake lock taken in onResume.
        MyApplication.getInstance().setWakeLock(appContext, false);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Holds a wake lock while this screen is in front and arms the idle timer.
        MyApplication.getInstance().setWakeLock(appContext, true);
        scheduleIdleMessage();
        super.onResume();
    }

    // 如果在设置 UI 停留超过 1 分钟，则返回主界面
    private static final int MAIN_IDLE_MESSAGE_TIME = 60000;
    /**
     * Message code for the idle step; removing it before each send keeps at most one message
     * pending.
     */
    private static final int MSG_MAIN_IDLE = 1;
    /**
     * Handler(Callback) binds to the looper of the thread that builds the activity, so the
     * callback runs on the UI thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MAIN_IDLE:
                    // On idle, a connected controller is synced and this screen waits up to 6
                    // seconds for the reply; otherwise MainActivity opens at once.
                    if (BluetoothLeController.getInstance().connected) {
                        // Set before the sync so the 6-second timer knows a reply is still
                        // awaited; autoConnect is also turned off.
                        connecting = true;
                        MyApplication.getInstance().autoConnect = false;
                        startDisconnectTimer();
                        BluetoothLeController.getInstance().syncSuccess((result) ->
                                onFinishResult(result), null);
                    } else {
                        ((Activity) appContext).startActivity(new Intent(appContext,
                                MainActivity.class));
                        finish();
                        ((Activity) appContext).overridePendingTransition(
                                R.anim.slide_left_in, R.anim.slide_right_out);
                    }

            }
            // Returning false hands the message on to Handler.handleMessage, which does nothing
            // for a plain Handler.
            return false;
        }

        private void onFinishResult(byte result) {
            // Only result 0 acts here; any other reply leaves the disconnect timer running, and
            // since connecting is still true it disconnects and opens MainActivity after 6
            // seconds.
            if (result == 0) {
                connecting = false;
                cancelDisconnect(SetupDevicesActivity.this);
                // deviceType 0 is set before leaving; onBackClick and onKeyDown navigate only for
                // 1 or 2.
                MyApplication.getInstance().deviceType = 0;
                // Navigation is posted to the UI thread, where startActivity and finish belong.
                runOnUiThread(() -> navigateToMain());
            }

        }

        private void navigateToMain() {
            ((Activity) appContext).startActivity(new Intent(appContext,
                    MainActivity.class));
            finish();
            ((Activity) appContext).overridePendingTransition(
                    R.anim.slide_left_in, R.anim.slide_right_out);
        }
    });

    private void scheduleIdleMessage() {
        // Clearing first keeps one pending idle message. The delay is 60000 - 3000 = 57000 ms, so
        // after onResume the idle step fires 57 seconds later unless the user interacts.
        handler.removeMessages(MSG_MAIN_IDLE);
        Message idleMessage = handler.obtainMessage(MSG_MAIN_IDLE);
        handler.sendMessageDelayed(idleMessage, MAIN_IDLE_MESSAGE_TIME - 3000);
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key restarts the count with the full 60000 ms, 3 seconds longer than after
        // onResume.
        handler.removeMessages(MSG_MAIN_IDLE);
        Message idleMessage = handler.obtainMessage(MSG_MAIN_IDLE);
        handler.sendMessageDelayed(idleMessage, MAIN_IDLE_MESSAGE_TIME);
        super.onUserInteraction();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent receives only touches that no view consumed, so tapping empty
        // space hides the keyboard for all three inputs.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                try {
                    WeatherTool.hideKeyboard(appContext, nameInput);
                    WeatherTool.hideKeyboard(appContext, passwordInput);
                    WeatherTool.hideKeyboard(appContext, verifyInput);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onStop() {
        handler.removeMessages(MSG_MAIN_IDLE);
        // The idle message is dropped on stop and re-armed after 3 seconds only if idle checking
        // must continue or the app went to the background, and this screen is not finishing.
        new Handler().postDelayed(() -> restartIdleTimer(), 3000);

        super.onStop();
    }

    private void restartIdleTimer() {
        // Rearms with the 57-second delay; if neither the screen-off flag nor the background check
        // holds, no idle message is set again.
        if (!isFinishing() && (MyApplication.getInstance().screenOff
                || WeatherTool.isAppInBackground(appContext))) {
            scheduleIdleMessage();
        }

    }

    /**
     * Result 0 means the device accepted the new name and password; they are then copied to the
     * current device, stored through DeviceManager and the app fields, and the living room screen
     * opens. It runs on the UI thread.
     */
    private void onSaveResult(String password, String name, byte result) {
        if (result == 0) {
            // Marks the device error-free and copies the new password and name onto it before
            // DeviceManager replaces its stored entry.
            MyApplication.getInstance().selectedDevice.setError(0);
            MyApplication.getInstance().selectedDevice.setPassword(password);
            MyApplication.getInstance().selectedDevice.setName(name);
            DeviceManager.getInstance().replaceDevice(MyApplication.getInstance().selectedDevice);
            // Logs the device's Bluetooth address together with the new name.
            Logger.log("SetupDevicesActivity", "mac:" + MyApplication.getInstance().selectedDevice.getDevice().getAddress()
                    + " name:" + name);
            dismissLoading();
            // Cancelling here stops the 10-second timer once the reply has arrived.
            cancelTimeoutTimer();
            dismissToast();
            // Updates the app fields and the saved baseline, so later change checks compare
            // against the new values.
            MyApplication.getInstance().deviceName = name;
            MyApplication.getInstance().devicePassword = password;
            savedPassword = password;
            savedName = name;
            ((Activity) appContext).startActivity(new Intent(appContext,
                    LivingroomActivity.class));
            // On success this always opens LivingroomActivity, whatever deviceType holds.
            SetupDevicesActivity.this.finish();
            ((Activity) appContext).overridePendingTransition(
                    R.anim.slide_left_in, R.anim.slide_right_out);
        } else {
            // On failure the input stays in place and an error message is shown.
            dismissLoading();
            cancelTimeoutTimer();
            dismissToast();
            showToast(appContext, getResources().getString(R.string.toast_save_setup),
                    getResources().getString(R.string.toast_ok));
        }

    }

    /**
     * 关闭断开计时器
     */
    private void stopDisconnectTimer() {
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
    }

    /**
     * 启动断开计时器，超时后断开连接并返回主界面
     */
    protected void startDisconnectTimer() {
        // Cancels any earlier timer so only one fallback runs.
        stopDisconnectTimer();
        disconnectTimer = new Timer();
        disconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread after 6 seconds; the timer is stopped first, then
                // navigation happens only if a result 0 has not cleared connecting.
                cancelDisconnect(SetupDevicesActivity.this);
                if (connecting) {
                    runOnUiThread(() -> onTimeout());
                }
            }

            private void onTimeout() {
                // Disconnects only when a GATT connection exists and also clears the connected
                // flag.
                if (BluetoothLeController.getInstance().gatt != null) {
                    BluetoothLeController.getInstance().gatt.disconnect();
                    BluetoothLeController.getInstance().connected = false;
                }
                // deviceType is reset to 0, as in onFinishResult.
                MyApplication.getInstance().deviceType = 0;
                ((Activity) appContext).startActivity(new Intent(appContext,
                        MainActivity.class));
                finish();
                ((Activity) appContext).overridePendingTransition(
                        R.anim.slide_left_in, R.anim.slide_right_out);
            }

        }, 6 * 1000);
    }

    /**
     * 关闭超时
     */
    private void cancelTimeoutTimer() {
        // Timer.cancel drops the pending hide task; nulling the field lets saveSettings create a
        // new timer.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * 停止加载对话框动画
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * These static bridges let timer tasks and handler callbacks reach private instance methods on
     * the given instance.
     */
    static void cancelDisconnect(SetupDevicesActivity activity) {
        activity.stopDisconnectTimer();
    }

    static void hideLoading(SetupDevicesActivity activity) {
        activity.dismissLoading();
    }

    /**
     * Returns the context of the most recently created instance, or null before any onCreate.
     */
    static Context getAppContext() {
        return appContext;
    }

    private void dismissToast() {
        // Nulled after dismiss so showToast always builds a fresh dialog.
        if (toastDialog != null && toastDialog.isShowing()) {
            toastDialog.dismiss();
            toastDialog = null;
        }
    }
}
