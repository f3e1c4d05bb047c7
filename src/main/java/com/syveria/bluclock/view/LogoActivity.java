/*
 * Runs the launch splash and gates entry on a one-time privacy consent. onCreate turns logging
 * off, lowers the logo by 30 dp, loads DeviceManager data, then reads the "privacy" preference. If
 * it is set, MainActivity opens after 1 s. Otherwise a non-cancelable full-screen dialog shows the
 * policy text with two clickable spans. Agree stores the flag and schedules the same delayed
 * navigation. Decline finishes the screen and ends the process. The delayed navigation goes
 * through the shared handler, so onDestroy can drop it.
 */
package com.syveria.bluclock.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.R;
import com.syveria.bluclock.customView.PrivacyClickableSpan;

import bluetooth.device.DeviceManager;

import util.Logger;
import util.PrefsUtil;
import util.WeatherTool;

public class LogoActivity extends BaseActivity {
	private Context context;
	/**
	 * Owns the 1 s delayed navigation, so onDestroy can cancel it.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logo);
		Logger.setEnabled(false);

		context = this;
		initLogoLayout();

		// Device data is loaded before either path, whether consent was already given or the
		// dialog is about to show.
		DeviceManager.getInstance().loadData(LogoActivity.this);

		checkPrivacy();
	}


	private void checkPrivacy() {
		// false when the key has never been written, so the dialog shows on the first launch.
		boolean privacyChecked = PrefsUtil.getBoolean(this, "privacy", false);
		if (privacyChecked) {
			scheduleGoToMain();
		} else {
			showPrivacyDialog();
		}
	}

	private void initLogoLayout() {
		RelativeLayout rl_logo = (RelativeLayout) findViewById(R.id.rl_logo);
		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		logoParams.topMargin = WeatherTool.dpToPx(context, 30.0F);
		rl_logo.setLayoutParams(logoParams);
	}

	private void onAgree(AlertDialog dialog, View source) {
		dialog.cancel();
		// Stored before navigation, so later launches skip the dialog.
		PrefsUtil.putBoolean(LogoActivity.this, "privacy", true);
		scheduleGoToMain();
	}

	private void onDecline(AlertDialog dialog, View source) {
		dialog.cancel();
		LogoActivity.this.finish();
		// Ends the whole process after the screen finishes, so no other activity stays running.
		System.exit(0);
	}

	private void goToMain() {
		startActivity(new Intent(LogoActivity.this, MainActivity.class));
		LogoActivity.this.finish();
		LogoActivity.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}

	private void showPrivacyDialog() {
		// Not cancelable, so Back and outside taps cannot dismiss it. Only the two buttons close
		// it.
		AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).create();
		dialog.show();
		Window window = dialog.getWindow();

		// The window's content is set after show(), replacing the dialog's default content with
		// the toast1 layout.
		window.setContentView(R.layout.toast1);
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		window.setGravity(Gravity.CENTER);
		// Only the layout's own views are drawn over the transparent full-screen window.
		window.setBackgroundDrawableResource(android.R.color.transparent);

		TextView tv_toast1 = (TextView) window.findViewById(R.id.tv_toast1);
		Button bt_agree = (Button) window.findViewById(R.id.bt_yes_toast1);
		Button bt_decline = (Button) window.findViewById(R.id.bt_no_toast1);

		String content1 = getResources().getString(R.string.content1_dialog);
		String content2 = getResources().getString(R.string.content2_dialog);
		String content3 = getResources().getString(R.string.content3_dialog);
		String content4 = getResources().getString(R.string.content4_dialog);
		String content5 = getResources().getString(R.string.content5_dialog);

		// Only content2 and content4 become links. Each span covers its whole string, from index 0
		// to its length.
		SpannableString ss1 = new SpannableString(content2);
		SpannableString ss2 = new SpannableString(content4);
		PrivacyClickableSpan pcs1 = new PrivacyClickableSpan(LogoActivity.this, content2);
		PrivacyClickableSpan pcs2 = new PrivacyClickableSpan(LogoActivity.this, content4);

		ss1.setSpan(pcs1, 0, content2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss2.setSpan(pcs2, 0, content4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The message is built in order content1 through content5, with the two link parts in
		// second and fourth place.
		tv_toast1.setText(content1);
		tv_toast1.append(ss1);
		tv_toast1.append(content3);
		tv_toast1.append(ss2);
		tv_toast1.append(content5);
		// Without LinkMovementMethod the spans would draw but ignore taps.
		tv_toast1.setMovementMethod(LinkMovementMethod.getInstance());

		bt_agree.setText(R.string.agree);
		bt_agree.setOnClickListener(v -> onAgree(dialog, v));

		bt_decline.setVisibility(View.VISIBLE);
		bt_decline.setText(R.string.logout);
		bt_decline.setOnClickListener(v -> onDecline(dialog, v));
	}

	/**
	 * The splash screen stays for 1 s before MainActivity opens; a screen destroyed before then
	 * opens nothing.
	 */
	private void scheduleGoToMain() {
		handler.postDelayed(() -> goToMain(), 1000);
	}

	@Override
	protected void onDestroy() {
		// The null token removes every pending callback, including the delayed navigation.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
