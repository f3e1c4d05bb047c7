package com.syveria.bluclock.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;
import com.syveria.bluclock.customView.MySlipSwitch;

import java.util.Timer;
import java.util.TimerTask;

import util.Logger;
import util.WeatherTool;

/**
 * Settings screen that edits the shared values in MyApplication in place and keeps a snapshot
 * taken in loadSettings, so it can tell whether anything changed and can put the snapshot back
 * when the user leaves without saving.
 */
public class CustomSettingsActivity extends BaseActivity implements View.OnClickListener
{

	// declare variable
	private TextView unitText, dateFormatText, durationText, brightnessText;
	private RelativeLayout unitLayout, dateFormatLayout, brightnessLayout,
			durationLayout;
	private MySlipSwitch timeFormatSwitch;
	private Dialog progressDialog;
	private boolean timeFormatChanged = false;
	private boolean autoModeChanged = false;
	private boolean keyToneChanged = false;
	private MySlipSwitch autoSwitch;
	private MySlipSwitch keyToneSwitch;
	private int savedUnit;
	private int savedDateFormat;
	private int savedTimeFormat;
	private int savedAutoMode;
	private int savedKeyTone;
	private int savedBrightness;
	private int savedDuration;
	private static Context context;
	private String durationSuffix; // search from resources vaule/strings.xml
	private Button saveButton;
	private AlertDialog exitDialog;
	protected boolean saving;
	private Timer saveTimer;
	private ImageButton backButton;

	/**
	 * Device reply to the save command. It runs on the Bluetooth callback, so it acts only while the
	 * timeout has not ended the save yet: it clears the saving flag and stops the timeout timer here,
	 * then moves the UI work onto the main thread.
	 */
	private void onSaveResponse(byte data) {
		Logger.debug("CustomSettingsActivity", "data:" + data);
		synchronized (CustomSettingsActivity.this) {
			if (!saving)
				return;
			saving = false;
		}
		if (saveTimer != null)
			saveTimer.cancel();
		runOnUiThread(() -> showSaveResult(data));
	}
	/**
	 * Idle timeout handler. Message 1 fires after 57 or 60 seconds without interaction. If a scan
	 * is active it starts a sync and a 6 second timeout; otherwise it goes straight to
	 * MainActivity.
	 */
	private Handler timeoutHandler = new Handler(new Handler.Callback() {
		
		private void goToMain() {
			((Activity) context).startActivity(new Intent(context,
					MainActivity.class));
			finish();
			((Activity) context).overridePendingTransition(
					R.anim.slide_left_in, R.anim.slide_right_out);
		}

		// Only a reply of 0 acts, and only while the 6 second timer has not done the exit. The
		// idle exit has already rolled the edited values back to the snapshot. Any other reply
		// does nothing here, and the 6 second timer does the exit.
		private void handleSyncResponse(byte data) {
			if (data == 0)
			{
				synchronized (CustomSettingsActivity.this) {
					if (!saving)
						return;
					saving = false;
				}
				if (saveTimer != null)
					saveTimer.cancel();
				MyApplication.getInstance().setState(0);
				
				runOnUiThread(() -> goToMain());
			}
		}

		@Override
		public boolean handleMessage(Message msg) {
			// Setting autoConnect false before the sync call, and starting the timer first, makes
			// sure a reply that never arrives still ends in goToMain through the timer.
			if (msg.what == 1) {// / back to main activity .
				// The idle exit leaves without saving, whichever way it ends, so the edits are
				// rolled back to the snapshot first.
				restoreSnapshot();
				if (BluetoothLeController.getInstance().connected) {
					saving = true;
					MyApplication.getInstance().autoConnect = false;
					startSaveTimeout();
					BluetoothLeController.getInstance().syncSuccess(
							data -> handleSyncResponse(data), null);
				} else {
					((Activity) context).startActivity(new Intent(context,
							MainActivity.class));
					finish();
					((Activity) context).overridePendingTransition(
							R.anim.slide_left_in, R.anim.slide_right_out);
				}
			}
			// Returning false does not change what happens here, because the message has already
			// been fully handled.
			return false;
		}
	});

