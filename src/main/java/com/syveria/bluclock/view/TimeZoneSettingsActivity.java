/*
 * Shows and edits the clock's time zone mode and city, which live in MyApplication globals, and
 * sends them to the device over the BluetoothLeController. The switch sets the mode. Mode 0 allows
 * choosing a city on TimeZoneSelectActivity. Save shows a loading dialog, sets waitingForResponse,
 * starts a 6 s disconnect timer, then sends a packet. If the device answers 0 and anything
 * changed, a time sync with the city name follows. Whichever of the reply callbacks or the timer
 * first clears waitingForResponse under the activity's lock is the only one that acts. A separate
 * idle timeout, message 1 on handler, leaves the screen after inactivity.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;
import com.syveria.bluclock.customView.MySlipSwitch;

import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import util.Logger;
import util.WeatherTool;

/**
 * Edits the clock's time zone mode and city. The values at entry are kept in savedMode, savedFlag
 * and savedCityIndex so that leaving without saving can restore them, and so that hasChanged() can
 * tell whether anything was edited.
 */
public class TimeZoneSettingsActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private ImageView arrowImage;
    private MySlipSwitch slipSwitch;
    private TextView cityText;
    private RelativeLayout selectLayout;
    /**
     * Snapshot taken once in onCreate. hasChanged() compares the globals against it, and
     * onExitConfirm and the idle handshake write it back.
     */
    private int savedMode, savedFlag, savedCityIndex;
    private ImageButton backButton;
    private Button saveButton;
    private AlertDialog exitDialog;
    /**
     * A new Timer is created by each startDisconnectTimer call. It is cancelled by a reply that
     * claims the flag, or by its own task when it fires.
     */
    private Timer timer;
    /**
     * Must be true before a request is sent. A reply that finds it false is dropped. For example,
     * if the timer fired at 6 s, a reply at 7 s returns at once.
     */
    protected boolean waitingForResponse;
    private Dialog loadingDialog;

    /**
     * Created in a field initializer while the activity is built, so it uses the main looper and
     * its messages run on the UI thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 is the idle timeout. It is scheduled 57000 ms after resume and rescheduled
            // 60000 ms after each user interaction.
            if (msg.what == 1) {
                // While the controller reports a link, a sync handshake is sent before leaving.
                // If the device does not answer within 6 s, the disconnect timer ends the wait.
                if (BluetoothLeController.getInstance().connected) {
                    waitingForResponse = true;
                    MyApplication.getInstance().autoConnect = false;
                    startDisconnectTimer();
                    // Only result 0 is acted on. A nonzero reply leaves waitingForResponse true,
                    // so the timer fires at 6 s and disconnectAndReturn runs instead.
                    BluetoothLeController.getInstance().syncSuccess(result -> {
                        if (result == 0) {
                            synchronized (TimeZoneSettingsActivity.this) {
                                // Claiming the flag under the same lock as the timer task means
                                // only one of this reply and the timeout proceeds.
                                if (!waitingForResponse) return;
                                waitingForResponse = false;
                            }
                            if (timer != null) timer.cancel();
                            // Restores the entry values.
                            MyApplication.getInstance().timeZoneMode = savedMode;
                            MyApplication.getInstance().timeZoneFlag = savedFlag;
                            MyApplication.getInstance().timeZoneCityIndex = savedCityIndex;
                            runOnUiThread(() -> returnToMain());
                        }
                    }, null);
                } else {
                    ((Activity) context).startActivity(new Intent(context, MainActivity.class));
                    TimeZoneSettingsActivity.this.finish();
                    ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                }
            }
            // Returning false lets Handler's own handleMessage run as well.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_zone_settings);
        context = this;
        // Added to the application's activity list here and removed in onDestroy.
        MyApplication.getInstance().getActivities().add(this);
        MyApplication.getInstance().currentContext = context;

        // Must come before any edit. Values changed later, for example on the city picker, are
        // judged against this entry snapshot.
        saveCurrentSettings();
        initViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // Pairs with setWakeLock(true) in onResume.
        MyApplication.getInstance().setWakeLock(context, false);
        MyApplication.getInstance().getActivities().remove(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // An edit prompts the discard dialog instead of leaving. Any exception here is
                // printed and the key is still consumed.
                if (hasChanged()) {
                    showExitDialog();
                } else {
                    this.finish();
                    ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Back is consumed. Navigation is handled by hand so that unsaved changes can prompt a
        // dialog. Other keys go on to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // Redraws from the globals on every resume, so values changed while another screen was in
        // front are shown on return.
        updateUiAsync(MyApplication.getInstance().timeZoneMode);
        MyApplication.getInstance().currentContext = context;
        MyApplication.getInstance().setWakeLock(context, true);
        scheduleIdleTimeout();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Cancels the pending idle timeout. A new one is scheduled after 3 s only if an idle check
        // is enabled or the app is in the background, and the screen has not been left.
        handler.removeMessages(1);
        // This runnable still runs after the activity has stopped. scheduleIdleCheck returns early
        // if the activity is finishing.
        new Handler().postDelayed(() -> scheduleIdleCheck(), 3000);
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        // Every touch or key restarts the countdown. With the last touch at time t, message 1
        // fires at t + 60 s unless another interaction comes first.
        handler.removeMessages(1);
        Message message = handler.obtainMessage(1);
        handler.sendMessageDelayed(message, 60000L);
        super.onUserInteraction();
    }

    private void initViews() {
        LinearLayout titleBar = findViewById(R.id.bar_settings_tz);
        ((TextView) findViewById(R.id.tv_title_settings_tz)).getPaint().setFakeBoldText(true);
        // The 30 dp top margin leaves room above the title bar.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = WeatherTool.dpToPx(context, 30.0F);
        titleBar.setLayoutParams(params);

        backButton = findViewById(R.id.ibtn_back_settings_tz);
        slipSwitch = findViewById(R.id.switch_auto_settings_tz);
        slipSwitch.setSwitchImages(R.mipmap.switch_on, R.mipmap.switch_off, R.mipmap.switch_slip);
        // Any nonzero mode shows the switch on. Only mode 0 shows it off.
        slipSwitch.setSwitchState(MyApplication.getInstance().timeZoneMode != 0);

        selectLayout = findViewById(R.id.rl_select_settings_tz);
        cityText = findViewById(R.id.tv_city_setting_tz);
        arrowImage = findViewById(R.id.next_setting_tz);
        saveButton = findViewById(R.id.btn_save_setting_tz);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        selectLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // The switch changes only timeZoneMode. The flag and city index stay as they are.
        slipSwitch.setOnSwitchListener(isChecked -> onAutoSwitched(isChecked));
    }

    private void onAutoSwitched(boolean isChecked) {
        if (isChecked) {
            MyApplication.getInstance().timeZoneMode = 1;
            updateUiAsync(1);
        } else {
            MyApplication.getInstance().timeZoneMode = 0;
            updateUiAsync(0);
        }
    }

    /**
     * Posts to the UI thread. When called from the UI thread, runOnUiThread runs the redraw at
     * once.
     */
    private void updateUiAsync(int mode) {
        ((Activity) context).runOnUiThread(() -> updateTimezoneUi(mode));
    }

    private void updateTimezoneUi(int mode) {
        Logger.debug("TimeZoneSettingsActivity", "setTimezoneUI:" + mode);
        // A mode other than 0 or 1 leaves the text and arrow as they were.
        if (mode == 0) {
            // An index past the end of the city names falls back to the first city.
            String[] cityNames = getResources().getStringArray(R.array.timezome_tz);
            // With 5 city names, an index of 5 shows name 0. The stored index itself is not
            // changed here.
            if (MyApplication.getInstance().timeZoneCityIndex > cityNames.length - 1) {
                cityText.setText(cityNames[0]);
            } else {
                cityText.setText(cityNames[MyApplication.getInstance().timeZoneCityIndex]);
            }
            arrowImage.setVisibility(View.VISIBLE);
        } else if (mode == 1) {
            // In mode 1 the text comes from the phone's default zone, and the arrow is hidden
            // because the picker is disabled.
            cityText.setText(getCityName());
            arrowImage.setVisibility(View.GONE);
        }
    }

    private void saveCurrentSettings() {
        savedMode = MyApplication.getInstance().timeZoneMode;
        savedFlag = MyApplication.getInstance().timeZoneFlag;
        savedCityIndex = MyApplication.getInstance().timeZoneCityIndex;
    }

    private boolean hasChanged() {
        return savedMode != MyApplication.getInstance().timeZoneMode
                || savedFlag != MyApplication.getInstance().timeZoneFlag
                || savedCityIndex != MyApplication.getInstance().timeZoneCityIndex;
    }

    private String getCityName() {
        // For example "America/New_York" gives "New_York". An ID with no comma or slash, such as
        // "UTC", is returned as is.
        String id = TimeZone.getDefault().getID();
        if (id.contains(",")) id = id.split(",")[0];
        if (id.contains("/")) id = id.substring(id.lastIndexOf("/") + 1).trim();
        return id;
    }

    private void showExitDialog() {
        View view = View.inflate(context, R.layout.toast1, null);
        // The dialog object is built once and reused. Its content view is inflated fresh on each
        // call.
        if (exitDialog == null) {
            exitDialog = new AlertDialog.Builder(context).create();
        }
        // Skips showing the dialog when the activity is already finishing.
        if (!TimeZoneSettingsActivity.this.isFinishing()) {
            exitDialog.setCancelable(false);
            exitDialog.show();
            Window window = exitDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The content is set after show() so it replaces the layout that AlertDialog installs
            // when first shown.
            window.setContentView(view);

            Button okButton = window.findViewById(R.id.bt_yes_toast1);
            Button cancelButton = window.findViewById(R.id.bt_no_toast1);
            TextView text = window.findViewById(R.id.tv_toast1);
            text.setText(getResources().getString(R.string.toast_exit_setup));
            okButton.setText(getResources().getString(R.string.yes_edit_alarm));
            cancelButton.setText(getResources().getString(R.string.no_edit_alarm));

            okButton.setOnClickListener(v -> onExitConfirm(v));
            cancelButton.setOnClickListener(v -> onExitCancel(v));
        }
    }

    /**
     * The yes answer discards the edits: the entry snapshot is written back before the screen
     * closes.
     */
    private void onExitConfirm(View view) {
        // The isShowing check makes a second tap after dismissal do nothing.
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
            MyApplication.getInstance().timeZoneMode = savedMode;
            MyApplication.getInstance().timeZoneFlag = savedFlag;
            MyApplication.getInstance().timeZoneCityIndex = savedCityIndex;
            this.finish();
            ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
    }

    private void onExitCancel(View view) {
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
    }

    private void scheduleIdleTimeout() {
        // Removing first keeps at most one message 1 queued.
        handler.removeMessages(1);
        Message message = handler.obtainMessage(1);
        handler.sendMessageDelayed(message, 57000L);
    }

    private void scheduleIdleCheck() {
        if (isFinishing()) return;
        // After leaving this screen, the 57 s timeout is re-armed only if the screen is off or the
        // app is in the background. Otherwise no timeout from this activity stays queued.
        if (MyApplication.getInstance().screenOff || WeatherTool.isAppInBackground(context)) {
            scheduleIdleTimeout();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_select_settings_tz:
                // The city picker opens only in mode 0. In mode 1 taps on the row are ignored.
                if (MyApplication.getInstance().timeZoneMode == 0) {
                    ((Activity) context).startActivity(new Intent(context, TimeZoneSelectActivity.class));
                    ((Activity) context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                }
                break;

            case R.id.ibtn_back_settings_tz:
                if (hasChanged()) {
                    showExitDialog();
                } else {
                    this.finish();
                    ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                }
                break;

            case R.id.btn_save_setting_tz:
                loadingDialog = WeatherTool.createLoadingDialog(context);
                loadingDialog.show();
                // The flag is set and the timer started before sending, so an immediate reply
                // still finds waitingForResponse true.
                waitingForResponse = true;
                startDisconnectTimer();
                sendSettingsToDevice();
                break;

            default:
                break;
        }
    }

    private void sendSettingsToDevice() {
        // The packet is built from the three globals as they are at the moment of sending.
        BluetoothLeController.getInstance().syncTimeZone(result -> onSaveResponse(result),
                WeatherTool.encodeStatusPacket(MyApplication.getInstance().timeZoneMode,
                        MyApplication.getInstance().timeZoneFlag, MyApplication.getInstance().timeZoneCityIndex));
    }

    /**
     * This is called with the device's answer to the zone packet. 0 means success. An answer that
     * comes after the disconnect timer has fired is ignored.
     */
    private void onSaveResponse(byte result) {
        synchronized (TimeZoneSettingsActivity.this) {
            if (!waitingForResponse) return;
            waitingForResponse = false;
        }
        // Cancelling here keeps the 6 s timeout from disconnecting during the time sync that may
        // follow.
        if (timer != null) timer.cancel();

        if (result == 0) {
            // With nothing edited, the screen just closes and no time sync is sent.
            if (hasChanged()) {
                String city = null;
                // In mode 1 the city stays null for syncTime.
                if (MyApplication.getInstance().timeZoneMode == 0) {
                    // An index out of range in cityTimeZones is reset to 0 before use. It is then
                    // persisted in the global.
                    if (MyApplication.getInstance().timeZoneCityIndex > MyApplication.getInstance().cityTimeZones.size() - 1) {
                        MyApplication.getInstance().timeZoneCityIndex = 0;
                    }
                    city = MyApplication.getInstance().cityTimeZones.get(MyApplication.getInstance().timeZoneCityIndex);
                }
                BluetoothLeController.getInstance().syncTime(syncResult -> onTimeSyncResult(syncResult), null, city);
            } else {
                // Results are moved to the UI thread before dialogs are touched or the activity is
                // finished.
                TimeZoneSettingsActivity.this.runOnUiThread(() -> returnToLivingroomNow());
            }
        } else {
            TimeZoneSettingsActivity.this.runOnUiThread(() -> showSaveToast());
        }
    }

    private void onTimeSyncResult(byte result) {
        // The disconnect timer was already cancelled, so a nonzero result closes the loading
        // dialog and reports the failure here.
        if (result == 0) {
            TimeZoneSettingsActivity.this.runOnUiThread(() -> returnToLivingroomNow());
        } else {
            TimeZoneSettingsActivity.this.runOnUiThread(() -> showSaveToast());
        }
    }

    /**
     * Finishes without starting another activity, so the screen below in the back stack comes
     * back.
     */
    private void returnToLivingroomNow() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        this.finish();
        ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * On failure the screen stays open with its edits, so the user can save again.
     */
    private void showSaveToast() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        WeatherTool.showInfoDialog(context,
                getResources().getString(R.string.toast_save_setup),
                getResources().getString(R.string.toast_ok));
    }

    /**
     * Unlike returnToLivingroomNow, this starts MainActivity explicitly before finishing.
     */
    private void returnToMain() {
        ((Activity) context).startActivity(new Intent(context, MainActivity.class));
        TimeZoneSettingsActivity.this.finish();
        ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    // Disconnects and returns to the main screen if the device has not answered in time.
    protected void startDisconnectTimer() {
        // TimerTask runs on the Timer's own background thread, which is why the UI work below goes
        // through runOnUiThread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer is cancelled so it fires only once, 6000 ms after being scheduled. The
                // flag is checked and cleared under the activity's lock, as the replies do.
                if (timer != null) timer.cancel();
                synchronized (TimeZoneSettingsActivity.this) {
                    if (waitingForResponse) {
                        waitingForResponse = false;
                        ((Activity) context).runOnUiThread(() -> {
                            disconnectAndReturn();
                        });
                    }
                }
            }
        }, 6000L);
    }

    private void disconnectAndReturn() {
        // The controller is marked not connected only when a gatt exists. The state is always
        // reset to 0.
        if (BluetoothLeController.getInstance().gatt != null && BluetoothLeController.getInstance().connected) {
            BluetoothLeController.getInstance().gatt.disconnect();
            BluetoothLeController.getInstance().connected = false;
        }
        // Any dialog this screen opened is closed before the screen finishes.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        MyApplication.getInstance().setState(0);
        ((Activity) context).startActivity(new Intent(context, MainActivity.class));
        TimeZoneSettingsActivity.this.finish();
        ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }
}
