package com.syveria.bluclock;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag value is passed as a raw integer to the window flags.
        getWindow().addFlags(67108864);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resumed screen records itself as the current context, so the most recently resumed
        // activity wins.
        MyApplication.getInstance().setCurrentContext(this);
    }
}
