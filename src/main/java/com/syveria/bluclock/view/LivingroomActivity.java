/*
 * Shows the menu for one clock device and returns to MainActivity after a Bluetooth sync
 * handshake. The device name, MAC and type come from the intent extras or from MyApplication, and
 * the type picks the list items. Taps open setup, alarm, custom, time zone or delete screens. The
 * alarm item first reads the device config and unpacks its bytes into MyApplication fields.
 * Leaving by the back button, the Back key or the idle message sends syncSuccess and starts a 5 s
 * watchdog. A reply of 0 clears waiting, cancels the watchdog and opens MainActivity. If waiting
 * is still set when the watchdog fires, it disconnects gatt and leaves. waiting, timeoutTimer and
 * progressDialog are shared by Timer threads, Bluetooth callbacks and the UI thread.
 */
package com.syveria.bluclock.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ui.adapter.MoreListAdapter;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;

import java.util.Timer;
import java.util.TimerTask;

import util.Logger;
import util.WeatherTool;

public class LivingroomActivity extends BaseActivity {

	private ImageButton backBtn;
	private ListView itemsListView;
	private TextView tv_title;
	private String livingroom;
	private String mac;
	/**
	 * 2 selects the item1_livingroom list, with time zone at position 3 and delete at 4. Values
	 * below 2 select item_livingroom, with delete at 3. Any other value sets no adapter.
	 */
	private int livingroomType;
	/**
	 * True while a sync request is outstanding. A 0 reply or the watchdog clears it, and the
	 * watchdog acts only while it is true.
	 */
	private boolean waiting;
	/**
	 * Each startTimeoutTimer call replaces this field, so the reply handlers cancel the most
	 * recently started watchdog.
	 */
	private Timer timeoutTimer;
	protected Dialog progressDialog;
	private static Context context;

	/**
	 * Message 1 is the idle message queued by scheduleTimeout and onUserInteraction. The callback
	 * returns false, so Handler's own handleMessage also runs.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// When connected, it turns autoConnect off, marks a sync as pending and starts the
				// 5 s watchdog before sending. When not connected, it leaves at once with no
				// handshake.
				if (BluetoothLeController.getInstance().connected) {
					waiting = true;
					MyApplication.getInstance().autoConnect = false;
					startTimeoutTimer();
					BluetoothLeController.getInstance().syncSuccess(data -> onFinishResult(data), null);
				} else {
					goToMainActivity();
				}
				break;
			default:
				break;
			}
			return false;
		}

		private void onFinishResult(byte data) {
			// Only a reply of 0 ends the wait. Any other byte leaves waiting true, so the watchdog
			// takes over after 5 s.
			if (data == 0) {
				Logger.log("LivingroomActivity", "sendfinshreturn");
				waiting = false;
				if (getTimeoutTimer() != null) {
					getTimeoutTimer().cancel();
				}
				// runOnUiThread runs the navigation at once on the UI thread, or posts it there
				// from any other thread.
				runOnUiThread(() -> goToMainActivity());
			}
		}

		private void goToMainActivity() {
			MyApplication.getInstance().setState(0);
			((Activity) getContext()).startActivity(new Intent(getContext(), MainActivity.class));
			LivingroomActivity.this.finish();
			((Activity) getContext()).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
		}
	});

	private void bindListeners() {
		backBtn.setOnClickListener(v -> onSyncClick(v));
		itemsListView
				.setOnItemClickListener((parent, view, position, id) -> onItemSelected(parent, view, position, id));
	}

	/**
	 * Positions follow the adapter chosen in initViews. 0 is setup, 1 is alarms and 2 is custom
	 * settings for every type. 3 and 4 depend on livingroomType.
	 */
	private void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
		case 0:
			Intent intent1 = new Intent(context, SetupDevicesActivity.class);
			Bundle data1 = new Bundle();
			data1.putString("title", livingroom);

