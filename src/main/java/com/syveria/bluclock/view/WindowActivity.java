package com.syveria.bluclock.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ui.adapter.MoreListAdapter;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;

import java.util.Timer;
import java.util.TimerTask;

import util.WeatherTool;

public class WindowActivity extends BaseActivity {

    private static Context appContext;
    private TextView titleView;
    private ImageButton backButton;
    private ListView deviceList;
    private String deviceTitle;
    protected boolean awaitingReply;
    private Timer timer;

    // Fires after a period without user interaction and returns to the main screen once the device confirms.
    private Handler idleHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 1) {
                // The sync is only attempted while the controller's connected flag is set.
                // Otherwise the idle message does nothing and nothing reschedules it.
                if (BluetoothLeController.getInstance().connected) {
                    // This is set before the disconnect timer starts, so that a timer firing
                    // before the callback arrives treats the device as unanswered.
                    awaitingReply = true;
                    startDisconnectTimer();
                    MyApplication.getInstance().autoConnect = false;
                    BluetoothLeController.getInstance().syncSuccess((errorCode) -> {
                        // Only error code 0 clears the flag and leaves, unless the timer already
                        // has. Any other code leaves awaitingReply true, so the 10-second timer
                        // disconnects instead.
                        if (errorCode == 0) {
                            synchronized (WindowActivity.this) {
                                if (!awaitingReply) {
                                    return;
                                }
                                awaitingReply = false;
                            }
                            if (timer != null) {
                                timer.cancel();
                            }
                            MyApplication.getInstance().setState(0);
                            // The callback may arrive off the main thread. Starting activities and
                            // finishing are posted to the UI thread.
                            runOnUiThread(() -> {
                                ((Activity) appContext).startActivity(new Intent(appContext, MainActivity.class));
                                WindowActivity.this.finish();
                                ((Activity) appContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                            });
                        }
                    }, null);
                }
            }
            // Returning false lets the Handler fall through to its own handleMessage, which does
            // nothing for a plain Handler.
            return false;
        }
    });

    private void startTimerIfNeeded() {
        // The idle timeout is rescheduled only if the application asks for it or the app is in the
        // background, and never once the screen has been left. Otherwise a stopped screen never
        // times out.
        if (isFinishing()) {
            return;
        }
        if (MyApplication.getInstance().screenOff || WeatherTool.isAppInBackground(appContext)) {
            scheduleIdleTimeout();
        }
    }

    private void onBackClicked(View view) {
        MyApplication.getInstance().setState(0);
        ((Activity) appContext).startActivity(new Intent(appContext, MainActivity.class));
        finish();
        ((Activity) appContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the order of R.array.item_window. Any other position is ignored.
        switch (position) {
            case 0: {
                final Intent it = new Intent(appContext, SetupDevicesActivity.class);
                Bundle bundle = new Bundle();
                // Both target screens receive the device name under the key "title".
                bundle.putString("title", deviceTitle);
                it.putExtras(bundle);
                ((Activity) appContext).startActivity(it);
                ((Activity) appContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                break;
            }
            case 1: {
                final Intent it = new Intent(appContext, DeleteDeviceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", deviceTitle);
                it.putExtras(bundle);
                ((Activity) appContext).startActivity(it);
                ((Activity) appContext).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                break;
            }

        }
    }

    private void scheduleIdleTimeout() {
        idleHandler.removeMessages(1);
        Message msg = idleHandler.obtainMessage(1);
        // 57 seconds here, against 60 seconds in onUserInteraction, so the first timeout after
        // resuming comes slightly sooner.
        idleHandler.sendMessageDelayed(msg, 57000);
    }

    private void setListeners() {
        backButton.setOnClickListener(this::onBackClicked);
        deviceList.setOnItemClickListener(this::onItemClicked);
    }

    private void initViews() {
        deviceTitle = MyApplication.getInstance().deviceName;
        RelativeLayout titleBar = findViewById(R.id.rl_title_window);
        titleView = findViewById(R.id.tv_title_window);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The title bar's layout params are replaced in code. The bar must sit inside a
        // LinearLayout for LinearLayout.LayoutParams to apply.
        linearParams.topMargin = WeatherTool.dpToPx(appContext, 30.0F);
        titleBar.setLayoutParams(linearParams);
        backButton = findViewById(R.id.ibtn_back_window);

        deviceList = findViewById(R.id.lv_window);

        deviceList.setAdapter(new MoreListAdapter(appContext, getResources().getStringArray(R.array.item_window)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_window);
        // This is a static field. It points at the newest instance, so the helpers above act on
        // whichever WindowActivity was created last.
        appContext = WindowActivity.this;
        MyApplication.getInstance().getActivities().add(this);
        MyApplication.getInstance().currentContext = appContext;
        MyApplication.getInstance().deviceType = 2;
        initViews();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        // Releases the wake lock taken in onResume. It stays held until the activity is destroyed,
        // including while stopped.
        MyApplication.getInstance().setWakeLock(appContext, false);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                MyApplication.getInstance().setState(0);
                startActivity(new Intent(appContext, MainActivity.class));
                finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Back is consumed; other keys go on to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        titleView.setText(MyApplication.getInstance().deviceName);
        MyApplication.getInstance().setWakeLock(appContext, true);
        // Each resume queues the idle message again. scheduleIdleTimeout and onUserInteraction
        // remove the pending one first and onStop removes it, so at most one is pending.
        scheduleIdleTimeout();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Any pending timeout is dropped on stop. The check 3 seconds later decides whether to
        // re-arm it.
        idleHandler.removeMessages(1);
        new Handler().postDelayed(this::startTimerIfNeeded, 3 * 1000);
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key restarts the 60-second countdown, so the sync fires only after a full
        // minute of inactivity.
        idleHandler.removeMessages(1);
        Message msg = idleHandler.obtainMessage(1);
        idleHandler.sendMessageDelayed(msg, 60000);
        super.onUserInteraction();
    }

    // If the device has not answered within 10 seconds, drop the connection and go back to the main screen.
    protected void startDisconnectTimer() {
        // A new Timer replaces the field after the previous one is cancelled, so only one runs.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer thread. awaitingReply is checked and cleared under the
                // activity's lock, as a successful sync does, and the timer ends after firing.
                synchronized (WindowActivity.this) {
                    if (awaitingReply) {
                        awaitingReply = false;
                        if (timer != null) {
                            timer.cancel();
                        }
                        runOnUiThread(() -> {
                            if (BluetoothLeController.getInstance().gatt != null) {
                                BluetoothLeController.getInstance().gatt.disconnect();
                                // connected is cleared only when a GATT connection exists to
                                // disconnect.
                                BluetoothLeController.getInstance().connected = false;
                            }
                            MyApplication.getInstance().setState(0);
                            ((Activity) appContext).startActivity(new Intent(appContext, MainActivity.class));
                            WindowActivity.this.finish();
                            ((Activity) appContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                        });
                    } else {
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                }
            }
        }, 10000);
    }

}
