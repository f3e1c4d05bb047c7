/*
 * Shows a privacy page in a WebView with a progress bar. It closes through one routine, used by
 * both the back key and the back button, which tears down the WebView before finishing.
 */
package com.syveria.bluclock.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.R;

import util.WeatherTool;

public class PrivacyActivity extends BaseActivity {
    private ProgressBar loadingPrivacy;
    private WebView privacyWeb;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        initView();
        initEvents();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed to closePage so the WebView is destroyed first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closePage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** 初始化视图控件 */
    private void initView() {
        LinearLayout barPrivacy = findViewById(R.id.bar_privacy);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = WeatherTool.dpToPx(this, 30.0f);
        barPrivacy.setLayoutParams(layoutParams);
        loadingPrivacy = findViewById(R.id.loading_privacy);

        privacyWeb = findViewById(R.id.privacy_web);
        WebSettings settings = privacyWeb.getSettings();
        // Caching is off, so each visit fetches the page again.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        // The app name from resources is sent as the privacyType query value.
        String urlString = "https://www.vendor.example/privacy/content?privacyType=" + getResources().getString(R.string.app_name);
        privacyWeb.loadUrl(urlString);
    }

    /** 初始化事件监听 */
    private void initEvents() {

        // 返回按钮点击
        findViewById(R.id.ibtn_back_privacy).setOnClickListener(this::onBackClicked);

        // The progress bar follows page loading and is hidden once progress reaches 100.
        privacyWeb.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                loadingPrivacy.setProgress(newProgress);
                if (newProgress == 100) {
                    loadingPrivacy.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /** 返回按钮点击 */
    private void onBackClicked(View view) {
        closePage();
    }

    /** 关闭页面 */
    private void closePage() {
        // The chrome client is cleared before destroy so no further progress callbacks reach the
        // bar.
        if (privacyWeb != null) {
            privacyWeb.setWebChromeClient(null);
            privacyWeb.destroy();
        }
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }
}