	/**
	 * Runs 3 seconds after onStop. The idle exit is scheduled again only when the screen is off or
	 * the app is in the background, so moving to another screen of the app does not trigger it,
	 * and never once this screen has been left.
	 */
	private void checkIdleTimeout() {
		if (isFinishing())
			return;
		if (MyApplication.getInstance().screenOff
				|| WeatherTool.isAppInBackground(context)) {
			scheduleTimeout();
		}
	}

	// TimeFormat
	private void onTimeFormatChanged(boolean checked) {
		if (checked) {
			MyApplication.getInstance().timeFormat=1;
		} else {
			MyApplication.getInstance().timeFormat=0;
		}
		// The flag compares against the snapshot, so turning the switch off and then on again
		// counts as no change.
		timeFormatChanged = (savedTimeFormat == MyApplication.getInstance().timeFormat) ? false
				: true;
	}

	private void onAutoModeChanged(boolean checked) {
		if (checked) {
			MyApplication.getInstance().autoMode=1;
		} else {
			MyApplication.getInstance().autoMode=0;
		}
		autoModeChanged = (savedAutoMode == MyApplication.getInstance().autoMode) ? false
				: true;
	}

	// keytone
	private void onKeyToneChanged(boolean checked) {
		if (checked) {
			MyApplication.getInstance().keyTone=1;
		} else {
			MyApplication.getInstance().keyTone=0;
		}
		keyToneChanged = (savedKeyTone == MyApplication.getInstance().keyTone) ? false
				: true;

	}

	/** Copies every snapshot value back into MyApplication, undoing the edits. */
	private void restoreSnapshot() {
		MyApplication.getInstance().unit=savedUnit;
		MyApplication.getInstance().dateFormat=savedDateFormat;
		MyApplication.getInstance().timeFormat=savedTimeFormat;
		MyApplication.getInstance().autoMode=savedAutoMode;
		MyApplication.getInstance().keyTone=savedKeyTone;
		MyApplication.getInstance().backlightDuration=savedDuration;
		MyApplication.getInstance().backlightBrightness=savedBrightness;
	}

	/**
	 * Leaving without saving. The edits were written straight into MyApplication, so every
	 * snapshot value must be copied back here, or the discarded edits would stay live for other
	 * screens.
	 */
	private void onConfirmExit(View view) {
		if (exitDialog != null) {
			if (exitDialog.isShowing()) {
				exitDialog.dismiss();
				// restore the values from before editing.
				restoreSnapshot();

				finish();
				((Activity) context).overridePendingTransition(
						R.anim.slide_left_in, R.anim.slide_right_out);
			}
		}
	}

