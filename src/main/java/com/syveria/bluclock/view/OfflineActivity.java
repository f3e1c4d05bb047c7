/*
 * Screen for a device that is offline: its name is the title, tapping the status row opens
 * DeleteDeviceActivity with the name and MAC, and the back button or Back key returns to
 * MainActivity. onCreate stores this activity in the static appContext, registers it with
 * MyApplication and sets its deviceType to 0. It then calls initViews, which reads name and MAC,
 * before bindListeners uses them. Both back paths set activityIndex to 0, restart scanning, start
 * MainActivity and finish this screen.
 */
package com.syveria.bluclock.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;

import util.WeatherTool;

public class OfflineActivity extends BaseActivity {
    private ImageButton backButton;
    private TextView statusText;
    private String deviceName;
    private String deviceMac;
    /**
     * Static reference to the most recently created instance, used as the Context for intents and
     * for the margin conversion.
     */
    private static Context appContext;

    /**
     * Passes the name as "title" and the MAC as "mac"; this screen stays on the stack under the
     * delete screen.
     */
    private void openDeleteDevice(View view) {
        Intent intent = new Intent(appContext, DeleteDeviceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", deviceName);
        bundle.putString("mac", deviceMac);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }



    /**
     * Sets activityIndex back to 0, the value the device list checks before accepting taps.
     */
    private void backToMain(View view) {
        MyApplication.getInstance().activityIndex = 0;
        BluetoothLeController.getInstance().startScan();
        startActivity(new Intent(appContext, MainActivity.class));
        OfflineActivity.this.finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    private void bindListeners() {
        statusText.setOnClickListener(view -> openDeleteDevice(view));
        backButton.setOnClickListener(view -> backToMain(view));
    }

    // 初始化视图
    private void initViews() {
        // Extras "offline" and "mac" come from openDeviceActivity; screens that return here
        // start it without extras, and the open device's values are used then.
        Bundle extras = OfflineActivity.this.getIntent().getExtras();
        deviceName = extras != null ? extras.getString("offline") : MyApplication.getInstance().deviceName;
        deviceMac = extras != null ? extras.getString("mac") : MyApplication.getInstance().currentMac;
        LinearLayout linearLayout = findViewById(R.id.bar_offline);
        LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Same full-width bar with a top margin of 30 through WeatherTool.dpToPx as the other
        // screens, replacing the layout file's parameters.
        linParams.topMargin = WeatherTool.dpToPx(appContext, 30.0f);
        linearLayout.setLayoutParams(linParams);
        //设定标题
        TextView title = (TextView) findViewById(R.id.tv_title_offline);
        TextPaint tp = title.getPaint();
        tp.setFakeBoldText(true); // 设置字体为粗体
        // The title shows whichever name was chosen above, from the extras or from MyApplication.
        title.setText(deviceName);
        backButton = (ImageButton) findViewById(R.id.ibtn_back_offline);
        statusText = (TextView) findViewById(R.id.tv_item2_offline);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);

        appContext = this;
        MyApplication.getInstance().getActivities().add(this);
        MyApplication.getInstance().deviceType = 0;

        initViews();

        bindListeners();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                MyApplication.getInstance().activityIndex = 0;
                // As on the on-screen back button, scanning restarts.
                BluetoothLeController.getInstance().startScan();
                startActivity(new Intent(appContext, MainActivity.class));
                OfflineActivity.this.finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Back is consumed even when starting MainActivity throws, since the catch only logs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
