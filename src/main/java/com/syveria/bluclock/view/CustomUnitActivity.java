/*
 * Lets the user pick between two unit options and writes the choice straight into
 * MyApplication.unit as 0 or 1, with no save step of its own. While the screen is up it runs an
 * idle countdown: onResume and each user interaction post message 1 to timeoutHandler. When the
 * message fires with the device connected, it marks a save in progress, starts a 6 second Timer
 * and asks BluetoothLeController for a sync reply; without a connection it goes to MainActivity at
 * once. The saving flag, checked and cleared under the activity's lock, lets only one of the reply
 * and the timer move on to MainActivity.
 */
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

import java.util.Timer;
import java.util.TimerTask;

import util.Logger;
import util.WeatherTool;

public class CustomUnitActivity extends BaseActivity
{
    // initialize views
    private ImageButton backButton;
    private RadioGroup unitGroup;
    private RadioButton meUnitButton;
    /**
     * Static, and set in onCreate to the newest instance; used for starting activities and for
     * transitions.
     */
    private static Context context;
    /**
     * True from the idle exit's sync request until the reply or the timer claims it.
     */
    protected boolean saving;
    private Timer saveTimer;

    /**
     * Runs 3 seconds after onStop. The idle exit is scheduled again only when the screen is off or
     * the app is in the background, so moving to another screen of the app does not trigger it,
     * and never once this screen is finishing.
     */
    private void checkIdleTimeout() {
        if (isFinishing()) return;
        if (MyApplication.getInstance().screenOff || WeatherTool.isAppInBackground(context)) {
            scheduleTimeout();
        }
    }

