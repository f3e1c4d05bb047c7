/*
 * Shows an about screen with the app's version name and a fixed text, registering itself in the
 * application's global activity list while it exists. onCreate sets the layout, stores the
 * context, fills the views and then wires the back button. The order matters: initViews needs the
 * context for the version lookup and the margin conversion, and it also assigns the button that
 * setBackClickListener uses. Both the on-screen back button and the hardware back key open
 * MoreActivity, finish this screen and play the same slide animation. Back is consumed, while
 * other keys fall through to the default handling.
 */
package com.syveria.bluclock.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;

import util.WeatherTool;

public class AboutActivity extends BaseActivity {

    /**
     * Holds this activity itself and is set in onCreate before any other method here uses it.
     */
    private Context context;
    /**
     * Null until initViews runs, so setBackClickListener must be called after initViews.
     */
    private ImageButton backButton;
    
    /**
     * 得到版本号
     *
     * @return - 返回版本号
     */
    private String getVersionName() {
        PackageInfo packInfo;
        // Stays empty if the package lookup throws, so the version label is then blank rather than
        // the screen failing.
        String versionName = "";
        try {
            // Flag 0 requests basic package info, which is enough to read versionName.
            packInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * 退出该界面
     *
     * @param v - 当前View
     */
    private void goToMoreActivity(View v) {
        Intent intent = new Intent(context, MoreActivity.class);
        startActivity(intent);
        // finish runs before overridePendingTransition so the slide animation applies to this
        // activity's exit and MoreActivity's entry together.
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * 设置返回按键点击监听事件
     */
    private void setBackClickListener() {
        backButton.setOnClickListener(this::goToMoreActivity);
    }

    /**
     * 初始化视图控件
     */
    private void initViews() {
        // 给状态栏设置适配大小
        LinearLayout linearLayout = findViewById(R.id.bar_about);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Leaves a 30 dp top margin, converted to pixels for the current screen density, so that
        // the bar sits below the status bar area.
        layoutParams.topMargin = WeatherTool.dpToPx(context, 30.0f);
        linearLayout.setLayoutParams(layoutParams);

        // 标题
        TextView title = findViewById(R.id.tv_title_about);
        TextPaint textPaint = title.getPaint();
        // Fake bold has the paint draw a thicker stroke, so the title looks bold even when the
        // font has no bold weight.
        textPaint.setFakeBoldText(true);

        // 返回按钮
        backButton = findViewById(R.id.ibtn_back_about);

        // 版本号
        TextView version = findViewById(R.id.tv_version_about);

        // 内容
        TextView content = findViewById(R.id.tv_content_about);

        // 设置
        version.setText(getVersionName());
        content.setText(getResources().getString(R.string.content_about));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // 加入全局 Activity 列表
        MyApplication.getInstance().getActivities().add(this);
        context = this;
        initViews();
        setBackClickListener();
    }

    @Override
    protected void onDestroy() {
        MyApplication.getInstance().getActivities().remove(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Does the same as goToMoreActivity, but any exception from starting the activity is
            // caught and printed rather than thrown.
            try {
                Intent intent = new Intent(context, MoreActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Back is consumed here; other keys get the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

}
