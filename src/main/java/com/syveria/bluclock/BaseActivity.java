/*
 * Base activity that sets the translucent status-bar window flag when created. On each resume it
 * registers itself with MyApplication as the current context, so getCurrentContext returns the
 * latest resumed subclass.
 */
package com.syveria.bluclock;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.getInstance().setCurrentContext(this);
    }
}
