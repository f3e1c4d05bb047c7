/*
 * Lets the user edit the hour, minute, snooze and repeat days of one alarm, all held in the
 * MyApplication singleton, while AlarmRepeatActivity and SnoozeActivity change repeat and snooze
 * in that shared state. onCreate takes an entry snapshot through getData before init positions the
 * wheels. Each onResume reads the repeat days again on a worker thread, reads the snooze again and
 * resets the wheels, and every difference from the snapshot raises a changed flag. OK writes the
 * wheel positions and repeat days back and leaves. Back asks through a dialog first when a flag is
 * set, and discarding writes the snapshot back. Handler message 1 acts as an inactivity timeout
 * that returns to MainActivity; when a device is connected, it first asks the device through
 * syncSuccess and drops the link if no zero reply comes within five seconds.
 */
package com.syveria.bluclock.view;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;
import com.syveria.bluclock.customView.wheelview.WheelView;

import wheel.ArrayWheelAdapter;
import wheel.WheelScrollListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import util.WeatherTool;

/**
 * 编辑闹钟界面
 */
public class EditAlarmActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Screen for editing one of two alarms; MyApplication.editingAlarm1 picks which alarm's hour,
     * minute, snooze and repeat days are read and written.
     */
    private ImageButton backBTN;
    private Button btnOk;
    private TextView tvRepeat,tvDuration;
    private WheelView wheelHour,wheelMin;//小时、分钟轮
    private RelativeLayout rlRepeat,rlSnooze;
    /**
     * Both arrays are string-array resources loaded in getData. days_repeat is indexed in step
     * with alarmDays, and duration_snooze is indexed by the five-minute snooze steps that
     * getSnooze chooses.
     */
    private String [] days_repeat,duration_snooze;
    /**
     * Filled from alarmDays on the showRepeatDays worker thread; this is the list that OK writes
     * back.
     */
    private List<String> days;

    /**
     * Static so that the handler, timer and dialog code can reach the activity. Each onCreate sets
     * it again, so it points at the most recently created instance.
     */
    private static Context activityContext;

    /**
     * Wheel item indexes, which are also the stored hour and minute values. init seeds them from
     * the alarm, the scroll-finished listeners update them, and refreshWheels moves the wheels
     * back to them.
     */
    protected int minIndex,hourIndex;
    /**
     * Created by scheduleDisconnect for each timeout. Whichever of the timer and the device reply
     * claims awaitingReply cancels it.
     */
    private Timer disconnectTimer;
    /**
     * Set when the snooze value differs from the one captured on entry; with repeatChanged and
     * timeChanged it decides whether leaving asks for confirmation.
     */
    private boolean snoozeChanged = false;
    /**
     * True from the timeout until either the device reply or the disconnect timer claims it. Both
     * check and clear it under the activity's lock, so only one of them navigates.
     */
    private boolean awaitingReply = false;
    /**
     * repeatChanged is set by handler message 0, and timeChanged is set when either wheel stops
     * scrolling.
     */
    private boolean repeatChanged = false;
    private boolean timeChanged = false;

    /**
     * Snooze, hour, minute and repeat days captured in getData on entry, so onDiscardConfirmed can
     * restore them when the user discards changes.
     */
    private int originalSnooze;
    private String originalRepeat;
    /**
     * Used by showRepeatDays on its worker thread to join day labels; getData uses a local builder
     * instead.
     */
    protected StringBuilder builder;

    private int originalHour,originalMin;
    /**
     * Holds the same list object that alarmDays referred to at entry, so any in-place change to
     * that list shows here as well.
     */
    private List<String> originalDays;

    /**
     * 处理重复天数显示与无操作超时
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 0 comes from showRepeatDays and carries the label text in obj. Message 1 is
            // the inactivity timeout queued by setInactiveTimer or onUserInteraction.
            switch (msg.what) {
                case 0:
                    //判断是否修改
                    repeatChanged = !originalRepeat.equals((String) msg.obj);
                    tvRepeat.setText((String) msg.obj);
                    break;
                case 1:
                    // The flag is raised and the five-second disconnect is armed before the device
                    // is asked, so a device that never answers is dropped instead of waited on
                    // forever.
                    awaitingReply = true;
                    MyApplication.getInstance().autoConnect = false;
                    scheduleDisconnect();
                    if (BluetoothLeController.getInstance().connected) {//判断是否与硬件是否成功连上
                        BluetoothLeController.getInstance().syncSuccess(new BluetoothLeController.AbstractSuccessCallback() {
                            @Override
                            public void onReturnResult(byte result) {
                                // Zero is the only result handled, and only while the disconnect
                                // timer, which checks and clears awaitingReply under the same lock,
                                // has not fired; the reply may come off the main thread, so
                                // navigation is posted with runOnUiThread.
                                synchronized (EditAlarmActivity.this) {
                                    if (result == 0 && awaitingReply) {
                                        awaitingReply = false;
                                        if (disconnectTimer != null) {
                                            disconnectTimer.cancel();
                                        }
                                        MyApplication.getInstance().deviceType = 0;
                                        MyApplication.getInstance().alarmDays = new ArrayList<>();
                                        runOnUiThread(() -> {
                                            ((Activity) activityContext).startActivity(new Intent(activityContext, MainActivity.class));
                                            finish();
                                            ((Activity) activityContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                                        });
                                    }
                                }
                            }
                        },null);
                    } else {
                        ((Activity) activityContext).startActivity(new Intent(activityContext, MainActivity.class));
                        finish();
                        ((Activity) activityContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                    }
                    break;
            }
            // Returning false also lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    // 从其他设置页面返回时刷新轮的位置
    private void refreshWheels(){
        // Puts the wheels back at the saved indexes, for example after returning from the repeat
        // or snooze screen.
        wheelHour.setCurrentItem(hourIndex);
        wheelMin.setCurrentItem(minIndex);
    }

    /**
     * Builds the entry snapshot. Entry i in alarmDays lines up with days_repeat[i]; index 0 is
     * the "every day" label and 1 to 7 are single days.
     */
    private void getData(){
        try {
            days_repeat=getResources().getStringArray(R.array.days_alarmsettings);
            duration_snooze=getResources().getStringArray(R.array.duration_snooze);
            StringBuilder builder = new StringBuilder();
            // j counts the non-null slots. For example, slots 1 and 3 non-null give j of 2 and
            // originalRepeat of days_repeat[1] + " " + days_repeat[3] + " ", with a trailing
            // space. All eight non-null give days_repeat[0] alone.
            int j = 0;
            for (int i = 0; i < MyApplication.getInstance().alarmDays.size(); i++) {
                if (MyApplication.getInstance().alarmDays.get(i) != null) {
                    builder.append(days_repeat[i]).append(" ");
                    j++;
                }
            }
            if (j == 0) {
                //0表示一次都没有
                originalRepeat = getResources().getString(R.string.only_alarmsettings);
            } else if (j == 8) {
                //8表示一周全选表示每天
                originalRepeat = days_repeat[0];
            } else {
                originalRepeat = builder.toString();
            }
            originalDays = MyApplication.getInstance().alarmDays;
            // Snooze, hour and minute come from the alarm1 fields or the alarm2 fields, depending
            // on editingAlarm1.
            originalSnooze =MyApplication.getInstance().editingAlarm1?MyApplication.getInstance().alarm1Snooze:MyApplication.getInstance().alarm2Snooze;
            originalHour = MyApplication.getInstance().editingAlarm1?MyApplication.getInstance().alarm1Hour:MyApplication.getInstance().alarm2Hour;
            originalMin =MyApplication.getInstance().editingAlarm1?MyApplication.getInstance().alarm1Minute:MyApplication.getInstance().alarm2Minute;
        } catch (Exception e) {
            // A failure, such as a null alarmDays or one longer than days_repeat, is printed and
            // leaves the later snapshot fields at their defaults.
            e.printStackTrace();
        }
    }

    // 获取选择的天数值
    private void showRepeatDays() {
        // Starts a new thread on each call and reports back through handler message 0, so tvRepeat
        // and repeatChanged are only touched on the main thread.
        new Thread() {
            @Override
            public void run() {
                days = MyApplication.getInstance().alarmDays;
                // A null alarmDays sends no message, so the label and repeatChanged keep their
                // previous values.
                if (days != null) {
                    String content;
                    // The list holding the every-day label string itself means every day.
                    // Otherwise the non-null slots are joined with the same rule that getData
                    // uses.
                    if (days.contains(EditAlarmActivity.this.days_repeat[0])) {
                        content = EditAlarmActivity.this.days_repeat[0];
                    } else {
                        EditAlarmActivity.this.builder = null;
                        EditAlarmActivity.this.builder = new StringBuilder();
                        int j = 0;
                        for (int i = 0; i < EditAlarmActivity.this.days.size(); i++) {
                            if (EditAlarmActivity.this.days.get(i) != null) {
                                EditAlarmActivity.this.builder.append(EditAlarmActivity.this.days_repeat[i]).append(" ");
                                j++;
                            }
                        }
                        if (j == 0) {
                            //0表示一次都没有
                            content = EditAlarmActivity.this.getResources().getString(R.string.only_alarmsettings);
                        } else {
                            content = EditAlarmActivity.this.builder.toString();
                        }
                    }
                    // handler was built on the main thread, so this message is handled there even
                    // though it is sent from the worker.
                    Message msg = handler.obtainMessage();
                    msg.obj = content;
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    //获取稍后唤醒值
    private void getSnooze(){
        // snoozeChanged records a change in snooze, compared with originalSnooze from entry.
        if (MyApplication.getInstance().editingAlarm1){
            // 显示时间
            snoozeChanged =MyApplication.getInstance().alarm1Snooze!=originalSnooze;
            // Snooze minutes map onto duration_snooze in steps of five: 0 goes to index 0, 5 to 1,
            // and so on up to 25 to 5. Any other value, for example 30, falls to index 6.
            if(MyApplication.getInstance().alarm1Snooze==0){
                tvDuration.setText(duration_snooze[0]);
            }else if(MyApplication.getInstance().alarm1Snooze==5){
                tvDuration.setText(duration_snooze[1]);
            }else if(MyApplication.getInstance().alarm1Snooze==10){
                tvDuration.setText(duration_snooze[2]);
            }else if(MyApplication.getInstance().alarm1Snooze==15){
                tvDuration.setText(duration_snooze[3]);
            }else if(MyApplication.getInstance().alarm1Snooze==20){
                tvDuration.setText(duration_snooze[4]);
            }else if(MyApplication.getInstance().alarm1Snooze==25){
                tvDuration.setText(duration_snooze[5]);
            }else{
                tvDuration.setText(duration_snooze[6]);
            }
        }else{
            // 显示时间
            snoozeChanged =MyApplication.getInstance().alarm2Snooze!=originalSnooze;
            // The same mapping, applied to the second alarm's snooze.
            if(MyApplication.getInstance().alarm2Snooze==0){
                tvDuration.setText(duration_snooze[0]);
            }else if(MyApplication.getInstance().alarm2Snooze==5){
                tvDuration.setText(duration_snooze[1]);
            }else if(MyApplication.getInstance().alarm2Snooze==10){
                tvDuration.setText(duration_snooze[2]);
            }else if(MyApplication.getInstance().alarm2Snooze==15){
                tvDuration.setText(duration_snooze[3]);
            }else if(MyApplication.getInstance().alarm2Snooze==20){
                tvDuration.setText(duration_snooze[4]);
            }else if(MyApplication.getInstance().alarm2Snooze==25){
                tvDuration.setText(duration_snooze[5]);
            }else{
                tvDuration.setText(duration_snooze[6]);
            }
        }
    }

    /**
     * Posted from onStop with a three-second delay. When another screen of this app covers this
     * one in the foreground, nothing is armed here, and onResume arms the timeout on return.
     */
    private void setTimer(){
        // Restart the inactivity countdown after leaving only when the screen is off or the app
        // sits in the background, and never once this screen is finishing.
        if(!isFinishing() && (MyApplication.getInstance().screenOff|| WeatherTool.isAppInBackground(activityContext))){
            setInactiveTimer();
        }
    }

    /**
     * Writes the entry snapshot back into the shared alarm fields, deriving the seven day flags
     * from originalDays. For example, slots 2 and 5 non-null with slot 0 null give Day1 and Day4
     * set to 1 and the other five flags set to 0. The body reads indexes 0 to 7, so a non-empty
     * originalDays needs eight entries; an empty one leaves the flags untouched.
     */
    private void onDiscardConfirmed(AlertDialog dialog,View v){
        MyApplication.getInstance().alarmDays =originalDays;
        if (MyApplication.getInstance().editingAlarm1){
            MyApplication.getInstance().alarm1Snooze=originalSnooze;
            MyApplication.getInstance().alarm1Hour = originalHour;
            MyApplication.getInstance().alarm1Minute = originalMin;
            for (int i = 0; i < originalDays.size(); i++) {
                // Slot 0 set means every day, so all seven day flags become 1; otherwise slots 1
                // to 7 map one to one onto day flags 0 to 6.
                if(originalDays.get(0)!=null){
                    MyApplication.getInstance().alarm1Day0 = 1;
                    MyApplication.getInstance().alarm1Day1 = 1;
                    MyApplication.getInstance().alarm1Day2 = 1;
                    MyApplication.getInstance().alarm1Day3 = 1;
                    MyApplication.getInstance().alarm1Day4 = 1;
                    MyApplication.getInstance().alarm1Day5 = 1;
                    MyApplication.getInstance().alarm1Day6 = 1;
                }else{
                    if(originalDays.get(1)!=null){
                        MyApplication.getInstance().alarm1Day0 = 1;
                    }else{
                        MyApplication.getInstance().alarm1Day0 = 0;
                    }
                    if(originalDays.get(2)!=null){
                        MyApplication.getInstance().alarm1Day1 = 1;
                    }else{
                        MyApplication.getInstance().alarm1Day1 = 0;
                    }
                    if(originalDays.get(3)!=null){
                        MyApplication.getInstance().alarm1Day2 = 1;
                    }else{
                        MyApplication.getInstance().alarm1Day2 = 0;
                    }
                    if(originalDays.get(4)!=null){
                        MyApplication.getInstance().alarm1Day3 = 1;
                    }else{
                        MyApplication.getInstance().alarm1Day3 = 0;
                    }
                    if(originalDays.get(5)!=null){
                        MyApplication.getInstance().alarm1Day4 = 1;
                    }else{
                        MyApplication.getInstance().alarm1Day4 = 0;
                    }
                    if(originalDays.get(6)!=null){
                        MyApplication.getInstance().alarm1Day5 = 1;
                    }else{
                        MyApplication.getInstance().alarm1Day5 = 0;
                    }
                    if(originalDays.get(7)!=null){
                        MyApplication.getInstance().alarm1Day6 = 1;
                    }else{
                        MyApplication.getInstance().alarm1Day6 = 0;
                    }
                }
            }
        }else{
            // The second alarm gets the same restore, using its own fields.
            MyApplication.getInstance().alarm2Snooze=originalSnooze;
            MyApplication.getInstance().alarm2Hour = originalHour;
            MyApplication.getInstance().alarm2Minute = originalMin;
            for (int i = 0; i < originalDays.size(); i++) {
                if(originalDays.get(0)!=null){
                    MyApplication.getInstance().alarm2Day0 = 1;
                    MyApplication.getInstance().alarm2Day1 = 1;
                    MyApplication.getInstance().alarm2Day2 = 1;
                    MyApplication.getInstance().alarm2Day3 = 1;
                    MyApplication.getInstance().alarm2Day4 = 1;
                    MyApplication.getInstance().alarm2Day5 = 1;
                    MyApplication.getInstance().alarm2Day6 = 1;
                }else{
                    if(originalDays.get(1)!=null){
                        MyApplication.getInstance().alarm2Day0 = 1;
                    }else{
                        MyApplication.getInstance().alarm2Day0 = 0;
                    }
                    if(originalDays.get(2)!=null){
                        MyApplication.getInstance().alarm2Day1 = 1;
                    }else{
                        MyApplication.getInstance().alarm2Day1 = 0;
                    }
                    if(originalDays.get(3)!=null){
                        MyApplication.getInstance().alarm2Day2 = 1;
                    }else{
                        MyApplication.getInstance().alarm2Day2 = 0;
                    }
                    if(originalDays.get(4)!=null){
                        MyApplication.getInstance().alarm2Day3 = 1;
                    }else{
                        MyApplication.getInstance().alarm2Day3 = 0;
                    }
                    if(originalDays.get(5)!=null){
                        MyApplication.getInstance().alarm2Day4 = 1;
                    }else{
                        MyApplication.getInstance().alarm2Day4 = 0;
                    }
                    if(originalDays.get(6)!=null){
                        MyApplication.getInstance().alarm2Day5 = 1;
                    }else{
                        MyApplication.getInstance().alarm2Day5 = 0;
                    }
                    if(originalDays.get(7)!=null){
                        MyApplication.getInstance().alarm2Day6 = 1;
                    }else{
                        MyApplication.getInstance().alarm2Day6 = 0;
                    }
                }
            }
        }
        // The screen only closes while the dialog is still showing; the values are restored either
        // way.
        if (dialog!=null&&dialog.isShowing()) {
            dialog.dismiss();
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
    }

    /**
     * Only closes the dialog; every edit stays in place and the screen stays open.
     */
    private static void onDiscardCancelled(AlertDialog dialog,View v1){
        if (dialog!=null&&dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void setInactiveTimer() {
        // A pending timeout is dropped first, so only one is ever queued.
        handler.removeMessages(1);
        Message message=handler.obtainMessage(1);
        // The timeout fires 57 s after onResume arms it, or 60 s after the last touch or key
        // through onUserInteraction.
        handler.sendMessageDelayed(message, 57000);
    }

    private void initListener() {
        backBTN.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        rlRepeat.setOnClickListener(this);
        rlSnooze.setOnClickListener(this);
        // 小时轮数据改变监听器
        wheelHour.addChangingListener((wheel, oldValue, newValue) -> {
            // The per-step change callbacks do nothing; only scroll-finished updates the indexes
            // and timeChanged.
            onWheelChangedHour(wheel, oldValue, newValue);
        });
        wheelHour.addScrollingListener(new WheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                //小时轮开始滚动时执行的事件
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                //小时轮结束滚动时执行的事件
                hourIndex=wheelHour.getCurrentItem();
                // For example, entering at 7:30 and scrolling the hour to 8 sets timeChanged true,
                // and scrolling back to 7 clears it again.
                timeChanged=originalHour!=hourIndex||originalMin!=minIndex;
            }
        });
        // 分钟轮数据改变监听器
        wheelMin.addChangingListener((wheel, oldValue, newValue) -> {
            onWheelChangedMin(wheel, oldValue, newValue);
        });
        wheelMin.addScrollingListener(new WheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                //分钟轮开始滚动时执行的事件
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                //分钟轮结束滚动时执行的事件
                minIndex=wheelMin.getCurrentItem();
                timeChanged=originalHour!=hourIndex||originalMin!=minIndex;
            }
        });
    }

    /**
     * 滚动监听事件
     * @param wheel 轮
     * @param oldValue 之前的值
     * @param newValue 更新值
     */
    private static void onWheelChangedHour(WheelView wheel,int oldValue,int newValue){
    }

    /**
     * 滚动监听事件
     * @param wheel 轮
     * @param oldValue 之前的值
     * @param newValue 更新值
     */
    private static void onWheelChangedMin(WheelView wheel,int oldValue,int newValue){
    }

    /**
     * 初始化布局
     */
    private void init() {
        // The title bar is pushed down 30 dp by replacing its layout params.
        LinearLayout rl_title=(LinearLayout)findViewById(R.id.bar_editAlarm);
        TextView tvTitle=(TextView)findViewById(R.id.tv_title_edit);
        tvTitle.getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin= WeatherTool.dpToPx(activityContext,30.0F);
        rl_title.setLayoutParams(lp);
        String[] hour=getResources().getStringArray(R.array.hours_editAlarm);
        String[] min=getResources().getStringArray(R.array.minutes_editAlarm);
        backBTN = (ImageButton)findViewById(R.id.ibtn_back_editAlarm);
        btnOk=(Button)findViewById(R.id.btn_ok_editAlarm);
        tvRepeat=(TextView)findViewById(R.id.tv_Repest_editAlarm);
        tvDuration=(TextView)findViewById(R.id.tv_duration_editAlarm);
        rlRepeat=(RelativeLayout)findViewById(R.id.rl_repeat_editAlarm);
        rlSnooze=(RelativeLayout)findViewById(R.id.rl_snooze_editAlarm);
        wheelHour=(WheelView)findViewById(R.id.wheelview_hour_editAlarm);
        // Both wheels are cyclic with seven visible rows; the item index itself is the hour or
        // minute value saved on OK.
        wheelHour.setAdapter(new ArrayWheelAdapter<>(hour));
        wheelHour.setCyclic(true);
        wheelHour.setVisibleItems(7);
        wheelMin=(WheelView)findViewById(R.id.wheelview_min_editAlarm);
        wheelMin.setAdapter(new ArrayWheelAdapter<>(min));
        wheelMin.setCyclic(true);
        wheelMin.setVisibleItems(7);
        // Seeded from the alarm being edited, so the wheels open at its stored time.
        hourIndex=MyApplication.getInstance().editingAlarm1?MyApplication.getInstance().alarm1Hour:MyApplication.getInstance().alarm2Hour;
        minIndex=MyApplication.getInstance().editingAlarm1?MyApplication.getInstance().alarm1Minute:MyApplication.getInstance().alarm2Minute;
        wheelHour.setCurrentItem(hourIndex);
        wheelMin.setCurrentItem(minIndex);
    }

    //显示放弃修改确认对话框
    private void showDiscardDialog(){
        View view= View.inflate(activityContext,R.layout.toast1,null);
        AlertDialog dialog = new AlertDialog.Builder(activityContext).create();
        // No dialog is shown while the activity is finishing.
        if(!isFinishing()){
            dialog.show();
            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER);// 设置显示方式
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setContentView(view);//注意要在dialog.show()的后面
            Button yes=(Button)window.findViewById(R.id.bt_yes_toast1);
            Button no=(Button)window.findViewById(R.id.bt_no_toast1);
            TextView tips=(TextView)window.findViewById(R.id.tv_toast1);
            tips.setText(getResources().getString(R.string.tip_edit_alarm));
            yes.setText(getResources().getString(R.string.yes_edit_alarm));
            no.setText(getResources().getString(R.string.no_edit_alarm));

            // Yes restores the snapshot and leaves; No keeps the edits and stays.
            yes.setOnClickListener(v1 -> {
                //是
                onDiscardConfirmed(dialog,v1);
            });
            no.setOnClickListener(v1 -> onDiscardCancelled(dialog,v1));
        }
    }

    /**
     * Five seconds after the timeout, the timer thread checks awaitingReply under the activity
     * lock. If no zero reply has claimed it, alarmDays is emptied and the UI thread drops the GATT
     * link, clears connected, resets deviceType and returns to MainActivity. If the reply already
     * won, the timer only cancels itself.
     */
    private void scheduleDisconnect() {
        disconnectTimer = new Timer();
        disconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (EditAlarmActivity.this) {
                    if (awaitingReply) {
                        awaitingReply = false;
                        if (disconnectTimer != null) {
                            disconnectTimer.cancel();
                        }
                        MyApplication.getInstance().alarmDays = new ArrayList<>();
                        runOnUiThread(() -> {
                            if (BluetoothLeController.getInstance().gatt!=null){
                                BluetoothLeController.getInstance().gatt.disconnect();
                                BluetoothLeController.getInstance().connected = false;
                            }
                            MyApplication.getInstance().deviceType =0;
                            startActivity(new Intent(activityContext, MainActivity.class));
                            finish();
                            overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
                        });
                    } else {
                        if (disconnectTimer!=null){
                            disconnectTimer.cancel();
                        }
                    }
                }
            }
        },5000);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ibtn_back_editAlarm:
                //返回
                if(repeatChanged||timeChanged||snoozeChanged){
                    showDiscardDialog();
                }else{
                    finish();
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);

                }
                break;
            // The wheel indexes are saved directly as the hour and minute. Snooze is not written
            // here, because getSnooze only reads it from the shared state.
            case R.id.btn_ok_editAlarm:
                //保存设置时间
                if (MyApplication.getInstance().editingAlarm1){
                    MyApplication.getInstance().alarm1Hour=wheelHour.getCurrentItem();
                    MyApplication.getInstance().alarm1Minute=wheelMin.getCurrentItem();
                }else{
                    MyApplication.getInstance().alarm2Hour=wheelHour.getCurrentItem();
                    MyApplication.getInstance().alarm2Minute=wheelMin.getCurrentItem();
                }
                // days is filled by showRepeatDays on its worker thread; if that thread has not
                // finished, this may still be null.
                MyApplication.getInstance().alarmDays =days;
                finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                break;
            // Repeat and snooze are edited on their own screens, and onResume picks up their
            // changes.
            case R.id.rl_repeat_editAlarm:
                startActivity(new Intent(activityContext, AlarmRepeatActivity.class));
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                break;
            case R.id.rl_snooze_editAlarm:
                startActivity(new Intent(activityContext, SnoozeActivity.class));
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_alarm);
        // Set before getData and init, because init uses activityContext for the dp conversion.
        activityContext = this;
        MyApplication.getInstance().getActivities().add(this);
        // getData must run before init and onResume, so that the snapshot holds the entry values
        // and originalRepeat exists before message 0 compares against it.
        getData();
        init();
        initListener();
    }

    @Override
    protected void onDestroy() {
        // Releases the wake lock that each onResume takes.
        MyApplication.getInstance().setWakeLock(activityContext,false);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // Both alarms follow the same confirm-or-leave rule as the on-screen back button.
                if (MyApplication.getInstance().editingAlarm1){
                    if(repeatChanged||timeChanged||snoozeChanged){
                        showDiscardDialog();
                    }else{
                        finish();
                        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                    }
                }else{
                    if(repeatChanged||timeChanged||snoozeChanged){
                        showDiscardDialog();
                    }else{
                        finish();
                        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Back is always consumed, so default finish never runs; leaving only happens through the
        // paths above. Other keys get the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // Each return to this screen re-arms the timeout and reads again the repeat days and
        // snooze that the other screens may have changed.
        MyApplication.getInstance().currentContext = activityContext;
        MyApplication.getInstance().setWakeLock(activityContext,true);
        setInactiveTimer();
        showRepeatDays();
        getSnooze();
        refreshWheels();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // The pending timeout is dropped while the screen is stopped, and setTimer decides three
        // seconds later whether to arm it again.
        handler.removeMessages(1);
        // This Handler is bound to the main looper, because onStop runs on the main thread.
        new Handler().postDelayed(this::setTimer,3000);
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        // Every touch or key pushes the timeout back to a full 60 s.
        handler.removeMessages(1);
        Message msg = handler.obtainMessage(1);
        handler.sendMessageDelayed(msg, 60000);
        super.onUserInteraction();
    }
}