			intent1.putExtras(data1);
			((Activity) context).startActivity(intent1);
			((Activity) context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		// The loading dialog is dismissed by dialogTimer after 10 s unless a config reply cancels
		// that timer first. The config read is sent 300 ms later on another Timer thread.
		case 1:
			if (context != null) {
				progressDialog = WeatherTool.createLoadingDialog(context);
				progressDialog.show();
			}
			Timer dialogTimer = new Timer();
			dialogTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					runOnUiThread(() -> {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					});
				}

			}, 10000);

			new Timer().schedule(new TimerTask() {

				@Override
				public void run() {
					BluetoothLeController.getInstance().syncReadConfig(data -> onSyncData(dialogTimer, data), null);
				}

				// The loop visits only indices that exist in bs, so a short reply updates only the
				// fields it covers. bs[3] holds flags: unit is bit 0, date format bit 1, time
				// format bit 2, auto mode bit 3 and key tone bit 6. For example, 0x45 gives unit
				// 1, dateFormat 0, timeFormat 1, autoMode 0 and keyTone 1. bs[6] and bs[10] hold
				// an alarm's on bit (bit 7) and day bits 0 to 6. bs[7..9] and bs[11..13] hold
				// snooze, minute and hour, read unsigned through & 0xFF.
				private void onSyncData(Timer dialogTimer, byte[] bs) {
					if (dialogTimer != null) {
						dialogTimer.cancel();
					}
					for (int i = 0; i < bs.length; i++) {
						if (i == 3) {
							MyApplication.getInstance().unit = (bs[3] & 0x01) == 0 ? 0 : 1;
							MyApplication.getInstance().dateFormat = (bs[3] & 0x02) == 0 ? 0 : 1;
							MyApplication.getInstance().timeFormat = (bs[3] & 0x04) == 0 ? 0 : 1;
							MyApplication.getInstance().autoMode = (bs[3] & 0x08) == 0 ? 0 : 1;
							MyApplication.getInstance().keyTone = (bs[3] & 0x40) == 0 ? 0 : 1;
						} else if (i == 6) {
							MyApplication.getInstance().alarm1State = (bs[6] & 0x80) == 0 ? 0 : 1;
							MyApplication.getInstance().alarm1Day6 = (bs[6] & 0x40) == 0 ? 0 : 1;
							MyApplication.getInstance().alarm1Day5 = (bs[6] & 0x20) == 0 ? 0 : 1;
							MyApplication.getInstance().alarm1Day4 = (bs[6] & 0x10) == 0 ? 0 : 1;
							MyApplication.getInstance().alarm1Day3 = (bs[6] & 0x08) == 0 ? 0 : 1;
							MyApplication.getInstance().alarm1Day2 = (bs[6] & 0x04) == 0 ? 0 : 1;
							MyApplication.getInstance().alarm1Day1 = (bs[6] & 0x02) == 0 ? 0 : 1;
							MyApplication.getInstance().alarm1Day0 = (bs[6] & 0x01) == 0 ? 0 : 1;
						} else if (i == 7) {
							MyApplication.getInstance().alarm1Snooze = (bs[7] & 0xFF);
						} else if (i == 8) {
							MyApplication.getInstance().alarm1Minute = (bs[8] & 0xFF);
						} else if (i == 9) {
							MyApplication.getInstance().alarm1Hour = (bs[9] & 0xFF);
						} else if (i == 10) {
							MyApplication.getInstance().alarm2State = (bs[10] & 0x80) == 0 ? 0 : 1;
							MyApplication.getInstance().alarm2Day6 = (bs[10] & 0x40) == 0 ? 0 : 1;
							MyApplication.getInstance().alarm2Day5 = (bs[10] & 0x20) == 0 ? 0 : 1;
							MyApplication.getInstance().alarm2Day4 = (bs[10] & 0x10) == 0 ? 0 : 1;
							MyApplication.getInstance().alarm2Day3 = (bs[10] & 0x08) == 0 ? 0 : 1;
							MyApplication.getInstance().alarm2Day2 = (bs[10] & 0x04) == 0 ? 0 : 1;
							MyApplication.getInstance().alarm2Day1 = (bs[10] & 0x02) == 0 ? 0 : 1;
							MyApplication.getInstance().alarm2Day0 = (bs[10] & 0x01) == 0 ? 0 : 1;
						} else if (i == 11) {
							MyApplication.getInstance().alarm2Snooze = (bs[11] & 0xFF);
						} else if (i == 12) {
							MyApplication.getInstance().alarm2Minute = (bs[12] & 0xFF);
						} else if (i == 13) {
							MyApplication.getInstance().alarm2Hour = (bs[13] & 0xFF);
						} else if (i == 4) {
							// The raw byte is scaled by 1.25 and truncated, so 80 gives 100. The
							// byte is signed here, so raw values 128 to 255 come out negative.
							MyApplication.getInstance().backlightBrightness = (int) (bs[4] * 1.25);
						} else if (i == 5) {
							// Stored as the signed byte, without the & 0xFF mask that the alarm
							// fields use.
							MyApplication.getInstance().backlightDuration = bs[5];
						}
					}
					// The settings screen opens only after every field has been written.
					runOnUiThread(() -> openAlarmSettings());
				}

				private void openAlarmSettings() {
					if (progressDialog != null && progressDialog.isShowing() == true) {
						progressDialog.dismiss();
					}
					Intent intent = new Intent(getContext(), AlarmSettingsActivity.class);
					Bundle data = new Bundle();
					data.putString("title", livingroom);
					intent.putExtras(data);
					((Activity) getContext()).startActivity(intent);
					((Activity) getContext()).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				}
			}, 300);
			break;
		case 2:
			Intent intent3 = new Intent(context, CustomSettingsActivity.class);
			Bundle data3 = new Bundle();
			data3.putString("title", livingroom);
			intent3.putExtras(data3);
			((Activity) context).startActivity(intent3);
			((Activity) context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		// Time zone settings exist only for type 2. For lower types this position is the delete
		// screen, which gets the title and MAC.
		case 3:
			if (livingroomType == 2) {
				Intent intent4 = new Intent(context, TimeZoneSettingsActivity.class);
				((Activity) context).startActivity(intent4);
				((Activity) context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			} else if (livingroomType < 2) {
				Intent intent5 = new Intent(context, DeleteDeviceActivity.class);
				Bundle data5 = new Bundle();
				data5.putString("title", livingroom);
				data5.putString("mac", mac);
				intent5.putExtras(data5);
				((Activity) context).startActivity(intent5);
				((Activity) context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			}
			break;
		// Only the type 2 list has a fifth item. It is the delete screen.
		case 4:
			if (livingroomType == 2) {
				Intent intent5 = new Intent(context, DeleteDeviceActivity.class);
				Bundle data5 = new Bundle();
				data5.putString("title", livingroom);
				data5.putString("mac", mac);
				intent5.putExtras(data5);
				((Activity) context).startActivity(intent5);
				((Activity) context).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Back button handler. Unlike the Back key, it sends syncSuccess 300 ms later whether or not a
	 * device is connected, so when no 0 reply arrives the 5 s watchdog decides.
	 */
	private void onSyncClick(View source) {
		MyApplication.getInstance().autoConnect = false;
		MyApplication.getInstance().setState(0);
		waiting = true;
		startTimeoutTimer();
		if (progressDialog == null) {
			progressDialog = WeatherTool.createLoadingDialog(context);
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				BluetoothLeController.getInstance().syncSuccess(data -> onSyncResult(data), null);
			}

			private void onSyncResult(byte data) {
				if (data == 0) {
					waiting = false;
					if (getTimeoutTimer() != null) {
						getTimeoutTimer().cancel();
					}
					runOnUiThread(() -> navigateToMain());
				}
			}

			private void navigateToMain() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				MyApplication.getInstance().setState(0);
				((Activity) getContext()).startActivity(new Intent(getContext(), MainActivity.class));
				LivingroomActivity.this.finish();
				((Activity) getContext()).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}
		}, 300);
	}

	private void initViews() {
		// Screens that return here start it without extras; the open device's values are used then.
		Bundle extras = getIntent().getExtras();
		livingroom = extras != null ? extras.getString("livingroom") : MyApplication.getInstance().deviceName;
		mac = extras != null ? extras.getString("mac") : MyApplication.getInstance().currentMac;
		// Without extras, the type comes from selectedDevice, so that object must be non-null on
		// that path.
		livingroomType = extras != null ? extras.getInt("type") : MyApplication.getInstance().selectedDevice.getType();

		LinearLayout titleBar = (LinearLayout) findViewById(R.id.bar_clock);
		tv_title = (TextView) findViewById(R.id.tv_title_clock);
		tv_title.getPaint().setFakeBoldText(true);

		// set this page top view
		LinearLayout.LayoutParams titleBarParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleBarParams.topMargin = WeatherTool.dpToPx(context, 30.0F);
		titleBar.setLayoutParams(titleBarParams);
		backBtn = (ImageButton) findViewById(R.id.ibtn_back_clock);
		itemsListView = (ListView) findViewById(R.id.lv_clock);
		// tv_title is not set from livingroom here. onResume sets it from
		// MyApplication.deviceName.
		if (livingroomType == 2) {
			itemsListView.setAdapter(new MoreListAdapter(context, context.getResources().getStringArray(R.array.item1_livingroom)));
		} else if (livingroomType < 2) {
			itemsListView.setAdapter(new MoreListAdapter(context, context.getResources().getStringArray(R.array.item_livingroom)));
		}
	}

	/**
	 * The task runs 5000 ms after this call. If waiting is still true, it clears it, hides the
	 * dialog, and, only when gatt exists, disconnects, marks the controller not connected and
	 * opens MainActivity. With no gatt, it navigates nowhere. If waiting is already false, it only
	 * cancels the timer.
	 */
	private void startTimeoutTimer() {
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (waiting) {
					waiting = false;
					if (getTimeoutTimer() != null) {
						getTimeoutTimer().cancel();
					}
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (BluetoothLeController.getInstance().gatt != null) {
						BluetoothLeController.getInstance().gatt.disconnect();
						BluetoothLeController.getInstance().connected = false;
						MyApplication.getInstance().setState(0);
						((Activity) getContext()).startActivity(new Intent(getContext(), MainActivity.class));
						LivingroomActivity.this.finish();
						((Activity) getContext()).overridePendingTransition(R.anim.slide_left_in,
								R.anim.slide_right_out);
					}

				} else {
					if (getTimeoutTimer() != null) {
						getTimeoutTimer().cancel();
					}
				}
			}
		}, 5000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_livingroom);
		context = this;
		MyApplication.getInstance().getActivities().add(this);
		// Both values are written on each onCreate. onResume writes currentContext again.
		MyApplication.getInstance().currentContext = context;
		MyApplication.getInstance().deviceType = 1;
		initViews();
		bindListeners();
	}

	@Override
	protected void onDestroy() {
		// Releases the wake lock that onResume takes.
		MyApplication.getInstance().setWakeLock(context, false);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				if (progressDialog == null) {
					progressDialog = WeatherTool.createLoadingDialog(context);
				}
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
				MyApplication.getInstance().setState(0);
				MyApplication.getInstance().autoConnect = false;
				waiting = true;
				// The watchdog starts before the sync is sent, so a missing reply still ends the
				// wait after 5 s.
				startTimeoutTimer();
				if (BluetoothLeController.getInstance().connected) {
					BluetoothLeController.getInstance().syncSuccess(data -> onReturnResult(data), null);
				} else {
					// No sync is sent, so the watchdog has nothing to wait for.
					waiting = false;
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					MyApplication.getInstance().setState(0);
					((Activity) context).startActivity(new Intent(context, MainActivity.class));
					LivingroomActivity.this.finish();
					((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Back is consumed, so it does not close the screen while the sync is pending.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The reply to the Back key's sync. It mirrors the idle path: only 0 cancels the watchdog and
	 * leaves.
	 */
	private void onReturnResult(byte data) {
		if (data == 0) {
			Logger.log("LivingroomActivity", "sendfinshreturn");
			waiting = false;
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			runOnUiThread(() -> returnToMain());
		}
	}

	private void returnToMain() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		MyApplication.getInstance().setState(0);
		((Activity) context).startActivity(new Intent(context, MainActivity.class));
		LivingroomActivity.this.finish();
		((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	@Override
	protected void onResume() {
		// Each resume restarts the 57 s idle countdown, takes the wake lock, turns autoConnect
		// back on and refreshes the title from the current device name.
		MyApplication.getInstance().currentContext = context;
		scheduleTimeout();
		MyApplication.getInstance().setWakeLock(context, true);
		MyApplication.getInstance().autoConnect = true;
		tv_title.setText(MyApplication.getInstance().deviceName);
		super.onResume();
	}

	/**
	 * Posts the idle message 57 s out, replacing a pending one; onUserInteraction replaces it with
	 * a 60 s delay on every touch.
	 */
	private void scheduleTimeout() {
		handler.removeMessages(1);
		Message msg = handler.obtainMessage(1);
		handler.sendMessageDelayed(msg, 57000);
	}

	@Override
	protected void onStop() {
		// The pending idle message is dropped while the screen is stopped; 3 s later it is posted
		// again only if the screen is locked or the app is in the background, and the screen is
		// not finishing.
		handler.removeMessages(1);
		// new Handler() is built on the UI thread here, so the check runs there after 3 s.
		new Handler().postDelayed(() -> rescheduleTimeoutIfHidden(), 3000);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onStop();
	}

	/**
	 * Called 3 s after onStop. It re-arms the idle message only when the screen is not finishing
	 * and the device screen is off or the app is in the background.
	 */
	private void rescheduleTimeoutIfHidden() {
		if (!isFinishing() && (MyApplication.getInstance().screenOff || WeatherTool.isAppInBackground(context))) {
			scheduleTimeout();
		}
	}

	@Override
	public void onUserInteraction() {
		// Every key, touch or trackball event pushes the idle message 60 s further out, so it
		// fires only after a full minute with no input.
		handler.removeMessages(1);
		Message msg = handler.obtainMessage(1);
		handler.sendMessageDelayed(msg, 60000);
		super.onUserInteraction();
	}

	/**
	 * Static, so the inner Timer tasks and the handler callback reach the activity stored in
	 * onCreate.
	 */
	private static Context getContext() {
		return context;
	}

	private Timer getTimeoutTimer() {
		return timeoutTimer;
	}

}
