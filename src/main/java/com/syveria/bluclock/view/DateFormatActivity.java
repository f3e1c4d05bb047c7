package com.syveria.bluclock.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;

import util.Logger;
import util.WeatherTool;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 日期格式设置（日/月 或 月/日）
 */
public class DateFormatActivity extends BaseActivity {

    private static Context appContext;
    private ImageButton backButton;
    private RadioGroup dateFormatGroup;
    private RadioButton monthDayButton;
    protected boolean sendPending;
    private Timer timeoutTimer;

    /**
     * Re-arms the idle message only while the app-wide idle timeout is active or the app is in the
     * background; otherwise leaving the screen stops the idle countdown. A screen already left
     * never re-arms it.
     */
    private void restartTimeoutIfActive() {
        if (isFinishing()) {
            return;
        }
        if (MyApplication.getInstance().screenOff || WeatherTool.isAppInBackground(appContext)) {
            scheduleTimeoutMessage();
        }
    }

    private void onBackClick(View view) {
        this.finish();
        ((Activity) appContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * The choice is only stored in MyApplication as 0 for month/day and 1 for day/month; nothing
     * is sent to the device here.
     */
    private void onDateFormatChanged(RadioGroup group, int checkedId) {
        if (checkedId == monthDayButton.getId()) {
            // 月/日 格式
            MyApplication.getInstance().dateFormat = 0;
            Logger.log("DateFormatActivity", "Month-Date");
        } else {
            // 日/月 格式
            MyApplication.getInstance().dateFormat = 1;
            Logger.log("DateFormatActivity", "Date-Month");
        }
    }

    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Message 1 is the idle timeout. If the controller's connected flag is set, a sync is
            // sent before leaving; otherwise the screen goes straight to MainActivity.
            if (message.what == 1) {
                if (BluetoothLeController.getInstance().connected) {
                    // Set before the sync call so the 10 s timer started next can tell whether a
                    // reply with result 0 has arrived.
                    sendPending = true;
                    // Reconnect is turned off before the exchange, so losing the link after it
                    // does not trigger reconnecting.
                    MyApplication.getInstance().autoConnect = false;
                    startDisconnectTimer();
                    BluetoothLeController.getInstance().syncSuccess(result -> onSendResult(result), null);
                } else {
                    ((Activity) appContext).startActivity(new Intent(appContext, MainActivity.class));
                    DateFormatActivity.this.finish();
                    ((Activity) appContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                }
            } else {
                return false;
            }
            return false;
        }

        // Only result 0 clears sendPending and cancels the timer, and only while the timer has not
        // done so. Any other value leaves both in place, so the timer's fallback disconnect and
        // navigation still run.
        private void onSendResult(byte result) {
            if (result == 0) {
                Logger.log("DateFormatActivity", "sendfinshreturn");
                synchronized (DateFormatActivity.this) {
                    if (!sendPending) {
                        return;
                    }
                    sendPending = false;
                }
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                MyApplication.getInstance().deviceType = 0;
                // The callback may arrive off the UI thread, so navigation is posted to it.
                runOnUiThread(() -> navigateToMainAndFinish());
            }
        }

        private void navigateToMainAndFinish() {
            ((Activity) appContext).startActivity(new Intent(appContext, MainActivity.class));
            DateFormatActivity.this.finish();
            ((Activity) appContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
    });

    // 无操作超时后发送消息 1
    private void scheduleTimeoutMessage() {
        messageHandler.removeMessages(1);
        Message message = messageHandler.obtainMessage(1);
        // First idle delay is 57 s, while onUserInteraction re-arms with 60 s; both use what 1, so
        // removeMessages(1) clears either, and only one is ever pending.
        messageHandler.sendMessageDelayed(message, 57000L);
    }

    private void bindListeners() {
        backButton.setOnClickListener(view -> onBackClick(view));
        dateFormatGroup.setOnCheckedChangeListener((group, checkedId) -> onDateFormatChanged(group, checkedId));
    }

    private void initViews() {
        LinearLayout titleBar = findViewById(R.id.bar_dateformat);
        ((TextView) findViewById(R.id.tv_title_dateformate)).getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = WeatherTool.dpToPx(appContext, 30.0F);
        titleBar.setLayoutParams(params);
        backButton = findViewById(R.id.ibtn_back_dateformat);
        dateFormatGroup = findViewById(R.id.rg_dateformat);
        monthDayButton = findViewById(R.id.rbtn_md_dateformat);
        RadioButton dayMonthButton = findViewById(R.id.rbtn_dm_dateformat);

        if (MyApplication.getInstance().dateFormat == 0) {
            // 月/日 已选
            monthDayButton.setChecked(true);
            dayMonthButton.setChecked(false);
        } else {
            // 日/月 已选
            monthDayButton.setChecked(false);
            dayMonthButton.setChecked(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_format);
        // The static appContext must be set before initViews, since dpToPx and all navigation read
        // it.
        appContext = this;
        MyApplication.getInstance().currentContext = appContext;
        MyApplication.getInstance().getActivities().add(this);
        initViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        MyApplication.getInstance().setWakeLock(appContext, false);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                DateFormatActivity.this.finish();
                ((Activity) appContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Back is consumed here; other keys go on to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        MyApplication.getInstance().setWakeLock(appContext, true);
        scheduleTimeoutMessage();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Drops the pending idle message on stop. The re-check 3 s later re-arms it only if
        // restartTimeoutIfActive's condition holds.
        messageHandler.removeMessages(1);
        new Handler().postDelayed(() -> restartTimeoutIfActive(), 3000L);
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        messageHandler.removeMessages(1);
        Message message = messageHandler.obtainMessage(1);
        messageHandler.sendMessageDelayed(message, 60000L);
        super.onUserInteraction();
    }

    /**
     * Fallback for an unanswered sync: after 10 s, if sendPending is still true, disconnect GATT,
     * reset deviceType to 0 and return to MainActivity. The timer cancels itself after this single
     * run.
     */
    protected void startDisconnectTimer() {
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (DateFormatActivity.this) {
                    if (sendPending) {
                        // Checked and cleared under the activity's lock, as the result path does,
                        // so a late result 0 does not also navigate.
                        sendPending = false;
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                        }
                        runOnUiThread(() -> timeoutToMain());
                    } else {
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                        }
                    }
                }
            }

            private void timeoutToMain() {
                // The disconnect and the connected reset happen only when a GATT handle exists; the
                // navigation to MainActivity runs either way.
                if (BluetoothLeController.getInstance().gatt != null) {
                    BluetoothLeController.getInstance().gatt.disconnect();
                    BluetoothLeController.getInstance().connected = false;
                }
                MyApplication.getInstance().deviceType = 0;
                ((Activity) appContext).startActivity(new Intent(appContext, MainActivity.class));
                DateFormatActivity.this.finish();
                ((Activity) appContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            }
        }, 10000L);
    }
}
