/*
 * Asks for the password of the device in MyApplication.currentPairingDevice and compares it with
 * the one the device returned, then pushes time and weather to it over BluetoothLeController. A
 * match registers the device with DeviceManager and starts a chain of sends: an optional time-zone
 * read, the time, then current weather, forecast and update time when both are cached, and a final
 * success command. Each step is started by a short Timer delay after the previous reply. One
 * shared waiting flag and one 5 s timeout timer guard every step: a good reply clears them, and
 * silence drops the GATT link. Skipping, the back key, an idle timeout and a disconnect all lead
 * back to PairingActivity.
 */
package com.syveria.bluclock.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;

import app.weather.model.CurrentWeather;
import bluetooth.device.DeviceListenerRegistry;
import bluetooth.device.DeviceManager;

import util.Logger;
import util.WeatherTool;

import java.util.Timer;
import java.util.TimerTask;

public class OlddeviceActivity extends BaseActivity {
	/**
	 * Separate 5 s watchdog used only by abandonAndGo; it works with lastRetImmPending rather than
	 * waiting, so it can run alongside timeoutTimer.
	 */
	private Timer pairingTimer;
	private Context context;
	private String mac;
	private String bluetoothName;
	/**
	 * Intent extra "type". A value of 2 makes dispatchType read the time zone before sending time;
	 * any other value, including 0 when the extra is absent, sends time without a city.
	 */
	private int type;
	/**
	 * Password the device reported, copied from MyApplication.newPassword at confirm time and
	 * saved into the paired device on a match.
	 */
	private String returnedPassword;
	/**
	 * The three dialogs are created once and reused; later calls show them again with fresh
	 * content views.
	 */
	private AlertDialog abandonDialog;
	private AlertDialog disConDialog;
	private AlertDialog newDialog;
	protected Dialog loadingDialog;
	private EditText pwdEditText;
	private ImageButton backButton;
	private ImageButton pwdButton;
	/**
	 * Set before each Bluetooth request and cleared by its accepted reply; the timeout task checks
	 * it after 5 s to decide whether the device went silent.
	 */
	protected boolean waiting;
	/**
	 * True between the abandon success command and its zero reply; the pairing timer disconnects
	 * only while it is still set.
	 */
	protected boolean lastRetImmPending;
	private Button confirmButton;

	/**
	 * Message 1 is the idle timeout posted by startIdleTimer and onUserInteraction. When still
	 * connected, it sends a success command under the watchdog and moves to PairingActivity only
	 * on a zero reply. A non-zero reply leaves waiting set, so the watchdog disconnects and, with
	 * returnToPairing set, navigates instead. Returning false leaves the message to the Handler's
	 * own handleMessage.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				if (BluetoothLeController.getInstance().connected) {
					waiting = true;
					// returnToPairing makes the watchdog navigate to pairing if this command goes
					// unanswered.
					MyApplication.getInstance().returnToPairing = true;
					startTimeoutTimer();
					BluetoothLeController.getInstance().syncSuccess(b -> {

						if (b == 0) {

							waiting = false;
							cancelTimeoutTimer();

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									((Activity) context)
											.startActivity(new Intent(
													context,
													PairingActivity.class));
									finish();
									((Activity) context)
											.overridePendingTransition(
													R.anim.slide_left_in,
													R.anim.slide_right_out);
									// On this path refreshEnabled is set only after a zero reply.
									PairingActivity.refreshEnabled = true;

								}
							});
						}

					}, null);
				} else {
					((Activity) context).startActivity(new Intent(
							context, PairingActivity.class));
					finish();
					((Activity) context).overridePendingTransition(
							R.anim.slide_left_in, R.anim.slide_right_out);
				}
			}
			return false;
		}
	});

	/**
	 * Only one timeout runs at a time, because startTimeoutTimer cancels any earlier timer before
	 * creating a new one.
	 */
	private Timer timeoutTimer;

	private void cancelPairingTimer() {
		if (pairingTimer != null) {
			pairingTimer.cancel();
			pairingTimer = null;
		}
	}