    private Handler timeoutHandler = new Handler(new Handler.Callback() {

        private void goToMain() {
            MyApplication.getInstance().setState(0);
            ((Activity)context).startActivity(new Intent(context, MainActivity.class));
            finish();
            ((Activity)context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }

        // Only a device reply of 0 moves on to MainActivity, and only while the 6 second timer has
        // not. Other replies are left to the 6 second timer.
        private void handleSyncResponse(byte data) {
            if (data == 0)
            {
                Logger.info("CustomUnitActivity", "sendfinshreturn");
                synchronized (CustomUnitActivity.this) {
                    if (!saving) return;
                    saving = false;
                }
                // Cancelling stops the 6 second task from running later. If that task has already
                // started, it finds saving false and only cancels the timer.
                if (saveTimer != null)
                {
                    saveTimer.cancel();
                }

                runOnUiThread(() -> goToMain());
            }
        }

        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == 1) {///
                if (BluetoothLeController.getInstance().connected) {
                    // saving is set and the timer started before syncSuccess is called, so a reply
                    // that never arrives still ends in MainActivity through the timer.
                    saving = true;
                    MyApplication.getInstance().autoConnect = false;
                    startSaveTimeout();
                    BluetoothLeController.getInstance().syncSuccess
                            (data -> handleSyncResponse(data), null);
                }else {
                    ((Activity)context).startActivity(new Intent(context, MainActivity.class));
                    finish();
                    ((Activity)context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                }
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    // back button click
    private void onBackClick(View view) {
        finish();
        ((Activity)context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    // unit selection changed
    private void onUnitChecked(RadioGroup group, int checkedId) {
        // Any other id, including -1 when the group is cleared, is stored as 1.
        if (checkedId == meUnitButton.getId()) {
            MyApplication.getInstance().unit=0;
        } else {
            MyApplication.getInstance().unit=1;
        }
    }

    // idle timeout
    private void scheduleTimeout() {
        // Removing first keeps at most one pending exit message. 57 seconds is a little shorter
        // than the 60 seconds used in onUserInteraction.
        timeoutHandler.removeMessages(1);
        Message message = timeoutHandler.obtainMessage(1);
        timeoutHandler.sendMessageDelayed(message, 57000);// Send Message to Handler
    }

    private void bindListeners()
    {
        // set back button
        backButton.setOnClickListener(view -> onBackClick(view));

        // set unit listener
        unitGroup.setOnCheckedChangeListener((group, checkedId) -> onUnitChecked(group, checkedId));
    }

    // init views
    private void initViews()
    {
        LinearLayout bar = (LinearLayout) findViewById(R.id.bar_customunit);
        TextView tv = (TextView) findViewById(R.id.tv_title_customUnit);
        tv.getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = WeatherTool.dpToPx(context, 30);
        bar.setLayoutParams(lp);


        backButton = (ImageButton) findViewById(R.id.ibtn_back_customunit);
        unitGroup = (RadioGroup) findViewById(R.id.rg_customunit);

        // Only this button is kept as a field, because onUnitChecked compares against its id.
        meUnitButton = (RadioButton) findViewById(R.id.rbtn_me_customunit);
        RadioButton imUnitButton = (RadioButton) findViewById(R.id.rbtn_im_customunit);

        // get settings value
        // unit 0-ME, 1-IM
        if (MyApplication.getInstance().unit == 0) {
            // initViews runs before bindListeners, so these initial checks do not reach
            // onUnitChecked and do not write unit.
            meUnitButton.setChecked(true);
            imUnitButton.setChecked(false);
        } else {
            meUnitButton.setChecked(false);
            imUnitButton.setChecked(true);
        }
    }

    ///////
    private void startSaveTimeout() {
        saveTimer = new Timer();
        saveTimer.schedule(new TimerTask()
        {
            private void returnToMain() {
                // The disconnect depends only on gatt being non-null, and connected is then set to
                // false.
                if (BluetoothLeController.getInstance().gatt != null) {
                    BluetoothLeController.getInstance().gatt.disconnect();// disconnect BLE
                    BluetoothLeController.getInstance().connected = false;
                }

                MyApplication.getInstance().setState(0);
                ((Activity)context).startActivity(new Intent(context, MainActivity.class));
                finish();
                ((Activity)context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            }

            @Override
            public void run() {
                synchronized (CustomUnitActivity.this) {
                    if (saving) {
                        saving = false;
                        if (saveTimer != null)
                        {
                            saveTimer.cancel();
                        }

                        // TimerTask runs off the main thread, so the UI work is posted to it.
                        // Clearing saving first, under the activity's lock, makes sure a late reply
                        // cannot also finish the save.
                        runOnUiThread(this::returnToMain); // /return to mainActivity
                    }else {
                        if ( saveTimer != null) { saveTimer.cancel();}
                    }
                }
            }
        }, 6000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_unit);
        // Set before initViews, which needs it for dpToPx.
        context = this;
        MyApplication.getInstance().currentContext = context;
        MyApplication.getInstance().getActivities().add(this);
        // init views
        initViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // Releases the wake lock taken in onResume; onStop does not release it.
        MyApplication.getInstance().setWakeLock(context, false);
        super.onDestroy();
    }


    /**
     * Handle the back key
     * */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always returns to CustomSettingsActivity and is consumed; other keys go on to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            try {
                //back to custom settings activity
                finish();
                ((Activity)context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    // /////////////////// resume && stop

    @Override
    protected void onResume() {

        MyApplication.getInstance().setWakeLock(context, true);

        // Starts the 57 second countdown each time the screen comes back.
        scheduleTimeout();

        super.onResume();
    }

    @Override
    protected void onStop() {
        //timeout : remove handler messages
        timeoutHandler.removeMessages(1);
        //run task
        new Handler().postDelayed(() -> {checkIdleTimeout();}, 3000);

        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        // Each touch or key restarts the countdown at 60 seconds.
        timeoutHandler.removeMessages(1);
        Message message = timeoutHandler.obtainMessage(1);
        timeoutHandler.sendMessageDelayed(message, 60000);// Send Message to Handler

        super.onUserInteraction();
    }

}
