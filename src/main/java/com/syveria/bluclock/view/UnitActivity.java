/*
 * Lets the user pick Celsius ("c") or Fahrenheit ("F") with a radio group. Each check is written
 * at once to MyApplication.appUnit and to the "weather" preferences, with no separate save step.
 * needRedraw is set when the unit differs from the one held on entry. The back key and the back
 * button both start SettingsActivity and finish this screen.
 */
package com.syveria.bluclock.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import util.Logger;
import util.WeatherTool;

public class UnitActivity extends BaseActivity {

    private Context context;
    private RadioGroup unitGroup;
    private RadioButton celsiusButton;
    private ImageButton backButton;
    /**
     * Unit held when the screen opened. It is the baseline for needRedraw.
     */
    private String currentUnit;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit);
        context = this;
        MyApplication.getInstance().getActivities().add(this);
        // Private preferences file "weather". The unit is stored there under the key "appUnit".
        prefs = getSharedPreferences("weather", Context.MODE_PRIVATE);
        initViews();
        bindListeners();
    }

    private void initViews() {
        LinearLayout unitBar = findViewById(R.id.bar_unit);
        ((TextView) findViewById(R.id.tv_title_unit)).getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = WeatherTool.dpToPx(context, 30.0F);
        unitBar.setLayoutParams(params);

        unitGroup = findViewById(R.id.rg_unit);
        celsiusButton = findViewById(R.id.rbtn_me_unit);
        RadioButton fahrenheitButton = findViewById(R.id.rbtn_im_unit);

        currentUnit = MyApplication.getInstance().appUnit;
        // Any value other than "c", such as "F", checks the Fahrenheit button.
        if (currentUnit.equals("c")) {
            celsiusButton.setChecked(true);
            fahrenheitButton.setChecked(false);
        } else {
            celsiusButton.setChecked(false);
            fahrenheitButton.setChecked(true);
        }

        backButton = findViewById(R.id.ibtn_back_unit);
    }


    private void bindListeners() {
        // Bound after initViews has set the initial check, so that setup does not fire
        // onUnitChecked or write anything.
        unitGroup.setOnCheckedChangeListener((group, checkedId) -> onUnitChecked(group, checkedId));
        backButton.setOnClickListener(v -> onBackClick(v));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // Starts SettingsActivity explicitly instead of only finishing. Any exception is
                // printed and Back is still consumed.
                startActivity(new Intent(context, SettingsActivity.class));
                finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    private void onUnitChecked(RadioGroup group, int checkedId) {
        // Any check other than Celsius counts as Fahrenheit ("F"). The case of the stored values
        // must match what readers of "appUnit" and appUnit compare against.
        if (checkedId == celsiusButton.getId()) {
            MyApplication.getInstance().appUnit = "c";
            Logger.info("UnitActivity", "°C,Km");
            // apply() writes to disk in the background. The in-memory global is already updated
            // above.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("appUnit", "c");
            editor.apply();
        } else {
            MyApplication.getInstance().appUnit = "F";
            Logger.info("UnitActivity", "°F,Mi");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("appUnit", "F");
            editor.apply();
        }
        // needRedraw compares against the unit held when the screen opened. Toggling back to the
        // original value clears the flag.
        MyApplication.getInstance().needRedraw = !currentUnit.equals(MyApplication.getInstance().appUnit);
    }

    private void onBackClick(View v) {
        // Same navigation as the Back key in onKeyDown.
        startActivity(new Intent(context, SettingsActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }
}