	private void onCancelExit(View view) {
		if (exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
	}

	// ////////////////////////////idle timeout
	private void scheduleTimeout() {
		// 57 seconds, a little shorter than the 60 seconds used in onUserInteraction. Any
		// interaction removes this message and posts it again; so does a new schedule.
		timeoutHandler.removeMessages(1);
		Message message = timeoutHandler.obtainMessage(1);
		timeoutHandler.sendMessageDelayed(message, 57000);// //
															// Send
															// Message
															// to
															// Handler
	}

	// ////////////// bind listeners

	private void bindListeners() {
		backButton.setOnClickListener(this);
		dateFormatLayout.setOnClickListener(this);
		unitLayout.setOnClickListener(this);
		brightnessLayout.setOnClickListener(this);
		durationLayout.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		// item switch

		timeFormatSwitch
				.setOnSwitchListener(isSwitchOn -> onTimeFormatChanged(isSwitchOn));
		autoSwitch
				.setOnSwitchListener(isSwitchOn -> onAutoModeChanged(isSwitchOn));
		keyToneSwitch
				.setOnSwitchListener(isSwitchOn -> onKeyToneChanged(isSwitchOn));
	}

	// ////////////////////////init views
	private void initViews() {
		LinearLayout bar = (LinearLayout) findViewById(R.id.bar_customSettings);
		TextView tv = (TextView) findViewById(R.id.tv_title_custom);
		tv.getPaint().setFakeBoldText(true);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// Pushes the title bar 30 dp down from the top of the screen.
		lp.topMargin = WeatherTool.dpToPx(context, 30);
		bar.setLayoutParams(lp);

		backButton = (ImageButton) findViewById(R.id.ibtn_back_customSettings);
		// //// unit
		unitText = (TextView) findViewById(R.id.tv1_unit_customSettings);
		unitLayout = (RelativeLayout) findViewById(R.id.rl_unit_customSettings);
		// /// dateformat
		dateFormatText = (TextView) findViewById(R.id.tv1_dateformat_customSettings);
		dateFormatLayout = (RelativeLayout) findViewById(R.id.rl_dateformat_customSettings);

		// ////
		timeFormatSwitch = (MySlipSwitch) findViewById(R.id.switch_24_customSettings);
		autoSwitch = (MySlipSwitch) findViewById(R.id.switch_auto_customSettings);
		// set switch resources
		timeFormatSwitch.setSwitchImages(R.mipmap.switch_on, R.mipmap.switch_off,
				R.mipmap.switch_slip);
		autoSwitch.setSwitchImages(R.mipmap.switch_on, R.mipmap.switch_off,
				R.mipmap.switch_slip);

		// set switch status
		autoSwitch.setSwitchState((MyApplication.getInstance().autoMode != 0) ? true
				: false);
		timeFormatSwitch.setSwitchState((MyApplication.getInstance().timeFormat != 0) ? true
				: false);

		// /// keytone
		keyToneSwitch = (MySlipSwitch) findViewById(R.id.switch_key_tone);
		keyToneSwitch.setSwitchImages(R.mipmap.switch_on,
				R.mipmap.switch_off, R.mipmap.switch_slip);
		keyToneSwitch
				.setSwitchState((MyApplication.getInstance().keyTone == 0) ? false
						: true);

		// //// brightness
		brightnessText = (TextView) findViewById(R.id.tv1_backlight_brightness_customsettings);
		brightnessLayout = (RelativeLayout) findViewById(R.id.rl_backlight_brightness_customsettings);
		// /// duration
		durationText = (TextView) findViewById(R.id.tv1_backlight_duration_customsettings);
		durationLayout = (RelativeLayout) findViewById(R.id.rl_backlight_duration_customsettings);

		saveButton = (Button) findViewById(R.id.btn_save_customSettings);
	}

	// ///////////////// pop up dialog
	private void showExitDialog() {
		View view = View.inflate(context, R.layout.toast1, null);
		// The dialog is built once and reused. Its content view is set again on every show because
		// the layout is inflated again each time.
		if (exitDialog == null) {
			exitDialog = new AlertDialog.Builder(context).create();
		}
		// Showing a dialog for an activity that is finishing would throw. The window content has
		// to be set after show(), when the window exists.
		if (isFinishing() == false) {
			exitDialog.setCancelable(false);// /////// can not cancel by click
											// coutside the dialog
			exitDialog.show();

			Window window = exitDialog.getWindow();
			window.setGravity(Gravity.CENTER);
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(view);
			Button yes = (Button) window.findViewById(R.id.bt_yes_toast1);
			// get yes button
			Button no = (Button) window.findViewById(R.id.bt_no_toast1);

			TextView tvContent = (TextView) window
					.findViewById(R.id.tv_toast1);

			tvContent.setText(getResources().getString(
					R.string.toast_exit_setup));

			yes.setText(getResources().getString(R.string.yes_edit_alarm));
			no.setText(getResources().getString(R.string.no_edit_alarm));
			yes.setOnClickListener(btnYes -> onConfirmExit(btnYes));
			no.setOnClickListener(btnNo -> onCancelExit(btnNo));

		}
	}

	/**
	 * Must run before initViews and before any edit. These snapshot fields are the baseline for
	 * hasChanges and for the rollbacks.
	 */
	private void loadSettings() {
		// //// get settings value
		// system unit
		savedUnit = MyApplication.getInstance().unit;
		// date format
		savedDateFormat = MyApplication.getInstance().dateFormat;
		// 12/24 hour format
		savedTimeFormat = MyApplication.getInstance().timeFormat;
		// auto mode
		savedAutoMode = MyApplication.getInstance().autoMode;
		// key tone
		savedKeyTone = MyApplication.getInstance().keyTone;
		// backlight brightness
		savedBrightness = MyApplication.getInstance().backlightBrightness;
		// backlight duration
		savedDuration = MyApplication.getInstance().backlightDuration;

		// /// get second duration by string from resources
		durationSuffix = context.getResources().getString(
				R.string.second_duration_customsettings);
	}

	/**
	 * The unit, date format and backlight values are edited on child screens, so they are compared
	 * with the snapshot directly. The three switches use the flags kept by their listeners.
	 */
	private boolean hasChanges() {
		boolean dateFormatChanged = savedDateFormat != MyApplication.getInstance().dateFormat;
		boolean unitChanged = savedUnit != MyApplication.getInstance().unit;
		boolean durationChanged = savedDuration != MyApplication.getInstance().backlightDuration;
		boolean brightnessChanged = savedBrightness != MyApplication.getInstance().backlightBrightness;
		return dateFormatChanged || unitChanged || timeFormatChanged
				|| autoModeChanged || keyToneChanged || durationChanged
				|| brightnessChanged;
	}

	/**
	 * A reply of 0 means the device accepted the settings. Any other byte keeps the user on this
	 * screen and shows a failure dialog, and the edited values stay in place so the user can try
	 * again.
	 */
	private void showSaveResult(byte data) {
		if (data == 0) {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();// dismiss the dialog progress
				}
			}

			finish();
			((Activity) context).overridePendingTransition(
					R.anim.slide_left_in, R.anim.slide_right_out);
		} else {
			// show the save failure dialog
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();// dismiss the dialog progress
				}
			}
			WeatherTool.showInfoDialog(context, getResources().getString(
					R.string.toast_save_setup), getResources().getString(
					R.string.toast_ok));
		}
	}

	// /wait for time out
	protected void startSaveTimeout() {
		// A new Timer is created on each call. The 6 second task ends the save only if saving is
		// still true; a reply that arrives in time clears the flag and cancels the timer first.
		saveTimer = new Timer();
		saveTimer.schedule(new TimerTask() {
			private void returnToMain() {
				// Disconnects only while a scan is marked as active, and clears that mark, so the
				// next screen starts without a connection.
				if (BluetoothLeController.getInstance().gatt != null && BluetoothLeController.getInstance().connected) {
					BluetoothLeController.getInstance().gatt.disconnect();// ////// disconnect
																// BLE
					BluetoothLeController.getInstance().connected = false;
				}

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();// / dismiss dialog progress
				}

				if (exitDialog != null && exitDialog.isShowing()) {
					exitDialog.dismiss();
				}
				MyApplication.getInstance().setState(0);

				((Activity) context).startActivity(new Intent(context,
						MainActivity.class));
				finish();
				((Activity) context).overridePendingTransition(
						R.anim.slide_left_in, R.anim.slide_right_out);
			}

			@Override
			public void run() {
				// This runs on the Timer thread, so the UI work has to go through runOnUiThread.
				// The saving flag, checked and cleared under the activity's lock, makes sure only
				// one of reply and timeout finishes the save.
				synchronized (CustomSettingsActivity.this) {
					if (saving) {
						saving = false;
						if (saveTimer != null)
							saveTimer.cancel();
						// /// use runOnUiThread() to update ui in this thread.
						((Activity) context).runOnUiThread(() -> returnToMain());// /
																			// return
																			// to
																			// mainActivity
					} else {
						if (saveTimer != null)
							saveTimer.cancel();
					}
				}
			}
		}, 6000);
	}

	// /////////////// override methods

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ibtn_back_customSettings:
			if (hasChanges()) {
				showExitDialog();
			} else {
				finish();
				((Activity) context).overridePendingTransition(
						R.anim.slide_left_in, R.anim.slide_right_out);
			}
			break;
		case R.id.rl_unit_customSettings:
			((Activity) context).startActivity(new Intent(context,
					CustomUnitActivity.class));
			((Activity) context).overridePendingTransition(
					R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		case R.id.rl_dateformat_customSettings:
			((Activity) context).startActivity(new Intent(context,
					DateFormatActivity.class));
			((Activity) context).overridePendingTransition(
					R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		case R.id.rl_backlight_brightness_customsettings:
			((Activity) context).startActivity(new Intent(context,
					BacklightActivity.class));
			((Activity) context).overridePendingTransition(
					R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		case R.id.rl_backlight_duration_customsettings:
			((Activity) context).startActivity(new Intent(context,
					BacklightDurationActivity.class));
			((Activity) context).overridePendingTransition(
					R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		// Order matters here: the dialog and the timeout are started before the command is sent,
		// so that even an immediate reply finds saving set and its timer present.
		case R.id.btn_save_customSettings:
			// //// save To weather station
			progressDialog = WeatherTool.createLoadingDialog(context);
			progressDialog.show();
			saving = true;
			startSaveTimeout();

			// All seven current values go out in one packet, so values that did not change are
			// sent again as well.
			byte[] command = WeatherTool.encodeWeatherPacket(MyApplication.getInstance().unit,
					MyApplication.getInstance().dateFormat, MyApplication.getInstance().timeFormat,
					MyApplication.getInstance().autoMode, MyApplication.getInstance().keyTone,
					MyApplication.getInstance().backlightBrightness, MyApplication.getInstance().backlightDuration);

			BluetoothLeController.getInstance().syncConfig(
					data -> onSaveResponse(data), command, null);
			break;

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_settings);
		context = CustomSettingsActivity.this;
		MyApplication.getInstance().getActivities().add(this);

		loadSettings();
		initViews();
		bindListeners();
	}

	/**
	 * Handle the back key
	 * */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here; other keys go on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				// ask before leaving with unsaved changes,
				// otherwise back to the living room activity
				if (hasChanges()) {
					showExitDialog();
				} else {
					finish();
					((Activity) context).overridePendingTransition(
							R.anim.slide_left_in, R.anim.slide_right_out);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	// //////////////
	@Override
	protected void onResume() {
		// set units
		if (MyApplication.getInstance().unit == 0) {
			unitText.setText(getResources().getString(R.string.unit1_device));

		}
		else {
			unitText.setText(getResources().getString(R.string.unit2_device));
		}

		// set date format
		if (MyApplication.getInstance().dateFormat == 0) {
			dateFormatText.setText(getResources().getString(
					R.string.item1_dateformat));
		} else {
			dateFormatText.setText(getResources().getString(
					R.string.item2_dateformat));
		}

		// set brightness
		brightnessText.setText(MyApplication.getInstance().backlightBrightness + "%");

		// set duration
		if (MyApplication.getInstance().backlightDuration != 0) {
			durationText.setText(MyApplication.getInstance().backlightDuration + durationSuffix);
		}else {
			//duration = always on 
			durationText.setText(getResources().getStringArray(R.array.backlight_duration)[4]);
		}

		// Labels are refreshed in onResume so that values changed on child screens appear on
		// return.
		MyApplication.getInstance().currentContext = context;

		MyApplication.getInstance().setWakeLock(context, true);

		scheduleTimeout();

		super.onResume();
	}

	@Override
	protected void onStop() {
		// ///timeout : remove handler messages
		timeoutHandler.removeMessages(1);
		// run task
		new Handler().postDelayed(() -> checkIdleTimeout(), 3000);

		super.onStop();
	}

	@Override
	public void onUserInteraction() {
		timeoutHandler.removeMessages(1);
		Message message = timeoutHandler.obtainMessage(1);
		timeoutHandler.sendMessageDelayed(message, 60000);// //
															// Send
															// Message
															// to
															// Handler
		super.onUserInteraction();
	}

   //////////////////////////// release wakelock
	@Override
	protected void onDestroy() {
		// Releases the wake lock that onResume acquires. It stays held between onPause and
		// onDestroy.
		MyApplication.getInstance().setWakeLock(context, false);

		super.onDestroy();
	}

}
