/*
 * Shows and edits two alarms that are sent over a Bluetooth LE link, keeping the working values
 * directly in the MyApplication singleton's shared fields. onCreate snapshots those fields, builds
 * both rows from them and wires the clicks. Tapping a row puts a day list in the shared alarmDays
 * field and opens EditAlarmActivity, and onResume redraws the row named by editingAlarm1 when the
 * user comes back. Save encodes both alarms into one packet for BluetoothLeController, while
 * leaving with unsaved changes asks first and, if confirmed, writes the snapshot back. An idle
 * message, restarted on each user interaction, starts a device sync guarded by a 6 s timer and
 * then returns to MainActivity.
 */
package com.syveria.bluclock.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;
import com.syveria.bluclock.customView.MySlipSwitch;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import util.WeatherTool;

/**
 * The activity is the click listener for the back button, the save button and both alarm rows, and
 * it is also the lock object shared by the sync callback and the timeout timer.
 */
public class AlarmSettingsActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backButton;
    private LinearLayout alarm1Layout;
    private LinearLayout alarm2Layout;
    private MySlipSwitch alarm1Switch;
    private MySlipSwitch alarm2Switch;
    private TextView alarm1TimeText; // 闹钟1
    private TextView alarm1WeeksText;
    private TextView alarm2TimeText; // 闹钟2
    private TextView alarm2WeeksText;
    private Button saveButton;
    private String[] dayNames; // 一星期的天数
    /**
     * Set just before a sync is sent and cleared by whichever of the sync callback or the timeout
     * task runs first; both of those read and clear it only inside synchronized on this activity.
     */
    protected boolean awaitingReply; // 是否等待回复
    private Timer timeoutTimer; // 回复超时检测计时器
    /**
     * Static and set to this in onCreate, so it names the most recently created instance; every
     * dialog, resource lookup, navigation and Activity cast in the class goes through it.
     */
    private static Context activityContext;
    /**
     * The saved* fields are the snapshot taken by loadSavedSettings when the screen opens: they
     * are the baseline for the change flags and the values onExitConfirmed writes back.
     */
    private int savedSwitch1;
    private int savedAlarm1Hour;
    private int savedAlarm1Minute;
    private int savedAlarm1Snooze;
    private int savedAlarm1Day0;
    private int savedAlarm1Day1;
    private int savedAlarm1Day2;
    private int savedAlarm1Day3;
    private int savedAlarm1Day4;
    private int savedAlarm1Day5;
    private int savedAlarm1Day6;
    private int savedSwitch2;
    private int savedAlarm2Hour;
    private int savedAlarm2Minute;
    private int savedAlarm2Snooze;
    private int savedAlarm2Day0;
    private int savedAlarm2Day1;
    private int savedAlarm2Day2;
    private int savedAlarm2Day3;
    private int savedAlarm2Day4;
    private int savedAlarm2Day5;
    private int savedAlarm2Day6;
    /**
     * Each flag is true while its part of an alarm differs from the snapshot. The switch flags are
     * set by the switch callbacks, the time flags by setTimeText, and the weekday and snooze flags
     * only inside hasUnsavedChanges.
     */
    private boolean switch1Changed = false; // 闹钟1开关是否改变
    private boolean switch2Changed = false;
    private boolean alarm1SnoozeChanged = false;
    private boolean alarm2SnoozeChanged = false;
    private boolean alarm1TimeChanged = false;
    private boolean alarm2TimeChanged = false;
    private boolean alarm1WeeksChanged = false;
    private boolean alarm2WeeksChanged = false;
    /**
     * Created and shown on every save click; dismissed by onSaveResult or by either
     * returnToMainScreen, each of which checks for null and isShowing first.
     */
    private Dialog loadingDialog;

    /**
     * 绑定点击事件监听器
     */
    private void bindListeners() {
        // onClick tells these four views apart by id.
        backButton.setOnClickListener(this);
        alarm1Layout.setOnClickListener(this);
        alarm2Layout.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // The switch callbacks write alarm1State and alarm2State straight into the shared fields,
        // so a toggle is visible there before Save is pressed.
        alarm1Switch.setOnSwitchListener(isOn -> {
            AlarmSettingsActivity.this.onAlarm1SwitchChanged(isOn);
        });

        alarm2Switch.setOnSwitchListener(isOn -> {
            AlarmSettingsActivity.this.onAlarm2SwitchChanged(isOn);
        });
    }

    /**
     * Must run after loadSavedSettings, because its setTimeText calls compare against the
     * snapshot; while the saved fields are still 0, any time other than 00:00 would be flagged as
     * changed. It must also run before bindListeners, which uses the views assigned here.
     */
    private void initViews() {
        // 标题加粗并设置上边距
        LinearLayout alarmBar = (LinearLayout) findViewById(R.id.bar_alarm);
        TextPaint tp = ((TextView) findViewById(R.id.tv_title_alarm)).getPaint();
        tp.setFakeBoldText(true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The new layout params give the title bar a 30 dp top margin, converted to pixels, with
        // full width and wrapped height.
        layoutParams.topMargin = WeatherTool.dpToPx(activityContext, 30.0F);
        alarmBar.setLayoutParams(layoutParams);

        alarm1Layout = (LinearLayout) findViewById(R.id.ll_alrm1_alarm);
        alarm2Layout = (LinearLayout) findViewById(R.id.ll_alarm2_alarm);
        backButton = (ImageButton) findViewById(R.id.ibtn_back_alarm);
        alarm1TimeText = (TextView) findViewById(R.id.tv_time1_alarm);
        alarm1WeeksText = (TextView) findViewById(R.id.tv_weeks1_alarm);
        alarm2TimeText = (TextView) findViewById(R.id.tv_time2_alarm);
        alarm2WeeksText = (TextView) findViewById(R.id.tv_weeks2_alarm);
        setTimeText(alarm1TimeText, MyApplication.getInstance().alarm1Hour, MyApplication.getInstance().alarm1Minute, 1);
        WeatherTool.setAlarmDaysText(activityContext, alarm1WeeksText, MyApplication.getInstance().alarm1Day0,
                MyApplication.getInstance().alarm1Day1, MyApplication.getInstance().alarm1Day2, MyApplication.getInstance().alarm1Day3,
                MyApplication.getInstance().alarm1Day4, MyApplication.getInstance().alarm1Day5, MyApplication.getInstance().alarm1Day6);
        setTimeText(alarm2TimeText, MyApplication.getInstance().alarm2Hour, MyApplication.getInstance().alarm2Minute, 2);
        WeatherTool.setAlarmDaysText(activityContext, alarm2WeeksText, MyApplication.getInstance().alarm2Day0,
                MyApplication.getInstance().alarm2Day1, MyApplication.getInstance().alarm2Day2, MyApplication.getInstance().alarm2Day3,
                MyApplication.getInstance().alarm2Day4, MyApplication.getInstance().alarm2Day5, MyApplication.getInstance().alarm2Day6);
        alarm1Switch = (MySlipSwitch) findViewById(R.id.switch_alarm1_alarm);
        alarm2Switch = (MySlipSwitch) findViewById(R.id.switch_alarm2_alarm);
        alarm1Switch.setSwitchImages(R.mipmap.switch_on, R.mipmap.switch_off, R.mipmap.switch_slip);
        alarm2Switch.setSwitchImages(R.mipmap.switch_on, R.mipmap.switch_off, R.mipmap.switch_slip);
        // A state of 1 shows the switch on; any other value shows it off.
        alarm1Switch.setSwitchState(MyApplication.getInstance().alarm1State == 1);
        alarm2Switch.setSwitchState(MyApplication.getInstance().alarm2State == 1);
        saveButton = (Button) findViewById(R.id.btn_save_alarm);

        Resources res = activityContext.getResources();
        // dayNames is read only by buildDayList, which runs on a row click after onCreate has
        // finished.
        dayNames = res.getStringArray(R.array.days_alarmsettings);
    }

    /**
     * Not cancelable, so the dialog closes only through its yes button (onExitConfirmed, which
     * discards the edits and leaves) or its no button (onExitCancelled, which keeps the screen).
     * Nothing is shown if the activity is already finishing.
     */
    private void showExitDialog() {
        View view = View.inflate(activityContext, R.layout.toast1, null);
        final AlertDialog aldialog = new AlertDialog.Builder(activityContext).create();
        if (!isFinishing()) {
            aldialog.setCancelable(false);// false表示不能取消对话框
            aldialog.show();
            Window window = aldialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The toast1 layout replaces the dialog's content once it is shown, and its buttons
            // and text are then looked up through the window, not the activity.
            window.setContentView(view);
            final Button btn_yes = window.findViewById(R.id.bt_yes_toast1);
            final Button btn_no = window.findViewById(R.id.bt_no_toast1);
            final TextView tv_toast1 = window.findViewById(R.id.tv_toast1);
            tv_toast1.setText(getResources().getString(R.string.toast_exit_setup));
            btn_yes.setText(getResources().getString(R.string.yes_edit_alarm));
            btn_no.setText(getResources().getString(R.string.no_edit_alarm));

            btn_yes.setOnClickListener(v -> {
                AlarmSettingsActivity.this.onExitConfirmed(aldialog, v);
            });
            btn_no.setOnClickListener(v -> {
                AlarmSettingsActivity.onExitCancelled(aldialog, v);
            });
        }

    }

    /**
     * Builds the day list handed to the edit screen through alarmDays, and sets the isOnlyAlarm
     * and isEveryDay flags as a side effect. In the mixed branch, position 0 is always null and
     * position i+1 holds dayNames[i+1] when weeksArray[i] is set, so dayNames needs at least 8
     * entries. For example, w0=1, w3=1 and the rest 0 give [null, dayNames[1], null, null,
     * dayNames[4], null, null, null].
     */
    private List<String> buildDayList(int w0, int w1, int w2, int w3, int w4, int w5, int w6) {
        List<String> daysList = new ArrayList<>();
        int[] weeksArray = new int[7];
        weeksArray[0] = w0;
        weeksArray[1] = w1;
        weeksArray[2] = w2;
        weeksArray[3] = w3;
        weeksArray[4] = w4;
        weeksArray[5] = w5;
        weeksArray[6] = w6;
        // No day selected means a one-off alarm: the list gets one null for each dayNames entry,
        // so eight names give eight nulls.
        if ((w0 == 0) && (w1 == 0) && (w2 == 0) && (w3 == 0) && (w4 == 0) && (w5 == 0) && (w6 == 0)) { // 一次性
            MyApplication.getInstance().isOnlyAlarm = true; // 标记为一次性
            MyApplication.getInstance().isEveryDay = false;
            for (int i = 0; i < dayNames.length; i++) {
                daysList.add(null);
            }
        } else if ((w0 == 1) && (w1 == 1) && (w2 == 1) && (w3 == 1) && (w4 == 1) && (w5 == 1) && (w6 == 1)) { // 每天
            MyApplication.getInstance().isEveryDay = true; // 标记为每天
            MyApplication.getInstance().isOnlyAlarm = false;
            for (int i = 0; i < dayNames.length; i++) {
                daysList.add(dayNames[i]);
            }
        } else { // 非一次性、非每天
            MyApplication.getInstance().isEveryDay = false; // 清除两种标记
            MyApplication.getInstance().isOnlyAlarm = false;
            // Each add at index i+1 appends, since the list already holds i+1 entries when step i
            // runs.
            daysList.add(0, null);
            for (int i = 0; i < weeksArray.length; i++) {
                if (weeksArray[i] != 0) { // 如果是选中的
                    daysList.add(i + 1, dayNames[i + 1]);
                } else {
                    daysList.add(i + 1, null);
                }
            }
        }
        return daysList;
    }

    /**
     * Snapshots the shared alarm fields so that leaving without saving can restore them, and so
     * hasUnsavedChanges has a baseline.
     */
    private void loadSavedSettings() {
        // 保存原集合
        savedSwitch1 = MyApplication.getInstance().alarm1State;
        savedSwitch2 = MyApplication.getInstance().alarm2State;
        savedAlarm1Hour = MyApplication.getInstance().alarm1Hour;
        savedAlarm1Minute = MyApplication.getInstance().alarm1Minute;
        savedAlarm1Snooze = MyApplication.getInstance().alarm1Snooze;
        savedAlarm1Day0 = MyApplication.getInstance().alarm1Day0;
        savedAlarm1Day1 = MyApplication.getInstance().alarm1Day1;
        savedAlarm1Day2 = MyApplication.getInstance().alarm1Day2;
        savedAlarm1Day3 = MyApplication.getInstance().alarm1Day3;
        savedAlarm1Day4 = MyApplication.getInstance().alarm1Day4;
        savedAlarm1Day5 = MyApplication.getInstance().alarm1Day5;
        savedAlarm1Day6 = MyApplication.getInstance().alarm1Day6;
        savedAlarm2Hour = MyApplication.getInstance().alarm2Hour;
        savedAlarm2Minute = MyApplication.getInstance().alarm2Minute;
        savedAlarm2Snooze = MyApplication.getInstance().alarm2Snooze;
        savedAlarm2Day0 = MyApplication.getInstance().alarm2Day0;
        savedAlarm2Day1 = MyApplication.getInstance().alarm2Day1;
        savedAlarm2Day2 = MyApplication.getInstance().alarm2Day2;
        savedAlarm2Day3 = MyApplication.getInstance().alarm2Day3;
        savedAlarm2Day4 = MyApplication.getInstance().alarm2Day4;
        savedAlarm2Day5 = MyApplication.getInstance().alarm2Day5;
        savedAlarm2Day6 = MyApplication.getInstance().alarm2Day6;
    }

    /**
     * Only the weekday and snooze flags are recomputed here. The switch and time flags are kept
     * current by the switch callbacks and setTimeText, so this check depends on those having run
     * after every edit.
     */
    private boolean hasUnsavedChanges() {
        // A single differing weekday is enough: a saved alarm1Day3 of 0 that is now 1 makes
        // alarm1WeeksChanged true even when the time and switch match.
        alarm1WeeksChanged = savedAlarm1Day0 != MyApplication.getInstance().alarm1Day0 || savedAlarm1Day1 != MyApplication.getInstance().alarm1Day1 ||
                savedAlarm1Day2 != MyApplication.getInstance().alarm1Day2 || savedAlarm1Day4 != MyApplication.getInstance().alarm1Day4 ||
                savedAlarm1Day3 != MyApplication.getInstance().alarm1Day3 || savedAlarm1Day5 != MyApplication.getInstance().alarm1Day5 ||
                savedAlarm1Day6 != MyApplication.getInstance().alarm1Day6;
        alarm2WeeksChanged =
                savedAlarm2Day0 != MyApplication.getInstance().alarm2Day0 || savedAlarm2Day1 != MyApplication.getInstance().alarm2Day1 ||
                        savedAlarm2Day2 != MyApplication.getInstance().alarm2Day2 ||
                        savedAlarm2Day4 != MyApplication.getInstance().alarm2Day4 || savedAlarm2Day3 != MyApplication.getInstance().alarm2Day3 ||
                        savedAlarm2Day5 != MyApplication.getInstance().alarm2Day5 ||
                        savedAlarm2Day6 != MyApplication.getInstance().alarm2Day6;
        // Snooze is compared by raw value, so any change of the number counts, not just turning it
        // on or off.
        alarm1SnoozeChanged = savedAlarm1Snooze != MyApplication.getInstance().alarm1Snooze;
        alarm2SnoozeChanged = savedAlarm2Snooze != MyApplication.getInstance().alarm2Snooze;

        return (switch1Changed || switch2Changed
                || alarm1SnoozeChanged || alarm2SnoozeChanged
                || alarm1TimeChanged || alarm2TimeChanged
                || alarm1WeeksChanged || alarm2WeeksChanged);
    }

    /**
     * Runs on the UI thread through runSaveResult. Status 0 closes the dialog and finishes with
     * the slide-back animation, keeping the edited values in the shared fields. Any other status,
     * including the 1 used when there is no link, closes the dialog and shows an info dialog, and
     * the screen stays open so Save can be pressed again.
     */
    private void onSaveResult(final byte status) {
        if (status == 0) {
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
            this.finish();
            ((Activity) activityContext).overridePendingTransition(
                    R.anim.slide_left_in, R.anim.slide_right_out);
        } else {
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
            WeatherTool.showInfoDialog(activityContext,
                    getResources().getString(R.string.toast_save_setup),
                    getResources().getString(R.string.toast_ok));
        }
    }

    /**
     * Posts the result to the UI thread so onSaveResult can touch dialogs and finish the activity,
     * whatever thread the syncAlarm callback arrives on.
     */
    private void runSaveResult(final byte status) {
        runOnUiThread(() -> {
            AlarmSettingsActivity.this.onSaveResult(status);
        });
    }

    /**
     * Called only from the delayed post in onStop; unless the screen is off or the app is in the
     * background, no idle check is queued while the activity is stopped.
     */
    private void scheduleIdleCheckIfHidden() {
        // A finishing screen schedules nothing.
        if (!isFinishing() && (MyApplication.getInstance().screenOff || WeatherTool.isAppInBackground(activityContext))) {
            scheduleIdleCheck();
        }
    }

    /**
     * Example: with a snapshot alarm1State of 1, turning the switch off gives 0 and sets
     * switch1Changed; turning it back on gives 1 and clears it, so toggling back and forth counts
     * as no change.
     */
    private void onAlarm1SwitchChanged(boolean isOn) {
        if (isOn) {
            MyApplication.getInstance().alarm1State = 1;
        } else {
            MyApplication.getInstance().alarm1State = 0;
        }
        switch1Changed = savedSwitch1 != MyApplication.getInstance().alarm1State;
    }

    private void onAlarm2SwitchChanged(boolean isOn) {
        if (isOn) {
            MyApplication.getInstance().alarm2State = 1;
        } else {
            MyApplication.getInstance().alarm2State = 0;
        }
        switch2Changed = savedSwitch2 != MyApplication.getInstance().alarm2State;
    }

    /**
     * Copies every snapshot field back into the shared alarm fields before finishing; without this
     * the shared values would keep the unsaved edits after the screen closes. Restoring and
     * finishing happen only while the dialog is still showing.
     */
    private void onExitConfirmed(AlertDialog dialog, View v) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();

                // 恢復原狀（不保存）
                MyApplication.getInstance().alarm1State = savedSwitch1;
                MyApplication.getInstance().alarm2State = savedSwitch2;

                MyApplication.getInstance().alarm1Hour = savedAlarm1Hour;
                MyApplication.getInstance().alarm1Minute = savedAlarm1Minute;
                MyApplication.getInstance().alarm1Snooze = savedAlarm1Snooze;
                MyApplication.getInstance().alarm1Day0 = savedAlarm1Day0;

                MyApplication.getInstance().alarm1Day1 = savedAlarm1Day1;
                MyApplication.getInstance().alarm1Day2 = savedAlarm1Day2;
                MyApplication.getInstance().alarm1Day3 = savedAlarm1Day3;
                MyApplication.getInstance().alarm1Day4 = savedAlarm1Day4;
                MyApplication.getInstance().alarm1Day5 = savedAlarm1Day5;
                MyApplication.getInstance().alarm1Day6 = savedAlarm1Day6;

                MyApplication.getInstance().alarm2Hour = savedAlarm2Hour;
                MyApplication.getInstance().alarm2Minute = savedAlarm2Minute;
                MyApplication.getInstance().alarm2Snooze = savedAlarm2Snooze;
                MyApplication.getInstance().alarm2Day0 = savedAlarm2Day0;

                MyApplication.getInstance().alarm2Day1 = savedAlarm2Day1;
                MyApplication.getInstance().alarm2Day2 = savedAlarm2Day2;
                MyApplication.getInstance().alarm2Day3 = savedAlarm2Day3;
                MyApplication.getInstance().alarm2Day4 = savedAlarm2Day4;
                MyApplication.getInstance().alarm2Day5 = savedAlarm2Day5;
                MyApplication.getInstance().alarm2Day6 = savedAlarm2Day6;

                this.finish();
                ((Activity) activityContext).overridePendingTransition(
                        R.anim.slide_left_in, R.anim.slide_right_out);
            }
        }
    }

    /**
     * Static because it touches only the dialog; the screen and the edited values stay as they
     * are.
     */
    private static void onExitCancelled(AlertDialog dialog, View v) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Created without a Looper, so it uses the looper of the thread that builds the activity, and
     * its messages run there. Only message 1 is used: it is queued 57 s after onResume or after
     * onStop's hidden check, and 60 s after the latest user interaction, and it is removed in
     * onDestroy, onStop and before each re-queue.
     */
    private Handler idleHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                // While a device link is active, a sync is requested and the 6 s timer is started
                // before it. If the link is down, the screen goes straight to the main screen.
                if (BluetoothLeController.getInstance().connected) { // 如果当前已连接
                    // awaitingReply is set before the timer starts and before the sync is sent, so
                    // even a fast reply finds it true.
                    awaitingReply = true;
                    MyApplication.getInstance().autoConnect = false; // 正在与设备同步，设为非空闲状态

                    // 开启计时器，6s 后未收到回复则视为连接异常，返回主界面
                    startTimeoutTimer(); // 启动超时检测计时器
                    // A result of 0 clears awaitingReply before the timer fires, so the timer's
                    // check takes the "reply received" path; a reply after the timer fired is
                    // ignored.
                    BluetoothLeController.getInstance().syncSuccess(result -> {
                        // The 6 s timer checks and clears awaitingReply under the same lock, so only
                        // the first of the two navigates.
                        synchronized (AlarmSettingsActivity.this) {
                            if (result == 0 && awaitingReply) {
                                awaitingReply = false;
                                if (timeoutTimer != null) {
                                    timeoutTimer.cancel();
                                }

                                // This is the handler's own returnToMainScreen, which leaves the
                                // link up; the timeout task's version disconnects first.
                                runOnUiThread(() -> returnToMainScreen());
                            }
                        }
                    }, null);
                } else { // 如果当前未处于扫描中
                    ((Activity) activityContext).startActivity(
                            new Intent(activityContext, MainActivity.class));
                    AlarmSettingsActivity.this.finish();
                    ((Activity) activityContext).overridePendingTransition(
                            R.anim.slide_left_in, R.anim.slide_right_out);
                }
            }
            // Returning false lets the Handler's own handleMessage run as well; that method does
            // nothing here because this Handler is not subclassed.
            return false;
        }

        // Reached only after a reply of 0; unlike the timeout path, it leaves the connection open.
        private void returnToMainScreen() {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            ((Activity) activityContext).startActivity(
                    new Intent(activityContext, MainActivity.class));
            AlarmSettingsActivity.this.finish();
            ((Activity) activityContext).overridePendingTransition(
                    R.anim.slide_left_in, R.anim.slide_right_out);
        }
    });

    /**
     * Called from onResume and from scheduleIdleCheckIfHidden; onUserInteraction repeats the same
     * steps with 60 s instead of 57 s.
     */
    private void scheduleIdleCheck() {
        // A pending check is dropped first, so only one is ever queued.
        idleHandler.removeMessages(1);
        Message msg = idleHandler.obtainMessage(1);
        idleHandler.sendMessageDelayed(msg, 57000);
    }

    /**
     * Pads the hour and the minute to two digits each: hour 7 and minute 5 give "07:05", hour 12
     * and minute 30 give "12:30". It then compares the time with the snapshot to set the time
     * flag, and any alarmNum other than 1 updates alarm 2's flag.
     */
    private void setTimeText(TextView tv, int hour, int minute, int alarmNum) {
        StringBuilder str = new StringBuilder();

        if (hour < 10) {
            if (minute < 10) {
                str.append("0");
                str.append(hour);
                str.append(":0");
                str.append(minute);
            } else { // minute >= 10
                str.append("0");
                str.append(hour);
                str.append(":");
                str.append(minute);
            }
        } else { // hour >= 10
            if (minute < 10) {
                str.append(hour);
                str.append(":0");
                str.append(minute);
            } else {
                str.append(hour);
                str.append(":");
                str.append(minute);
            }
        }
        tv.setText(str.toString());
        // Because this runs again in onResume after editing, it keeps the time flags current for
        // hasUnsavedChanges; setting the time back to the saved value clears the flag.
        if (alarmNum == 1) {
            if ((hour != savedAlarm1Hour) || (minute != savedAlarm1Minute)) {
                alarm1TimeChanged = true;
            } else {
                alarm1TimeChanged = false;
            }
        } else {
            if ((hour != savedAlarm2Hour) || (minute != savedAlarm2Minute)) {
                alarm2TimeChanged = true;
            } else {
                alarm2TimeChanged = false;
            }
        }
    }

    /**
     * 启动一个超时计时器：6s 后若未收到回复（即 awaitingReply 仍为 true），视为连接异常
     */
    protected void startTimeoutTimer() {
        // Each call replaces timeoutTimer with a new Timer whose single task runs 6000 ms later on
        // the Timer's own thread, which is why the UI work below is posted with runOnUiThread.
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                synchronized (AlarmSettingsActivity.this) {
                    if (awaitingReply) { // 6s后仍未收到回复，视为连接异常
                        awaitingReply = false;

                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                        }

                        runOnUiThread(() -> returnToMainScreen());
                    } else { // 若收到了回复
                        // Cancelling on the reply path too ends the Timer's thread once its one
                        // task has run.
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                        }
                    }
                }
            }

            // Runs on the UI thread after a timeout and treats the missing reply as a broken link.
            private void returnToMainScreen() {
                // The link is only dropped when a gatt object exists. Clearing connected alongside
                // it keeps later save or idle checks from treating the device as connected.
                if (BluetoothLeController.getInstance().gatt != null) {
                    BluetoothLeController.getInstance().gatt.disconnect();
                    BluetoothLeController.getInstance().connected = false; // 取消后台连接
                }

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                ((Activity) activityContext).startActivity(
                        new Intent(activityContext, MainActivity.class));
                AlarmSettingsActivity.this.finish();
                ((Activity) activityContext).overridePendingTransition(
                        R.anim.slide_left_in, R.anim.slide_right_out);
            }
        }, 6000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save_alarm:
                loadingDialog = WeatherTool.createLoadingDialog(activityContext);
                loadingDialog.show();
                // The packet is only sent while the controller reports a link. The loading
                // dialog is closed later by onSaveResult, which runs when the send callback
                // returns.
                if (BluetoothLeController.getInstance().connected) { // 如果当前已连接
                    // For each alarm, alarm 1 first, encodeClockPacket receives the switch as 0 or
                    // 1, the weekdays Day1 to Day6 then Day0, a snooze flag that is 1 whenever
                    // snooze is not 0, the snooze value, then the minute and the hour. For
                    // example, an alarm1State of 2 is still sent as 1.
                    BluetoothLeController.getInstance().syncAlarm(status -> {
                        runSaveResult(status);
                    }, WeatherTool.encodeClockPacket(MyApplication.getInstance().alarm1State == 0 ? 0 : 1,
                            MyApplication.getInstance().alarm1Day1, MyApplication.getInstance().alarm1Day2,
                            MyApplication.getInstance().alarm1Day3, MyApplication.getInstance().alarm1Day4, MyApplication.getInstance().alarm1Day5,
                            MyApplication.getInstance().alarm1Day6, MyApplication.getInstance().alarm1Day0, MyApplication.getInstance().alarm1Snooze == 0 ? 0 : 1,
                            MyApplication.getInstance().alarm1Snooze, MyApplication.getInstance().alarm1Minute,
                            MyApplication.getInstance().alarm1Hour, MyApplication.getInstance().alarm2State == 0 ? 0 : 1,
                            MyApplication.getInstance().alarm2Day1, MyApplication.getInstance().alarm2Day2,
                            MyApplication.getInstance().alarm2Day3, MyApplication.getInstance().alarm2Day4, MyApplication.getInstance().alarm2Day5,
                            MyApplication.getInstance().alarm2Day6, MyApplication.getInstance().alarm2Day0, MyApplication.getInstance().alarm2Snooze == 0 ? 0 : 1,
                            MyApplication.getInstance().alarm2Snooze, MyApplication.getInstance().alarm2Minute, MyApplication.getInstance().alarm2Hour),
                            null);
                } else {
                    // Without a link, status 1 leads to the error dialog through the same path as
                    // a failed send.
                    runSaveResult((byte) 1);
                }
                break;
            case R.id.ibtn_back_alarm:
                // Same check and outcome as the back key in onKeyDown.
                if (hasUnsavedChanges()) {
                    showExitDialog();
                } else {
                    this.finish();
                    ((Activity) activityContext).overridePendingTransition(
                            R.anim.slide_left_in, R.anim.slide_right_out);
                }
                break;
            case R.id.ll_alrm1_alarm:
                // The list must be built before EditAlarmActivity starts, because it is passed
                // through the shared alarmDays field rather than the Intent.
                MyApplication.getInstance().alarmDays = buildDayList(MyApplication.getInstance().alarm1Day0, MyApplication.getInstance().alarm1Day1,
                        MyApplication.getInstance().alarm1Day2, MyApplication.getInstance().alarm1Day3, MyApplication.getInstance().alarm1Day4,
                        MyApplication.getInstance().alarm1Day5, MyApplication.getInstance().alarm1Day6);
                // editingAlarm1 tells onResume which row to redraw when EditAlarmActivity closes.
                MyApplication.getInstance().editingAlarm1 = true;
                Intent intent_edit1 = new Intent(activityContext, EditAlarmActivity.class);
                // 启动editalarm界面
                ((Activity) activityContext).startActivity(intent_edit1);
                ((Activity) activityContext).overridePendingTransition(
                        R.anim.slide_right_in, R.anim.slide_left_out);
                break;
            case R.id.ll_alarm2_alarm:
                // Same steps as the alarm 1 row but with alarm 2's days; editingAlarm1 false makes
                // onResume redraw the alarm 2 row.
                MyApplication.getInstance().alarmDays = buildDayList(MyApplication.getInstance().alarm2Day0, MyApplication.getInstance().alarm2Day1,
                        MyApplication.getInstance().alarm2Day2, MyApplication.getInstance().alarm2Day3, MyApplication.getInstance().alarm2Day4,
                        MyApplication.getInstance().alarm2Day5, MyApplication.getInstance().alarm2Day6);
                MyApplication.getInstance().editingAlarm1 = false;
                Intent intent_edit2 = new Intent(activityContext, EditAlarmActivity.class);
                // 启动editalarm界面
                ((Activity) activityContext).startActivity(intent_edit2);
                ((Activity) activityContext).overridePendingTransition(
                        R.anim.slide_right_in, R.anim.slide_left_out);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_settings);

        // activityContext must be set before initViews, which uses it for resources and the dp
        // conversion; the activity is also added to the shared activity list.
        activityContext = this;
        MyApplication.getInstance().getActivities().add(this);

        // Taking the snapshot first gives initViews' setTimeText calls a baseline, so the time
        // flags start false.
        loadSavedSettings(); // 加载原始闹钟设置（用于退出恢复）
        initViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // Removes a queued idle check so it cannot fire after destruction, and releases the wake
        // lock taken in onResume.
        idleHandler.removeMessages(1);
        MyApplication.getInstance().setWakeLock(activityContext, false);
        super.onDestroy();
    }

    /**
     * 返回键：有未保存的修改时弹出确认框，否则返回客厅界面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // An exception from the check or the dialog is printed and ignored, and Back is still
        // reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (hasUnsavedChanges()) {
                    showExitDialog();
                } else {
                    this.finish();
                    ((Activity) activityContext).overridePendingTransition(
                            R.anim.slide_left_in, R.anim.slide_right_out);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Back is consumed here; other keys get the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // Records this screen as the current context in the shared object on every resume.
        MyApplication.getInstance().currentContext = activityContext; // 更新当前Activity
        // The wake lock is taken on each resume and released only in onDestroy, not on stop.
        MyApplication.getInstance().setWakeLock(activityContext, true);
        scheduleIdleCheck(); // 开始空闲计时

        // Only the row chosen by editingAlarm1 is redrawn and the other keeps its text; on the
        // first resume after onCreate the flag holds whatever value it already had in the shared
        // object.
        if (MyApplication.getInstance().editingAlarm1) { // 若保存状态为返回 Alarm1 界面
            alarm1Switch.setSwitchState(MyApplication.getInstance().alarm1State == 1);
            setTimeText(alarm1TimeText, MyApplication.getInstance().alarm1Hour, MyApplication.getInstance().alarm1Minute, 1);
            WeatherTool.setAlarmDaysText(activityContext, alarm1WeeksText,
                    MyApplication.getInstance().alarm1Day0, MyApplication.getInstance().alarm1Day1, MyApplication.getInstance().alarm1Day2,
                    MyApplication.getInstance().alarm1Day3, MyApplication.getInstance().alarm1Day4, MyApplication.getInstance().alarm1Day5,
                    MyApplication.getInstance().alarm1Day6);
        } else { // 若保存状态为返回 Alarm2 界面
            alarm2Switch.setSwitchState(MyApplication.getInstance().alarm2State == 1);
            setTimeText(alarm2TimeText, MyApplication.getInstance().alarm2Hour, MyApplication.getInstance().alarm2Minute, 2);
            WeatherTool.setAlarmDaysText(activityContext, alarm2WeeksText,
                    MyApplication.getInstance().alarm2Day0, MyApplication.getInstance().alarm2Day1, MyApplication.getInstance().alarm2Day2,
                    MyApplication.getInstance().alarm2Day3, MyApplication.getInstance().alarm2Day4, MyApplication.getInstance().alarm2Day5,
                    MyApplication.getInstance().alarm2Day6);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // The pending idle message is dropped while the activity is stopped. After 3 s it is
        // scheduled again only if the screen is off or the app is in the background, and the
        // activity is not finishing.
        idleHandler.removeMessages(1);
        // This Handler is created on the thread running onStop, so the check runs there 3000 ms
        // later.
        new Handler().postDelayed(() -> {
            scheduleIdleCheckIfHidden();
        }, 3000); // 延时 3s 后检查是否需要重新开始空闲计时

        super.onStop();
    }

    /**
     * 检测到用户操作时，重新开始 60s 倒计时
     */
    @Override
    public void onUserInteraction() {
        idleHandler.removeMessages(1); // 移除尚未执行的 Runnable 或信息
        Message msg = idleHandler.obtainMessage(1);
        // After any touch the next idle check comes at 60 s, while the first one after onResume
        // comes at 57 s.
        idleHandler.sendMessageDelayed(msg, 60000);

        super.onUserInteraction();
    }

}