	private void dismissLoadingDialog() {
		// Nulling after dismiss makes repeated calls harmless; a dialog that exists but is hidden
		// is kept.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Restarts the idle countdown only while the screen is not finishing and the user cannot see
	 * it, with the screen off or the app in the background.
	 */
	private void maybeStartIdleTimer() {
		if (!isFinishing() && (MyApplication.getInstance().screenOff
				|| WeatherTool.isAppInBackground(context))) {
			startIdleTimer();
		}
	}

	/**
	 * Reply to syncReadTimeZone; data must hold at least six bytes. Clearing waiting first stops
	 * the watchdog before the follow-up send.
	 */
	private void onTimeZoneReceived(byte[] data) {
		waiting = false;
		cancelTimeoutTimer();
		// Bit 0 of data[3] selects whether the clock already has a city; bit 1 is kept as the
		// setting flag, stored as 0 or 1.
		MyApplication.getInstance().timeZoneMode = data[3] & 1;
		MyApplication.getInstance().timeZoneFlag = (data[3] >> 1) & 1;
		// The city index is 12 bits: the low nibble of data[5] is the high part and data[4] the
		// low byte, both masked so negative bytes do not sign-extend. Example: data[5]=0x01 and
		// data[4]=(byte)0x2C give 0x100 | 0x2C = 300.
		MyApplication.getInstance().timeZoneCityIndex = ((data[5] << 8) & 0xf00) | (data[4] & 0x0ff);

			// A 200 ms pause on a Timer thread separates the reply from the next command.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					if (MyApplication.getInstance().timeZoneMode == 0) {

						// An index past the end of cityTimeZones falls back to the first city instead
						// of throwing; an empty list still fails at the get below.
						if (MyApplication.getInstance().timeZoneCityIndex > MyApplication.getInstance().cityTimeZones.size() - 1) {
							MyApplication.getInstance().timeZoneCityIndex = 0;
						}
						String setCity = MyApplication.getInstance().cityTimeZones.get(MyApplication.getInstance().timeZoneCityIndex);
						// Mode 0 sends the stored city name with the time; any other mode sends
						// the time with no city.
						sendTime(setCity);

					} else {
						sendTime(null);
					}
				}
			}, 200);
		}

	/**
	 * Click handlers for the new-device dialog: yes returns to pairing; no opens MainActivity and
	 * sets returnToWeather.
	 */
	private void goToPairing(View view) {
		((Activity) context).startActivity(new Intent(
				context, PairingActivity.class));
		finish();
		((Activity) context).overridePendingTransition(
				R.anim.slide_left_in, R.anim.slide_right_out);
	}

	private void goToMain(View view) {
		((Activity) context)
				.startActivity(new Intent(context,
						MainActivity.class));
		finish();
		((Activity) context).overridePendingTransition(
				R.anim.slide_left_in, R.anim.slide_right_out);
		MyApplication.getInstance().returnToWeather = true;
	}

	private void clearPassword(View view) {
		pwdEditText.setText("");
	}

	/**
	 * Reply to the skip success command. Only a zero result clears the watchdog and resets the app
	 * state; otherwise the watchdog still fires after 5 s.
	 */
	private void onSkipFinished(byte b) {
		if (b == 0) {
			waiting = false;
			PairingActivity.refreshEnabled = true;
			cancelTimeoutTimer();
			MyApplication.getInstance().setState(0);
		}
	}

	/**
	 * With text in the password box, skipping asks for confirmation through the abandon dialog.
	 * With an empty box, it sends a success command and leaves for PairingActivity at once,
	 * without waiting for the reply.
	 */
	private void onSkipClick(View view) {
		String pwdstr = pwdEditText.getText().toString();
		if (!TextUtils.isEmpty(pwdstr)) {
			String txt = getResources()
					.getString(R.string.tip_abandon_old);
			String yes = getResources()
					.getString(R.string.toast_yes);
			String no = getResources().getString(R.string.toast_no);
			showConfirmDialog(context, txt, yes, no,
					PairingActivity.class);
		} else {
			MyApplication.getInstance().returnToPairing = true;
			// waiting and returnToPairing arm the watchdog, so an unanswered command still
			// disconnects.
			waiting = true;
			startTimeoutTimer();

			BluetoothLeController.getInstance()
					.syncSuccess(b -> onSkipFinished(b), null);
			((Activity) context).startActivity(new Intent(
					context, PairingActivity.class));
			((Activity) context).finish();
			((Activity) context).overridePendingTransition(
					R.anim.slide_left_in, R.anim.slide_right_out);

		}
	}

	private void showPasswordError() {
		dismissLoadingDialog();
		WeatherTool.showInfoDialog(context,
				getResources().getString(R.string.tip_error_old),
						getResources().getString(R.string.toast_ok));
	}

	/**
	 * Confirm-button handler; it does nothing when the link is down, so no loading dialog appears
	 * then. On a match, the loading dialog stays up until the send chain ends or the watchdog
	 * dismisses it.
	 */
	private void verifyPassword(View view) {
		if (!BluetoothLeController.getInstance().connected) {
			return;
		}
		// Cleared so that a timeout during the send chain does not show the new-device dialog.
		MyApplication.getInstance().showNewDevicePrompt = false;
		loadingDialog = WeatherTool.createLoadingDialog(context);
		loadingDialog.show();

		// 下位机密码
		returnedPassword = MyApplication.getInstance().newPassword;
		// 上位机输入密码
		String userInput = pwdEditText.getText().toString();

		// Shorter inputs are padded with NUL characters to six, so "123" is compared as
		// "123\0\0\0"; inputs of six or more characters are compared as typed.
		if (userInput.length() < 6) {
			StringBuilder sb = new StringBuilder();
			sb.append(userInput);
			String noStr = new String(new byte[] {0});
			int diff = 6 - userInput.length();
			for (int i = 0; i < diff; i++) {
				sb.append(noStr);

			}
			userInput = sb.toString();
		}

		Logger.debug("OlddeviceActivity", "下位机返回密码：******"
				+ "  上位机输入密码：******");
		// A match stores the name, the password and error 0 on the current pairing device and
		// registers it with DeviceManager.
		if (userInput.equals(returnedPassword)) {
			MyApplication.getInstance().currentPairingDevice.setName(bluetoothName);
			MyApplication.getInstance().currentPairingDevice.setPassword(returnedPassword);
			MyApplication.getInstance().currentPairingDevice.setError(0);

			DeviceManager.getInstance().addDevice(
					MyApplication.getInstance().currentPairingDevice);

			// After 350 ms, the MAC is marked in deviceStates with 1 and the send chain starts
			// from the Timer thread.
			new Timer().schedule(new TimerTask() {

				@Override
				public void run() {
					MyApplication.getInstance().deviceStates.put(mac, 1);
					dispatchType(type);
				}
			}, 350);
		} else {
			Logger.info("OlddeviceActivity", "校验密码不正确，提示用户");
			// The UI thread is needed because showPasswordError dismisses and shows dialogs.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showPasswordError();
				}
			});
		}
	}

	/**
	 * Disconnect listener set in bindListeners. It stops the watchdog and closes the loading,
	 * new-device and abandon dialogs, then shows the disconnect message in disConDialog, whose OK
	 * button leads to pairing.
	 */
	private void onDisconnected() {
		waiting = false;
		cancelTimeoutTimer();
		dismissLoadingDialog();
		if (newDialog != null && newDialog.isShowing()) {
			newDialog.dismiss();
		}
		if (abandonDialog != null && abandonDialog.isShowing()) {
			abandonDialog.dismiss();
		}
		showToast(context,
						getResources().getString(R.string.toast_disconnect_setup),
						getResources().getString(R.string.toast_ok));
	}

	private void onDisconnectConfirm(View view) {
		if (disConDialog != null && disConDialog.isShowing()) {
			disConDialog.dismiss();
		}
		Logger.debug("OlddeviceActivity", "断开监听，跳转界面pairing");
        // Uses the application's currentContext, set in onCreate, for the Intent and the
        // transition instead of the context field.
        startActivity(new Intent( MyApplication.getInstance().currentContext, PairingActivity.class));
		finish();
		((Activity) MyApplication.getInstance().currentContext).overridePendingTransition(
				R.anim.slide_left_in, R.anim.slide_right_out);
	}

	/**
	 * Reply to the abandon success command; a zero result clears lastRetImmPending and cancels the
	 * pairing timer before it can disconnect.
	 */
	private void onFinishReturn(byte b) {
		if (b == 0) {
			Logger.info("OlddeviceActivity",
							"sendfinshreturn");
			lastRetImmPending = false;
			PairingActivity.refreshEnabled = true;
			cancelPairingTimer();
			MyApplication.getInstance().setState(0);
		}
	}

	/**
	 * OK handler of the abandon dialog. When connected, it sends a success command guarded by the
	 * pairing timer, then closes the dialog and moves to the given activity without waiting for
	 * the reply.
	 */
	private void abandonAndGo(Context oldcontext, Class oldactivitycls, View view) {
		if (BluetoothLeController.getInstance().connected) {
			MyApplication.getInstance().returnToPairing = true;
			lastRetImmPending = true;
			startPairingTimer();
			BluetoothLeController.getInstance()
					.syncSuccess(b -> onFinishReturn(b), null);
		}
		if (abandonDialog != null) {
			abandonDialog.dismiss();
		}
		oldcontext.startActivity(new Intent(oldcontext, oldactivitycls));
		((Activity) oldcontext).finish();
		((Activity) oldcontext).overridePendingTransition(
				R.anim.slide_left_in, R.anim.slide_right_out);
	}

	private void dismissAbandonDialog(View view) {
		if (abandonDialog != null) {
			abandonDialog.dismiss();
		}
	}

	/**
	 * Reply to syncTime; any non-zero result returns at once, leaving waiting set so the watchdog
	 * disconnects after 5 s.
	 */
	private void sendWeatherSequence(final byte b) {
		if (b != 0) {
			return;
		}
		waiting = false;
		cancelTimeoutTimer();

		// Weather is sent only when both "current" and "forecast" are cached; otherwise the chain
		// skips straight to the success command.
		if (MyApplication.getInstance().weatherCache != null &&
				MyApplication.getInstance().weatherCache.get("current") != null &&
				MyApplication.getInstance().weatherCache.get("forecast") != null) {
			// 依次发送当前天气、天气预报、更新时间，最后发送完成指令
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					// Each step repeats one pattern: set waiting and restart the watchdog before
					// the send, clear both on an accepted reply, then wait 200 ms before the next
					// send. A reply outside the accepted values stops the chain, and the watchdog
					// fires.
					waiting = true;
					startTimeoutTimer();
					BluetoothLeController.getInstance()
							.syncCurrentWeather(currentRet -> {
								if (currentRet == 0) {
									waiting = false;
									cancelTimeoutTimer();
									new Timer().schedule(new TimerTask() {
										@Override
										public void run() {
											waiting = true;
											startTimeoutTimer();
											BluetoothLeController.getInstance()
													.syncForecast(forecastRet -> {
														if (forecastRet == 0) {
															waiting = false;
															cancelTimeoutTimer();
															new Timer().schedule(new TimerTask() {
																@Override
																public void run() {
																	waiting = true;
																	startTimeoutTimer();
																	// The last update time comes from the cached current
																	// weather, parsed and encoded by WeatherTool;
																	// results 0 and 1 both count as success here.
																	BluetoothLeController.getInstance()
																			.syncLastUpdateTime(
																					WeatherTool.encodeDateTime(
																							WeatherTool.parseDateTime(((CurrentWeather) MyApplication.getInstance().weatherCache.get("current")).getLastTime())),
																					timeRet -> {
																						if (timeRet == 0 || timeRet == 1) {
																							waiting = false;
																							cancelTimeoutTimer();

																							new Timer().schedule(new TimerTask() {
																								@Override
																								public void run() {
																									waiting = true;
																									startTimeoutTimer();
																									// The result of the final success command is not
																									// examined; the end block runs for any reply.
																									BluetoothLeController.getInstance().syncSuccess(successRet -> {
																										((Activity) context).runOnUiThread(new Runnable() {
																											@Override
																											public void run() {
																												PairingActivity.refreshEnabled = true;
																												MyApplication.getInstance().setState(0);
																												MyApplication.getInstance().returnToWeather = true;
																												waiting = false;
																												cancelTimeoutTimer();
																												dismissLoadingDialog();
																												// Ends the chain: app state reset, weather return
																												// flagged, loading dialog closed, and the user asked
																												// about another device.
																												showNewDeviceDialog();
																											}
																										});
																									}, null);
																								}
																							}, 350);
																						}
																					}, null);
																}
															}, 200);
														}
													}, WeatherTool.buildForecastBytes(MyApplication.getInstance().weatherCache), null);
										}
									}, 200);
								}
							}, WeatherTool.buildCurrentWeatherBytes(MyApplication.getInstance().weatherCache,
									context.getSharedPreferences("weather",
													Context.MODE_PRIVATE)
											.getString("pressure", null),
									context.getSharedPreferences("weather",
											Context.MODE_PRIVATE).getString(
											"rise", null)), null);
				}
			}, 200);
		} else {
					// Without cached weather, the chain is the time followed by the success
					// command after 350 ms.
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							waiting = true;
							startTimeoutTimer();
							BluetoothLeController.getInstance().syncSuccess(successRet -> {

									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											PairingActivity.refreshEnabled = true;
											MyApplication.getInstance().setState(0);
											MyApplication.getInstance().returnToWeather = true;
											waiting = false;
											cancelTimeoutTimer();
											dismissLoadingDialog();
											showNewDeviceDialog();
										}
									});
							}, null);
						}
					}, 350);

		}
	}

	/**
	 * First idle check after 57 s, replacing a pending one; each user interaction then reschedules
	 * it to 60 s.
	 */
	private void startIdleTimer() {
		Logger.info("OlddeviceActivity", "页面未操作开始计时");
		handler.removeMessages(1);
		Message msg = handler.obtainMessage(1);
		handler.sendMessageDelayed(msg, 57000);
	}

	/**
	 * Starts the type 2 path; onTimeZoneReceived handles the reply, and a missing reply trips the
	 * watchdog.
	 */
	private void requestTimeZone() {
		waiting = true;
		startTimeoutTimer();
		BluetoothLeController.getInstance().syncReadTimeZone(data ->
				onTimeZoneReceived(data));
	}

	/**
	 * Shown at the end of the send chain and by the watchdog when showNewDevicePrompt is set. The
	 * content view is inflated on every call and set on the window after show().
	 */
	private void showNewDeviceDialog() {
		View view = View.inflate(context, R.layout.toast1, null);
		if (newDialog == null) {
			newDialog = new AlertDialog.Builder(context).create();
		}
		// Nothing is shown on a finishing activity.
		if (context != null && !isFinishing()) {
			newDialog.show();
			Window window = newDialog.getWindow();
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
			window.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(view);
			Button yesButton = (Button) window.findViewById(R.id.bt_yes_toast1);
			Button noButton = (Button) window.findViewById(R.id.bt_no_toast1);
			TextView text = (TextView) window.findViewById(R.id.tv_toast1);
			String msg = getResources().getString(
					R.string.toast_newdevice);
			String bt1 = getResources().getString(R.string.toast_yes);
			String bt2 = getResources().getString(R.string.toast_no);
			text.setText(msg);
			yesButton.setText(bt1);
			noButton.setText(bt2);
			yesButton.setOnClickListener(v -> goToPairing(v));
			noButton.setOnClickListener(v -> goToMain(v));
		}
	}

	private void bindListeners() {
		pwdButton.setOnClickListener(v -> clearPassword(v));
		backButton.setOnClickListener(v -> onSkipClick(v));
		confirmButton.setOnClickListener(v -> verifyPassword(v));
		// The registry listener routes device disconnects to onDisconnected.
		DeviceListenerRegistry.getInstance().setListener(() -> onDisconnected());
	}

	private void initViews() {
		LinearLayout bar = (LinearLayout) findViewById(R.id.bar_olddevice);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Pushes the title bar down by 30 dp, converted to pixels by WeatherTool.
		params.topMargin = WeatherTool.dpToPx(context, 30.0F);
		bar.setLayoutParams(params);

		backButton = (ImageButton) findViewById(R.id.ibtn_back_olddevice);
		pwdButton = (ImageButton) findViewById(R.id.ibtn_pwd_olddevice);
		confirmButton = (Button) findViewById(R.id.btn_confirm_olddevice);
		TextView tip = (TextView) findViewById(R.id.tv_title__olddevice);
		tip.getPaint().setFakeBoldText(true);
		pwdEditText = (EditText) findViewById(R.id.et_pwd_olddevice);

		// A missing "bluename" extra leaves the title empty.
		if (bluetoothName != null) {
			tip.setText(bluetoothName);
		} else {
			tip.setText("");
		}
	}

	/**
	 * Builds disConDialog full screen with a transparent background; its single button runs
	 * onDisconnectConfirm, which dismisses it and returns to pairing.
	 */
	private void showToast(Context cxt, String msg, String okBtnText) {

		View view = View.inflate(cxt, R.layout.toast, null);

		if (disConDialog == null) {
			disConDialog = new AlertDialog.Builder(cxt).create();
		}
		if (!isFinishing()) {
			disConDialog.show();
			Window window = disConDialog.getWindow();
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
			window.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(view);
			Button ok = (Button) window.findViewById(R.id.bt_ok);
			TextView text = (TextView) window.findViewById(R.id.tv_toast);
			text.setText(msg);
			ok.setText(okBtnText);
			ok.setOnClickListener(v -> {
				onDisconnectConfirm(v);

			});

		}

	}

	/**
	 * Generic in the target class: the OK button runs abandonAndGo with that class, and cancel
	 * only hides the dialog. Both callers pass PairingActivity.
	 */
	private <T> void showConfirmDialog(final Context cxt, String msg,
									   String okBtnText, String cancelBtnText, final Class<T> cls) {
		final View view = View.inflate(cxt, R.layout.toast1, null);

		if (abandonDialog == null) {
			abandonDialog = new AlertDialog.Builder(cxt).create();
		}
		if (cxt != null && !((Activity) cxt).isFinishing()) {
			abandonDialog.show();
			Window window = abandonDialog.getWindow();
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
			window.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(view);
			Button cancelButton = (Button) window.findViewById(R.id.bt_no_toast1);
			Button okButton = (Button) window.findViewById(R.id.bt_yes_toast1);
			TextView text = (TextView) window.findViewById(R.id.tv_toast1);
			text.setText(msg);
			okButton.setText(okBtnText);
			cancelButton.setText(cancelBtnText);
			okButton.setOnClickListener(v -> {
				abandonAndGo(cxt, cls, v);
			});
			cancelButton.setOnClickListener(v -> dismissAbandonDialog(v));

		}
	}

	/**
	 * Fires once after 5 s. If the abandon reply has not arrived by then, it disconnects GATT on
	 * the UI thread, marks the link down and resets the state; otherwise it does nothing.
	 */
	private void startPairingTimer() {
		pairingTimer = new Timer();
		pairingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				cancelPairingTimer();
				if (lastRetImmPending) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (BluetoothLeController.getInstance().gatt != null) {
								BluetoothLeController.getInstance().gatt
										.disconnect();
								BluetoothLeController.getInstance().connected = false;
							}
						}
					});
					Logger.info("OlddeviceActivity",
							"sendfinshreturn");
					lastRetImmPending = false;
					PairingActivity.refreshEnabled = true;
					MyApplication.getInstance().setState(0);
					Logger.info("OlddeviceActivity",
							"发送指令后5秒内无响应断开连接");
				}

			}
		}, 5000);
	}

	private void cancelTimeoutTimer() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	/**
	 * Type 2 reads the time zone first; other values send the time directly.
	 */
	private void dispatchType(int type) {
		if (type == 2) {
			requestTimeZone();
		} else {
			sendTime(null);
		}
	}

	/**
	 * syncTime's reply feeds sendWeatherSequence, which continues only on result 0; cityName may
	 * be null.
	 */
	private void sendTime(String cityName) {
		waiting = true;
		startTimeoutTimer();

		BluetoothLeController.getInstance().syncTime(b ->
				sendWeatherSequence(b), null, cityName);
	}

	/**
	 * Called before every send. Replacing the timer rather than adding one means only the latest
	 * request is timed.
	 */
	protected void startTimeoutTimer() {
		cancelTimeoutTimer();
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
                // The watchdog only acts if no reply cleared waiting within 5 s; it then drops the
                // GATT link, resets connected and state, and, when returnToPairing is set and the
                // screen has not already left, returns to pairing.
                if (waiting) {
					waiting = false;
                    Logger.info("OlddeviceActivity",
                            "发送指令后5秒内无响应断开连接");
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissLoadingDialog();
							if (BluetoothLeController.getInstance().gatt != null) {
								BluetoothLeController.getInstance().gatt
										.disconnect();
								MyApplication.getInstance().setState(0);
								BluetoothLeController.getInstance().connected = false;
							}
							PairingActivity.refreshEnabled = true;
							if (MyApplication.getInstance().showNewDevicePrompt) {
								showNewDeviceDialog();
							}
							if (MyApplication.getInstance().returnToPairing && !isFinishing()) {
								((Activity) context).startActivity(new Intent(
										context, PairingActivity.class));
								finish();
								((Activity) context).overridePendingTransition(
										R.anim.slide_left_in,
										R.anim.slide_right_out);
							}
						}
					});
				} else {
                    // A cleared flag means the reply came, so the timer is released.
                    cancelTimeoutTimer();
				}
			}

		}, 5000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_olddevice);

		// context is this activity; the navigation code casts it back to Activity.
		context = this;
		MyApplication.getInstance().showNewDevicePrompt = false;
		MyApplication.getInstance().currentContext = context;
		MyApplication.getInstance().getActivities().add(this);
		// The extras supply the MAC recorded in deviceStates, the title text and the type that
		// picks the send path.
		mac = getIntent().getExtras().getString("mac");
		bluetoothName = getIntent().getExtras().getString("bluename");
		type = getIntent().getExtras().getInt("type");
		initViews();
		bindListeners();

	}

	@Override
	protected void onDestroy() {
		// Removing message 1 stops a pending idle timeout from navigating after destruction.
		handler.removeMessages(1);
		dismissLoadingDialog();
		MyApplication.getInstance().setWakeLock(context, false);
		super.onDestroy();
	}

	/**
	 * The back key always opens the abandon dialog and is consumed, so it never closes the
	 * activity directly; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				String txt = getResources().getString(R.string.tip_abandon_old);
				String yes = getResources().getString(R.string.toast_yes);
				String no = getResources().getString(
						R.string.toast_no);
				showConfirmDialog(context,txt,yes,no,PairingActivity.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		// Takes a wake lock while visible and starts the idle countdown; onDestroy releases the
		// lock.
		MyApplication.getInstance().setWakeLock(context, true);
		startIdleTimer();
		super.onResume();
	}

	/**
	 * The idle message is removed on stop; after 3 s it is posted again only if idle checking is
	 * enabled or the app is in the background, and the screen is not finishing.
	 */
	@Override
	protected void onStop() {
		Logger.info("OlddeviceActivity",
				"onStop()之后清除计时信息:returnToPairing:" + MyApplication.getInstance().returnToPairing);
		handler.removeMessages(1);
		// The delayed check is posted to a Handler on the thread running onStop, 3 s after the
		// stop.
		new Handler().postDelayed(() -> {
                maybeStartIdleTimer();
        }, 3000);
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that no view consumes hides the password field's keyboard; failures are only
		// printed.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (this.getCurrentFocus() != null) {
				if (this.getCurrentFocus().getWindowToken() != null) {
					try {
						WeatherTool.hideKeyboard(context, pwdEditText);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onUserInteraction() {
		Logger.info("OlddeviceActivity", "按下之后清除计时信息");
		// Any key, touch or trackball event moves the idle timeout to 60 s from now, replacing the
		// pending one.
		handler.removeMessages(1);
		Message msg = handler.obtainMessage(1);
		handler.sendMessageDelayed(msg, 60000);
		super.onUserInteraction();
	}

}
