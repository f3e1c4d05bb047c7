/*
 * Shows an environment data screen whose only control is a back button. The button and the
 * hardware back key both choose where to return from MyApplication's deviceType. A deviceType of 1
 * opens LivingroomActivity, 2 opens WindowActivity, and any other value, such as 0, opens
 * OfflineActivity. Each case starts the target screen first, then applies the slide transition and
 * finishes this one.
 */
package com.syveria.bluclock.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;

import util.WeatherTool;

/**
 * 环境数据界面
 */
public class EnviromentDataActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backBTN;
    /**
     * Static, and set again on each onCreate, so it refers to the latest instance.
     */
    private static Context activityContext;

    private void initListener() {
        backBTN.setOnClickListener(this);
    }

    /**
     * 初始化布局
     */
    private void init() {
        backBTN = (ImageButton)findViewById(R.id.ibtn_back_data);
        RelativeLayout rl_title=(RelativeLayout)findViewById(R.id.rl_title_data);
        TextView tvTitle=(TextView)findViewById(R.id.tv_title_data);
        tvTitle.getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Pushes the title 30 dp down by replacing its layout params.
        lp.topMargin= WeatherTool.dpToPx(activityContext,30.0F);
        rl_title.setLayoutParams(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back_data:
                // For example, a deviceType of 2 goes to WindowActivity, while 3 or 0 goes to
                // OfflineActivity.
                if(MyApplication.getInstance().deviceType ==1){
                    startActivity(new Intent(activityContext, LivingroomActivity.class));
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                    finish();
                }else if(MyApplication.getInstance().deviceType==2){
                    startActivity(new Intent(activityContext, WindowActivity.class));
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                    finish();
                }else{
                    startActivity(new Intent(activityContext, OfflineActivity.class));
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enviroment_data);
        activityContext = this;
        init();
        initListener();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if(MyApplication.getInstance().deviceType==1){
                    startActivity(new Intent(activityContext, LivingroomActivity.class));
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                    finish();
                }else if(MyApplication.getInstance().deviceType ==2){
                    startActivity(new Intent(activityContext, WindowActivity.class));
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                    finish();
                }else{
                    startActivity(new Intent(activityContext, OfflineActivity.class));
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The hardware key follows the same deviceType routing as the on-screen button.
            return true;
        }
        // Keys other than back get the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
