/*
 * Shows a menu list whose rows come from the items_more string array, opens one screen per row,
 * and returns to MainActivity from the title-bar back button or the hardware Back key. onCreate
 * loads the array, then initViews looks up the views and builds the adapter, then bindListeners
 * attaches the click handlers. That order matters: the adapter needs the array, and the listeners
 * go on views that initViews looks up. Forward screens open with the slide-right-in pair, while
 * the way back to the main screen uses the vertical slide pair.
 */
package com.syveria.bluclock.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ui.adapter.MoreListAdapter;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;

import bluetooth.device.DeviceManager;

import util.WeatherTool;

public class MoreActivity extends BaseActivity {
    /**
     * Holds this activity itself, set in onCreate; the casts to Activity in the handlers rely on
     * that.
     */
    private Context context;
    private ListView listView; // 列表视图
    private String[] items; // 数据项
    private ImageButton backButton;

    /**
     * Maps the tapped row index to a screen: 0 pairing, 1 settings, 2 about, 3 help, 4 privacy;
     * any other position does nothing. The mapping follows the order of entries in items_more, so
     * reordering that array changes which screen each row opens.
     */
    private void handleItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                DeviceManager dm = DeviceManager.getInstance();
                // Only the pairing row calls setComputeEnabled(true) on the DeviceManager
                // singleton before the screen opens.
                dm.setComputeEnabled(true);
                ((Activity)context).startActivity(new Intent(context, PairingActivity.class));
                ((Activity)context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                break;
            case 1:
                ((Activity)context).startActivity(new Intent(context, SettingsActivity.class));
                ((Activity)context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                break;
            case 2:
                ((Activity)context).startActivity(new Intent(context, AboutActivity.class));
                ((Activity)context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                break;
            case 3:
                ((Activity)context).startActivity(new Intent(context, HelpActivity.class));
                ((Activity)context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                break;
            case 4:
                startActivity(new Intent(context, PrivacyActivity.class));
                ((Activity)context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                break;

        }
    }


    /**
     * Used by the title-bar back button; the hardware Back key in onKeyDown runs the same two
     * calls.
     */
    private void backToMain(View view) {
        ((Activity)context).startActivity(new Intent(context, MainActivity.class));
        ((Activity)context).overridePendingTransition(R.anim.slide_down_in, R.anim.slide_above_out);
    }

    private void bindListeners() {
        listView.setOnItemClickListener((parent, v, pos, id) -> handleItemClick(parent, v, pos, id));
        backButton.setOnClickListener(v -> backToMain(v));
    }

    // 初始化视图
    private void initViews() {
        LinearLayout linearLayout = findViewById(R.id.bar_more);
        LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The new parameters replace those from the layout file: full width, content height and a
        // top margin of 30 passed through WeatherTool.dpToPx.
        linParams.topMargin = WeatherTool.dpToPx(context, 30.0f);
        linearLayout.setLayoutParams(linParams);

        TextView title = findViewById(R.id.tv_title_more);
        TextPaint tp = title.getPaint();
        tp.setFakeBoldText(true); // 设置字体为粗体
        backButton = findViewById(R.id.ibtn_back_more);

        listView = findViewById(R.id.lv_more);

        // The adapter is built from the items array loaded in onCreate, so initViews must run
        // after that load.
        MoreListAdapter adapter = new MoreListAdapter(context, items);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        context = this;
        // Registers this activity in the activity list held by the MyApplication singleton.
        MyApplication.getInstance().getActivities().add(this);
        // 初始化数据项
        items = getResources().getStringArray(R.array.items_more);

        initViews();

        bindListeners();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The try/catch only logs a failure to start MainActivity, and Back is still reported as
        // handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                ((Activity)context).startActivity(new Intent(context, MainActivity.class));
                ((Activity)context).overridePendingTransition(R.anim.slide_down_in, R.anim.slide_above_out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Back is consumed here; other keys get the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
