/*
 * Lets the user pick a backlight brightness of 25, 50, 75 or 100 and stores the choice in
 * MyApplication's backlightBrightness, keeping the four radio buttons and four selected flags in
 * step. onCreate loads the labels, builds the views from the stored value, then binds this
 * activity as listener. An idle timeout travels through messageHandler as message 1, rearmed on
 * resume, on user interaction and, after stop, by a delayed background check. When it fires while
 * the Bluetooth controller is connected, a sync is sent and a 6-second Timer races the sync
 * callback over disconnectPending; either path ends on MainActivity.
 */
package com.syveria.bluclock.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import util.WeatherTool;

public class BacklightActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
		View.OnClickListener {

	/**
	 * Mirror which radio button is checked; onClick reads them to ignore a click on the value
	 * already chosen, and after initViews or onClick at most one of them is true.
	 */
	boolean selected25 = false;
	boolean selected50 = false;
	boolean selected75 = false;
	boolean selected100 = false;

	private RadioButton button25;
	private RadioButton button50;
	private RadioButton button75;
	private RadioButton button100;
	private ImageButton backButton;
	/**
	 * Button text read from R.array.backlight; initViews reads indexes 0 to 3, so the array needs
	 * at least four entries or an ArrayIndexOutOfBoundsException is thrown.
	 */
	private String[] labels;

	/**
	 * Set when an idle-timeout sync starts; whichever of the sync callback or the 6-second timer
	 * task clears it first, under the activity lock, finishes the flow, and the other one returns
	 * without acting.
	 */
	protected boolean disconnectPending;
	private Timer timeoutTimer;

	/**
	 * Static reference to the running instance, set in onCreate; used for dpToPx, for the
	 * background check and, cast to Activity, to start MainActivity and set transitions.
	 */
	private static Context appContext;

	private void loadLabels() {
		labels = getResources().getStringArray(R.array.backlight);
	}

	private void initViews() {
		LinearLayout titleBar = findViewById(R.id.bar_brightness);
		TextView titleText = findViewById(R.id.tv_title_backlight_brightness);
		titleText.getPaint().setFakeBoldText(true);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 30 dp is converted to pixels through appContext, so onCreate must set appContext before
		// calling initViews.
		titleParams.topMargin = WeatherTool.dpToPx(appContext, 30.0F);
		titleBar.setLayoutParams(titleParams);

		backButton = findViewById(R.id.ibtn_back_repeat);
		button25 = findViewById(R.id.rbtn_25_backlight);
		button25.setText(labels[0]);
		button50 = findViewById(R.id.rbtn_50_backlight);
		button50.setText(labels[1]);
		button75 = findViewById(R.id.rbtn_75_backlight);
		button75.setText(labels[2]);
		button100 = findViewById(R.id.rbtn_100_backlight);
		button100.setText(labels[3]);

		// A stored 25 checks only the first button; any value other than 25, 50, 75 or 100 leaves
		// every button unchecked and every flag false.
		if (MyApplication.getInstance().backlightBrightness == 25) {
			button25.setChecked(true);
			button50.setChecked(false);
			button75.setChecked(false);
			button100.setChecked(false);
			selected25 = true;
			selected50 = false;
			selected75 = false;
			selected100 = false;
		} else if (MyApplication.getInstance().backlightBrightness == 50) {
			button25.setChecked(false);
			button50.setChecked(true);
			button75.setChecked(false);
			button100.setChecked(false);
			selected25 = false;
			selected50 = true;
			selected75 = false;
			selected100 = false;
		} else if (MyApplication.getInstance().backlightBrightness == 75) {
			button25.setChecked(false);
			button50.setChecked(false);
			button75.setChecked(true);
			button100.setChecked(false);
			selected25 = false;
			selected50 = false;
			selected75 = true;
			selected100 = false;
		} else if (MyApplication.getInstance().backlightBrightness == 100) {
			button25.setChecked(false);
			button50.setChecked(false);
			button75.setChecked(false);
			button100.setChecked(true);
			selected25 = false;
			selected50 = false;
			selected75 = false;
			selected100 = true;
		} else {
			button25.setChecked(false);
			button50.setChecked(false);
			button75.setChecked(false);
			button100.setChecked(false);
			selected25 = false;
			selected50 = false;
			selected75 = false;
			selected100 = false;
		}
	}

	/**
	 * Each radio button gets both listeners, but selection is applied in onClick; the back button
	 * gets only the click listener.
	 */
	private void bindListeners() {
		backButton.setOnClickListener(this);
		button25.setOnCheckedChangeListener(this);
		button25.setOnClickListener(this);
		button50.setOnCheckedChangeListener(this);
		button50.setOnClickListener(this);
		button75.setOnCheckedChangeListener(this);
		button75.setOnClickListener(this);
		button100.setOnCheckedChangeListener(this);
		button100.setOnClickListener(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backlight_brightness);
		// Besides serving as the app's current context, the instance is added to MyApplication's
		// activity list before any view work.
		BacklightActivity.appContext = BacklightActivity.this;
		MyApplication.getInstance().currentContext =BacklightActivity.appContext;
		MyApplication.getInstance().getActivities().add(BacklightActivity.this);

		// Order matters: labels must be loaded before initViews sets button text, and buttons must
		// exist before bindListeners attaches to them.
		loadLabels();
		initViews();
		bindListeners();
	}

	@Override
	protected void onDestroy() {
		// Releases the wake lock that onResume requests with true, and drops the idle timeout.
		MyApplication.getInstance().setWakeLock(BacklightActivity.appContext,false);
		messageHandler.removeMessages(1);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the same slide transition as the back button; the try keeps an
		// exception from the cast or transition inside this handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try{
				this.finish();
				((Activity) (BacklightActivity.appContext)).overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_right_out);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Back is consumed here and always leads to CustomSettingsActivity; other keys go on to
		// the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		// The idle timer starts on each resume; restartIdleTimer drops a pending one first, so it
		// never fires twice.
		MyApplication.getInstance().setWakeLock(BacklightActivity.appContext,true);
		restartIdleTimer();
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Stopping cancels any queued timeout, then 3 seconds later checkAppBackground decides
		// whether to rearm it.
		messageHandler.removeMessages(1);
		new Handler().postDelayed(() -> {
			checkAppBackground();
		}, 3000);
		super.onStop();
	}

	private void checkAppBackground() {
		// With screenOff false, the timer restarts only when the app has gone to the background,
		// so moving to another screen of the app does not send this one home. A screen already
		// left never restarts it.
		if (isFinishing()) {
			return;
		}
		if (!MyApplication.getInstance().screenOff) {
			if(WeatherTool.isAppInBackground(BacklightActivity.appContext)){
				restartIdleTimer();
			}
		} else {
			restartIdleTimer();
		}
	}

	private void restartIdleTimer() {
		// Queues message 1 for 57000 ms, 3000 ms less than the 60000 ms used after user
		// interaction.
		messageHandler.removeMessages(1);
		Message timerMessage = messageHandler.obtainMessage(1);
		messageHandler.sendMessageDelayed(timerMessage, 57000L);
	}

	@Override
	public void onUserInteraction() {
		// Every touch or key press rearms the timeout for a full 60 seconds, so the timeout fires
		// only after a minute without input.
		messageHandler.removeMessages(1);
		Message userInteractionMessage = this.messageHandler
				.obtainMessage(1);
		this.messageHandler.sendMessageDelayed(userInteractionMessage,
				60000L);
		super.onUserInteraction();
	}

	// Idle timeout: when connected, sync and disconnect; either way return to the main screen
	private Handler messageHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				// The connected flag of the controller decides between a sync followed by
				// disconnect and a plain return to MainActivity.
				if (BluetoothLeController.getInstance().connected) {
					// The flag is raised before the timer and the sync start, so both see the flow
					// as pending; autoConnect is turned off before the disconnect.
					disconnectPending = true;
					MyApplication.getInstance().autoConnect = false;
					startDisconnectTimer();
					// The sync outcome arrives through handleSyncResponse; the timer started just
					// above covers the case where no 0 result arrives in time.
					BluetoothLeController.getInstance().syncSuccess(result -> handleSyncResponse(result), null);
				} else {
					((Activity) (BacklightActivity.appContext)).startActivity(new Intent(BacklightActivity.appContext, MainActivity.class));
					BacklightActivity.this.finish();
					((Activity) (BacklightActivity.appContext)).overridePendingTransition(R.anim.slide_left_in,
							R.anim.slide_right_out);
				}
			}
			return false;
		}

		private void handleSyncResponse(byte result) {
			// Only a result of 0 ends the flow here; any other result is ignored, leaving the
			// 6-second timer to disconnect and return.
			if (result == 0) {
				// The check-and-clear matches the timer task's, so only one of the two paths goes
				// on to setState(0) and start MainActivity.
				synchronized (BacklightActivity.this) {
					if (!disconnectPending) {
						return;
					}
					disconnectPending = false;
				}
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
				}
				MyApplication.getInstance().setState(0);
				MyApplication.getInstance().alarmDays = new ArrayList<>();
				// runOnUiThread runs the switch at once when already on the UI thread and posts it
				// otherwise.
				runOnUiThread(() -> returnToMainScreen());
			}
		}

		private void returnToMainScreen() {
			((Activity) (BacklightActivity.appContext)).startActivity(new Intent(BacklightActivity.appContext, MainActivity.class));
			BacklightActivity.this.finish();
			((Activity) (BacklightActivity.appContext)).overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
		}
	});

	private void startDisconnectTimer() {
		// A new Timer per timeout; its one task runs once after 6000 ms on the Timer's own thread,
		// hence the runOnUiThread below.
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// True only when the sync callback has not yet finished the flow within 6 seconds;
				// checked and cleared under the activity's lock, as the callback does.
				synchronized (BacklightActivity.this) {
					if (disconnectPending) {
						disconnectPending = false;
						if (timeoutTimer != null) {
							// Cancelling from inside the task stops the Timer's thread after this
							// run; the cancel in handleSyncResponse does the same when the
							// callback wins.
							timeoutTimer.cancel();
						}
						MyApplication.getInstance().alarmDays = new ArrayList<>();
						runOnUiThread(() -> disconnectAndReturn());
					} else {
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
						}
					}
				}
			}

			private void disconnectAndReturn() {
				// With gatt null, connected is left as it is and the screen still goes to
				// MainActivity.
				if (BluetoothLeController.getInstance().gatt != null) {
					BluetoothLeController.getInstance().gatt.disconnect();
					BluetoothLeController.getInstance().connected = false;
				}
				MyApplication.getInstance().setState(0);
				((Activity) (BacklightActivity.appContext)).startActivity(new Intent(BacklightActivity.appContext, MainActivity.class));
				BacklightActivity.this.finish();
				((Activity) (BacklightActivity.appContext)).overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_right_out);
			}
		}, 6000L);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
								 boolean isChecked) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back button only finishes with the slide transition; no branch below matches its id.
		case R.id.ibtn_back_repeat:
			this.finish();
			((Activity) (BacklightActivity.appContext)).overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
			break;
		default:
		}
		if (v.getId() == R.id.rbtn_100_backlight) {
			// A click on the value already chosen does nothing; otherwise the value is stored and
			// exactly one button and one flag are set. For example, with 50 selected, clicking 100
			// stores 100, checks only button100 and sets only selected100.
			if (!selected100) {
				MyApplication.getInstance().backlightBrightness = 100;
				button25.setChecked(false);
				button50.setChecked(false);
				button75.setChecked(false);
				button100.setChecked(true);
				selected25 = false;
				selected50 = false;
				selected75 = false;
				selected100 = true;
			}
		} else if (v.getId() == R.id.rbtn_25_backlight) {
			if (!selected25) {
				MyApplication.getInstance().backlightBrightness = 25;
				button25.setChecked(true);
				button50.setChecked(false);
				button75.setChecked(false);
				button100.setChecked(false);
				selected25 = true;
				selected50 = false;
				selected75 = false;
				selected100 = false;
			}
		} else if (v.getId() == R.id.rbtn_50_backlight) {
			if (!selected50) {
				MyApplication.getInstance().backlightBrightness = 50;
				button25.setChecked(false);
				button50.setChecked(true);
				button75.setChecked(false);
				button100.setChecked(false);
				selected25 = false;
				selected50 = true;
				selected75 = false;
				selected100 = false;
			}
		} else if (v.getId() == R.id.rbtn_75_backlight) {
			if (!selected75) {
				MyApplication.getInstance().backlightBrightness = 75;
				button25.setChecked(false);
				button50.setChecked(false);
				button75.setChecked(true);
				button100.setChecked(false);
				selected25 = false;
				selected50 = false;
				selected75 = true;
				selected100 = false;
			}
		}
	}

}
