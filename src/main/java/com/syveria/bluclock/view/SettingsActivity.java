/*
 * Settings screen that shows and edits the temperature unit, the weather location and the
 * background-update switch, keeping app-wide fields in MyApplication and the "weather"
 * SharedPreferences file in step. onCreate reads both saved city names into the app object before
 * initViews, because updateUnitAndLocation reads them to fill the city row. The unit and location
 * rows open other screens without finishing this one, and onResume redraws both rows when this
 * screen comes back to the front. The back button and the Back key instead replace this screen
 * with MoreActivity.
 */
package com.syveria.bluclock.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.customView.MySlipSwitch;

import util.WeatherTool;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backButton;
    private MySlipSwitch slipSwitch;
    private RelativeLayout unitLayout, locationLayout;
    private TextView unitText, cityText;
    private ImageView locationIcon;
    /**
     * Holds this activity itself; onClick casts it back to Activity to start screens and set
     * transitions.
     */
    private Context context;
    /**
     * Opened in onCreate and used by both the switch handler and updateUnitAndLocation, so it must
     * be set before initViews runs.
     */
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings);
        sp = this.getSharedPreferences("weather", Context.MODE_PRIVATE);
        // Registers this screen in the application's list of open activities.
        MyApplication.getInstance().getActivities().add(this);
        // Index 0 and index 1 fill the two app-wide city names that updateUnitAndLocation later
        // tests for null.
        MyApplication.getInstance().autoCityName = WeatherTool.loadCityName(sp, 0);
        MyApplication.getInstance().manualCityName = WeatherTool.loadCityName(sp, 1);

        // Set before initViews because dpToPx there needs a Context.
        context = SettingsActivity.this;
        initViews();
        bindListeners();
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        unitLayout.setOnClickListener(this);
        locationLayout.setOnClickListener(this);
        // Each switch toggle goes straight to setBackgroundUpdate, which stores the new state at
        // once.
        slipSwitch.setOnSwitchListener((isOn) -> setBackgroundUpdate(isOn));
    }

    private void initViews() {
        LinearLayout title = (LinearLayout) findViewById(R.id.bar_settings);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_settings);
        tvTitle.getPaint().setFakeBoldText(true);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // 30 dp is converted to pixels for the current screen density before it becomes the top
        // margin.
        params.topMargin = WeatherTool.dpToPx(context, 30.0F);
        title.setLayoutParams(params);
        backButton = (ImageButton) findViewById(R.id.ibtn_back_settings);
        slipSwitch = (MySlipSwitch) findViewById(R.id.switch_settings);
        slipSwitch.setSwitchImages(R.mipmap.switch_on, R.mipmap.switch_off, R.mipmap.switch_slip);
        unitLayout = (RelativeLayout) findViewById(R.id.rl_unit_settings);
        locationLayout = (RelativeLayout) findViewById(R.id.rl_location_settings);
        unitText = (TextView) findViewById(R.id.tv_unit_settings);
        cityText = (TextView) findViewById(R.id.tv_city_settings);
        locationIcon = (ImageView) findViewById(R.id.iv_location_settings);
        // The switch starts from the app-wide flag, not from the preferences file;
        // setBackgroundUpdate keeps the two equal.
        slipSwitch.setSwitchState(MyApplication.getInstance().bgUpdate);
        updateUnitAndLocation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back starts MoreActivity and finishes this screen; the transition set right after
            // finish slides this screen out to the right.
            case R.id.ibtn_back_settings:
                ((Activity) context).startActivity(new Intent(context,
                        MoreActivity.class));
                this.finish();
                ((Activity) context).overridePendingTransition(
                        R.anim.slide_left_in, R.anim.slide_right_out);
                break;
            // The unit and location rows leave this screen on the back stack, so onResume
            // refreshes it when the user returns.
            case R.id.rl_unit_settings:
                ((Activity) context).startActivity(new Intent(context,
                        UnitActivity.class));
                ((Activity) context).overridePendingTransition(
                        R.anim.slide_right_in, R.anim.slide_left_out);
                break;
            case R.id.rl_location_settings:
                ((Activity) context).startActivity(new Intent(context,
                        LocationActivity.class));
                ((Activity) context).overridePendingTransition(
                        R.anim.slide_right_in, R.anim.slide_left_out);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back returns to MoreActivity; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                startActivity(new Intent(context, MoreActivity.class));
                this.finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning true consumes Back, so the default handling, which would just finish,
            // never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 设置后台更新
     *
     * @param isOn 是否开启后台更新
     */
    private void setBackgroundUpdate(boolean isOn) {
        // Both branches write the same value to the app field and to the "bgUpdate" key; apply
        // saves the file in the background without blocking the UI thread.
        if (isOn) {
            MyApplication.getInstance().bgUpdate = true;
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("bgUpdate", true);
            editor.apply();
        } else {
            MyApplication.getInstance().bgUpdate = false;
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("bgUpdate", false);
            editor.apply();
        }
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume so the rows are already current as the screen shows.
        updateUnitAndLocation();
        super.onResume();
    }

    /**
     * 更新单位和位置
     */
    private void updateUnitAndLocation() {
        // Any unit other than exactly "c" is shown as the second unit and saved back as "f", so
        // the stored key always ends as "c" or "f".
        if (!MyApplication.getInstance().appUnit.equals("c")) {
            unitText.setText(getResources().getString(R.string.unit2_device));
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("appUnit", "f");
            editor.apply();
        } else {
            unitText.setText(getResources().getString(R.string.unit1_device));
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("appUnit", "c");
            editor.apply();
        }
        // With neither city name loaded, the icon is hidden and a no-data text is shown.
        if (MyApplication.getInstance().autoCityName == null && MyApplication.getInstance().manualCityName == null) {
            locationIcon.setVisibility(View.INVISIBLE);
            cityText.setText(getResources().getString(R.string.location_nodata));
        } else {
            if (MyApplication.getInstance().autoLocation) {
                locationIcon.setVisibility(View.VISIBLE);
                locationIcon.setImageDrawable(getResources().getDrawable(R.mipmap.rlocation));
                // Only the text before the first comma is shown, e.g. "Paris,FR" becomes "Paris".
                // If autoLocation is on but there is no automatic name, the city text keeps what
                // it showed before.
                if (MyApplication.getInstance().autoCityName != null && MyApplication.getInstance().autoCityName.split(",").length > 0) {
                    cityText.setText(MyApplication.getInstance().autoCityName.split(",")[0]);
                }
            } else {
                locationIcon.setVisibility(View.INVISIBLE);
                // When autoLocation is off, the icon stays hidden and the manual name is cut at
                // the first comma the same way.
                if (MyApplication.getInstance().manualCityName != null) {
                    cityText.setText(MyApplication.getInstance().manualCityName.split(",")[0]);
                }
            }
        }

    }

}
