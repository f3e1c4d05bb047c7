/*
 * Lets the user pick how long the backlight stays on: 2, 5, 10 or 20, or 0 for the buttonAlwaysOn
 * choice, and stores it in MyApplication's backlightDuration while keeping five radio buttons and
 * five selected flags in step. onCreate loads labels, builds views from the stored value, then
 * binds this activity as listener. Idle time is tracked by message 1 on messageHandler, rearmed on
 * resume, on user interaction and by a check 3 seconds after stop. When it fires while connected,
 * a sync is sent and a 6-second Timer competes with the sync callback through disconnectPending,
 * so the flow ends once on MainActivity.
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

import util.Logger;
import util.WeatherTool;

public class BacklightDurationActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
		View.OnClickListener {

	/**
	 * One flag per button, true only for the checked one; onClick uses them to ignore a click on
	 * the current choice, and none is true when the stored duration matches no button.
	 */
	boolean selected2s = false;
	boolean selected5s = false;
	boolean selected10s = false;
	boolean selected20s = false;
	boolean selectedAlwaysOn = false;

	private RadioButton button2s;
	private RadioButton button5s;
	private RadioButton button10s;
	private RadioButton button20s;
	private RadioButton buttonAlwaysOn;
	private ImageButton backButton;
	/**
	 * Text for the five buttons from R.array.backlight_duration; initViews reads indexes 0 to 4,
	 * so the array must hold at least five entries.
	 */
	private String[] labels;

	/**
	 * Raised when an idle-timeout sync begins; the sync callback and the timer task each test and
	 * clear it under the activity lock, so only the first of them returns to MainActivity.
	 */
	protected boolean disconnectPending;
	private Timer timeoutTimer;

	/**
	 * Static reference to the current instance, assigned in onCreate; used for dp conversion, the
	 * background check, and as the Activity that starts MainActivity and applies transitions.
	 */
	private static Context appContext;

	private void loadLabels() {
		labels = getResources().getStringArray(R.array.backlight_duration);
	}

	private void initViews() {
		LinearLayout titleBar = findViewById(R.id.bar_duration);
		TextView titleText = findViewById(R.id.tv_title_backlight_duration);
		titleText.getPaint().setFakeBoldText(true);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// dpToPx uses appContext, which onCreate assigns before calling initViews; 30 dp becomes
		// the title bar's top margin in pixels.
		titleParams.topMargin = WeatherTool.dpToPx(appContext, 30.0F);
		titleBar.setLayoutParams(titleParams);

		backButton = findViewById(R.id.ibtn_back_repeat);

		button2s = findViewById(R.id.rbtn_2s_backlight);
		button2s.setText(labels[0]);
		button5s = findViewById(R.id.rbtn_5s_backlight);
		button5s.setText(labels[1]);
		button10s = findViewById(R.id.rbtn_10s_backlight);
		button10s.setText(labels[2]);
		button20s = findViewById(R.id.rbtn_20s_backlight);
		button20s.setText(labels[3]);
		buttonAlwaysOn = findViewById(R.id.rbtn_changliang_backlight);
		// The always-on button takes the fifth label, matching the stored value 0 checked below.
		buttonAlwaysOn.setText(labels[4]);

		// Each known value checks exactly one button: 2, 5, 10 and 20 map to the timed buttons and
		// 0 to buttonAlwaysOn; any other value, such as 15, leaves all five unchecked and all
		// flags false.
		if (MyApplication.getInstance().backlightDuration == 2) {//2s
			button2s.setChecked(true);
			button5s.setChecked(false);
			button10s.setChecked(false);
			button20s.setChecked(false);
			buttonAlwaysOn.setChecked(false);
			selected2s = true;
			selected5s = false;
			selected10s = false;
			selected20s = false;
			selectedAlwaysOn = false;
		} else if (MyApplication.getInstance().backlightDuration == 5) {//5s
			button2s.setChecked(false);
			button5s.setChecked(true);
			button10s.setChecked(false);
			button20s.setChecked(false);
			buttonAlwaysOn.setChecked(false);
			selected2s = false;
			selected5s = true;
			selected10s = false;
			selected20s = false;
			selectedAlwaysOn = false;
		} else if (MyApplication.getInstance().backlightDuration == 10) {//10s
			button2s.setChecked(false);
			button5s.setChecked(false);
			button10s.setChecked(true);
			button20s.setChecked(false);
			buttonAlwaysOn.setChecked(false);
			selected2s = false;
			selected5s = false;
			selected10s = true;
			selected20s = false;
			selectedAlwaysOn = false;
		} else if (MyApplication.getInstance().backlightDuration == 20) {//20s
			button2s.setChecked(false);
			button5s.setChecked(false);
			button10s.setChecked(false);
			button20s.setChecked(true);
			buttonAlwaysOn.setChecked(false);
			selected2s = false;
			selected5s = false;
			selected10s = false;
			selected20s = true;
			selectedAlwaysOn = false;
		} else if (MyApplication.getInstance().backlightDuration == 0) {//始终亮
			button2s.setChecked(false);
			button5s.setChecked(false);
			button10s.setChecked(false);
			button20s.setChecked(false);
			buttonAlwaysOn.setChecked(true);
			selected2s = false;
			selected5s = false;
			selected10s = false;
			selected20s = false;
			selectedAlwaysOn = true;
		} else {
			button2s.setChecked(false);
			button5s.setChecked(false);
			button10s.setChecked(false);
			button20s.setChecked(false);
			buttonAlwaysOn.setChecked(false);
			selected2s = false;
			selected5s = false;
			selected10s = false;
			selected20s = false;
			selectedAlwaysOn = false;
		}
	}

	/**
	 * Selection is applied in onClick; the checked-change listener is attached too, while the back
	 * button gets only the click listener.
	 */
	private void bindListeners() {
		backButton.setOnClickListener(this);
		button2s.setOnCheckedChangeListener(this);
		button2s.setOnClickListener(this);
		button5s.setOnCheckedChangeListener(this);
		button5s.setOnClickListener(this);
		button10s.setOnCheckedChangeListener(this);
		button10s.setOnClickListener(this);
		button20s.setOnCheckedChangeListener(this);
		button20s.setOnClickListener(this);
		buttonAlwaysOn.setOnCheckedChangeListener(this);
		buttonAlwaysOn.setOnClickListener(this);

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backlight_duration);
		// Assigned first because initViews needs it; the instance also becomes the app's current
		// context and joins MyApplication's activity list.
		BacklightDurationActivity.appContext = BacklightDurationActivity.this;
		MyApplication.getInstance().currentContext =BacklightDurationActivity.appContext;
		MyApplication.getInstance().getActivities().add(BacklightDurationActivity.this);

		// Labels must load before initViews sets button text, and initViews must create the
		// buttons before bindListeners attaches to them.
		loadLabels();
		initViews();
		bindListeners();
	}

	@Override
	protected void onDestroy() {
		// Releases the wake lock that onResume requests with true, and drops the idle timeout.
		MyApplication.getInstance().setWakeLock(BacklightDurationActivity.appContext,false);
		messageHandler.removeMessages(1);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishing with the slide transition mirrors the back button; the try stops an exception
		// from the cast or transition from leaving the key handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try{
				this.finish();
				((Activity) (BacklightDurationActivity.appContext)).overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_right_out);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Consumes Back, which always returns to CustomSettingsActivity; other keys go on to the
		// default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		// Requests the wake lock that onDestroy releases, and starts a fresh 57-second timeout
		// each time the screen resumes.
		MyApplication.getInstance().setWakeLock(BacklightDurationActivity.appContext,true);
		restartIdleTimer();
		super.onResume();
	}

	@Override
	protected void onStop() {
		// The timeout is cancelled while stopped; 3 seconds later checkAppBackground decides
		// whether to queue it again.
		messageHandler.removeMessages(1);
		new Handler().postDelayed(() -> {
			checkAppBackground();
		}, 3000);
		super.onStop();
	}

	private void checkAppBackground() {
		// With screenOff false, the timer restarts only once the app is in the background, so
		// moving to another screen of the app does not send this one home. A screen already left
		// never restarts it.
		if (isFinishing()) {
			return;
		}
		if (!MyApplication.getInstance().screenOff) {
			if(WeatherTool.isAppInBackground(BacklightDurationActivity.appContext)){
				restartIdleTimer();
			}
		} else {
			restartIdleTimer();
		}
	}

	private void restartIdleTimer() {
		// Removing first keeps a single message 1 queued, so the timeout fires once, 57000 ms
		// after the latest call.
		messageHandler.removeMessages(1);
		Message timerMessage = messageHandler.obtainMessage(1);
		messageHandler.sendMessageDelayed(timerMessage, 57000L);
	}

	@Override
	public void onUserInteraction() {
		// Any user input replaces the queued timeout with one 60000 ms away, so the timeout needs
		// a full minute without input.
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
				// The connected flag decides between sync then disconnect and a plain return to
				// MainActivity.
				if (BluetoothLeController.getInstance().connected) {
					// Raised before the timer and the sync start so neither can miss the pending
					// flow; autoConnect is switched off before disconnecting.
					disconnectPending = true;
					MyApplication.getInstance().autoConnect = false;
					startDisconnectTimer();
					// handleSyncResponse receives the sync result; the 6-second timer started
					// above finishes the flow if a 0 result does not come first.
					BluetoothLeController.getInstance().syncSuccess(result -> handleSyncResponse(result), null);
				} else {
					((Activity) (BacklightDurationActivity.appContext)).startActivity(new Intent(BacklightDurationActivity.appContext, MainActivity.class));
					BacklightDurationActivity.this.finish();
					((Activity) (BacklightDurationActivity.appContext)).overridePendingTransition(R.anim.slide_left_in,
							R.anim.slide_right_out);
				}
			}
			return false;
		}

		private void handleSyncResponse(byte result) {
			// Any result other than 0 is ignored here, leaving the timer to disconnect and go to
			// MainActivity after 6 seconds.
			if (result == 0) {
				Logger.log("BacklightDurationActivity","sendfinshreturn");
				// Same lock and flag as the timer task, so at most one path resets state with
				// setState(0) and starts MainActivity.
				synchronized (BacklightDurationActivity.this) {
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
				// alarmDays is replaced with an empty list before the switch; runOnUiThread runs
				// it directly on the UI thread or posts it from any other.
				runOnUiThread(() -> returnToMainScreen());
			}
		}

		private void returnToMainScreen() {
			((Activity) (BacklightDurationActivity.appContext)).startActivity(new Intent(BacklightDurationActivity.appContext, MainActivity.class));
			BacklightDurationActivity.this.finish();
			((Activity) (BacklightDurationActivity.appContext)).overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
		}
	});

	private void startDisconnectTimer() {
		// A new Timer per timeout; its single task runs once after 6000 ms on the Timer's own
		// thread, which is why the activity switch goes through runOnUiThread.
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Still true only when the sync callback did not finish the flow within 6 seconds;
				// checked and cleared under the activity's lock, as the callback does.
				synchronized (BacklightDurationActivity.this) {
					if (disconnectPending) {
						disconnectPending = false;
						if (timeoutTimer != null) {
							// Cancelling inside the running task lets the Timer's thread end after
							// this run; the callback's cancel does the same when it wins the race.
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

			// Runs on the UI thread after a timeout; unlike the sync path it also disconnects GATT
			// before setState(0).
			private void disconnectAndReturn() {
				// The connected flag is cleared only when a GATT connection exists to disconnect.
				if (BluetoothLeController.getInstance().gatt != null) {
					BluetoothLeController.getInstance().gatt.disconnect();
					BluetoothLeController.getInstance().connected = false;
				}
				MyApplication.getInstance().setState(0);
				((Activity) (BacklightDurationActivity.appContext)).startActivity(new Intent(BacklightDurationActivity.appContext, MainActivity.class));
				BacklightDurationActivity.this.finish();
				((Activity) (BacklightDurationActivity.appContext)).overridePendingTransition(R.anim.slide_left_in,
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
			// The back button finishes with the slide transition; its id matches none of the radio
			// branches below.
			case R.id.ibtn_back_repeat:
				this.finish();
				((Activity) (BacklightDurationActivity.appContext)).overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_right_out);
				break;
			default:
		}
		if (v.getId() == R.id.rbtn_10s_backlight) {
			// A click on the duration already chosen changes nothing; otherwise the value is
			// stored and only the clicked button and flag are set. For example, with 5 selected,
			// clicking 10 stores 10, checks only button10s and sets only selected10s.
			if (!selected10s) {
				MyApplication.getInstance().backlightDuration = 10;
				button2s.setChecked(false);
				button5s.setChecked(false);
				button10s.setChecked(true);
				button20s.setChecked(false);
				buttonAlwaysOn.setChecked(false);
				selected2s = false;
				selected5s = false;
				selected10s = true;
				selected20s = false;
				selectedAlwaysOn = false;
			}
		} else if (v.getId() == R.id.rbtn_20s_backlight) {
			if (!selected20s) {
				MyApplication.getInstance().backlightDuration = 20;
				button2s.setChecked(false);
				button5s.setChecked(false);
				button10s.setChecked(false);
				button20s.setChecked(true);
				buttonAlwaysOn.setChecked(false);
				selected2s = false;
				selected5s = false;
				selected10s = false;
				selected20s = true;
				selectedAlwaysOn = false;
			}
		} else if (v.getId() == R.id.rbtn_2s_backlight) {
			if (!selected2s) {
				MyApplication.getInstance().backlightDuration = 2;
				button2s.setChecked(true);
				button5s.setChecked(false);
				button10s.setChecked(false);
				button20s.setChecked(false);
				buttonAlwaysOn.setChecked(false);
				selected2s = true;
				selected5s = false;
				selected10s = false;
				selected20s = false;
				selectedAlwaysOn = false;
			}
		} else if (v.getId() == R.id.rbtn_5s_backlight) {
			if (!selected5s) {
				MyApplication.getInstance().backlightDuration = 5;
				button2s.setChecked(false);
				button5s.setChecked(true);
				button10s.setChecked(false);
				button20s.setChecked(false);
				buttonAlwaysOn.setChecked(false);
				selected2s = false;
				selected5s = true;
				selected10s = false;
				selected20s = false;
				selectedAlwaysOn = false;
			}
		} else if (v.getId() == R.id.rbtn_changliang_backlight) {//始终亮
			// Choosing the always-on button stores 0, the same value initViews maps back to
			// buttonAlwaysOn.
			if (!selectedAlwaysOn) {
				MyApplication.getInstance().backlightDuration = 0;
				button2s.setChecked(false);
				button5s.setChecked(false);
				button10s.setChecked(false);
				button20s.setChecked(false);
				buttonAlwaysOn.setChecked(true);
				selected2s = false;
				selected5s = false;
				selected10s = false;
				selected20s = false;
				selectedAlwaysOn = true;
			}
		}
	}

}
