package com.syveria.bluclock.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;

import java.util.Timer;
import java.util.TimerTask;

import util.WeatherTool;

/**
 * 贪睡界面
 *
 */
public class SnoozeActivity extends BaseActivity {
	/** 返回按钮 */
	private ImageButton backButton;
	/** 不贪睡 */
	private RadioButton noSnoozeButton;
	/** 5分钟 */
	private RadioButton fiveMinButton;
	/** 10分钟 */
	private RadioButton tenMinButton;
	/** 15分钟 */
	private RadioButton fifteenMinButton;
	/** 20分钟 */
	private RadioButton twentyMinButton;
	/** 25分钟 */
	private RadioButton twentyFiveMinButton;
	/** 30分钟 */
	private RadioButton thirtyMinButton;
	/** 选择贪睡时间 */
	private RadioGroup snoozeGroup;
	/** 贪睡时间数组 */
	private String[] durationLabels;
	/** 上下文 */
	private static Context activityContext;
	// 断开连接的超时计时
	private Timer timeoutTimer;
	// 是否正在断开连接手表
	protected boolean disconnecting;

	/**
	 * Idle-timeout handler: message 1 fires after a period with no user input and leaves this
	 * screen for the main clock screen, first ending a sync with the device when one is in
	 * progress.
	 */
	private Handler timeoutHandler = new Handler(new Handler.Callback() {
		//断开之后跳转到时钟主页面
		private void goToMain() {
			((Activity) getContext())
					.startActivity(new Intent(getContext(), MainActivity.class));
			SnoozeActivity.this.finish();
			// 跳转动画
			((Activity) getContext()).overridePendingTransition(
					R.anim.slide_left_in, R.anim.slide_right_out);
		}

		// A result of 0 is the only value that ends the disconnect wait; any other value leaves the
		// 6-second timer running as the fallback. A reply after the timer fired is ignored.
		private void onSyncReply(byte result) {
			// The 6-second timer checks and clears disconnecting under the same lock, so only the
			// first of the two navigates.
			synchronized (SnoozeActivity.this) {
				if (result == 0 && disconnecting) {
					disconnecting = false;
					if (getTimer() != null)
						getTimer().cancel();
					MyApplication.getInstance().setState(0);
					runOnUiThread(() -> goToMain());
				}
			}
		}

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// 超时无操作
				if (BluetoothLeController.getInstance().connected) { // 检测到连接的设备
					// Set before scheduleDisconnect so the timer task sees the wait as pending;
					// onSyncReply clears it, which makes the timer task do nothing if it runs
					// later.
					disconnecting = true;
					MyApplication.getInstance().autoConnect = false;
					scheduleDisconnect();
					// The callback may arrive off the main thread, which is why onSyncReply
					// moves the navigation onto the UI thread.
					BluetoothLeController.getInstance().syncSuccess(result -> onSyncReply(result), null);
				} else {
					((Activity) getContext())
							.startActivity(new Intent(getContext(),
									MainActivity.class));
					SnoozeActivity.this.finish();
					// 跳转动画
					((Activity) getContext()).overridePendingTransition(
							R.anim.slide_left_in, R.anim.slide_right_out);
				}
				break;
			}
			// Returning false lets the Handler's own handleMessage run too, which does nothing for
			// a plain Handler.
			return false;
		}
	});

	// 离开界面后若需要则重新开始超时计时
	private void checkIdleTimeout() {
		boolean shouldSchedule = false;
		if (MyApplication.getInstance().screenOff) {
			shouldSchedule = true;
		} else {
			if (WeatherTool.isAppInBackground(activityContext))
				shouldSchedule = true;
		}
		// A finishing screen schedules nothing.
		if (shouldSchedule && !isFinishing()) {
			scheduleTimeout();
		}
	}
	/**
	 * 返回按钮
	 */
	private void openEditAlarm(View view) {
		this.finish();
		// 跳转动画
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);

	}

	/**
	 * Each choice writes the label, and the minutes to alarm 1's snooze while alarm 1 is being
	 * edited, or to alarm 2's otherwise. durationLabels indexes 0..6 must line up
	 * with 0,5,10,...,30 minutes in this order.
	 */
	private void onSnoozeChecked(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rb_10min_snooze:
			MyApplication.getInstance().snoozeLabel = durationLabels[2];
			if (MyApplication.getInstance().editingAlarm1) {
				MyApplication.getInstance().alarm1Snooze = 10;
			} else {
				MyApplication.getInstance().alarm2Snooze = 10;
			}
			break;
		case R.id.rb_15min_snooze:
			MyApplication.getInstance().snoozeLabel = durationLabels[3];
			if (MyApplication.getInstance().editingAlarm1) {
				MyApplication.getInstance().alarm1Snooze = 15;
			} else {
				MyApplication.getInstance().alarm2Snooze = 15;
			}
			break;
		case R.id.rb_20min_snooze:
			MyApplication.getInstance().snoozeLabel = durationLabels[4];
			if (MyApplication.getInstance().editingAlarm1) {
				MyApplication.getInstance().alarm1Snooze = 20;
			} else {
				MyApplication.getInstance().alarm2Snooze = 20;
			}
			break;
		case R.id.rb_25min_snooze:
			MyApplication.getInstance().snoozeLabel = durationLabels[5];
			if (MyApplication.getInstance().editingAlarm1) {
				MyApplication.getInstance().alarm1Snooze = 25;
			} else {
				MyApplication.getInstance().alarm2Snooze = 25;
			}
			break;
		case R.id.rb_30min_snooze:
			if (MyApplication.getInstance().editingAlarm1) {
				MyApplication.getInstance().alarm1Snooze = 30;
			} else {
				MyApplication.getInstance().alarm2Snooze = 30;
			}
			MyApplication.getInstance().snoozeLabel = durationLabels[6];
			break;
		case R.id.rb_5min_snooze:
			MyApplication.getInstance().snoozeLabel = durationLabels[1];
			if (MyApplication.getInstance().editingAlarm1) {
				MyApplication.getInstance().alarm1Snooze = 5;
			} else {
				MyApplication.getInstance().alarm2Snooze = 5;
			}
			break;
		case R.id.rb_nosnooze:
			MyApplication.getInstance().snoozeLabel = durationLabels[0];
			if (MyApplication.getInstance().editingAlarm1) {
				MyApplication.getInstance().alarm1Snooze = 0;
			} else {
				MyApplication.getInstance().alarm2Snooze = 0;
			}
			break;
		}
	}

	/**
	 * The first timeout after resume is 57 s, while each user interaction re-arms it at 60 s.
	 */
	private void scheduleTimeout() {
		// A pending timeout is dropped first, so only one is ever queued.
		timeoutHandler.removeMessages(1);
		Message msg = timeoutHandler.obtainMessage(1);
		timeoutHandler.sendMessageDelayed(msg, 57000);
	}

	/**
	 * 事件响应
	 */
	private void setListeners() {
		// 返回按钮
		backButton.setOnClickListener(view -> openEditAlarm(view));
		// 选择贪睡时间
		snoozeGroup.setOnCheckedChangeListener((group, checkedId) -> onSnoozeChecked(group, checkedId));
	}

	/**
	 * 界面控件初始化
	 */
	private void initViews() {
		/* 标题栏 */
		LinearLayout titleBar = (LinearLayout) findViewById(R.id.bar_snooze);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_snooze);
		tvTitle.getPaint().setFakeBoldText(true);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = WeatherTool.dpToPx(activityContext, 30.0F);
		titleBar.setLayoutParams(lp);
		/* 贪睡时间 */
		// 贪睡时间集合
		durationLabels = getResources().getStringArray(R.array.duration_snooze);
		// 返回按钮
		backButton = (ImageButton) findViewById(R.id.ibtn_back_snooze);
		// 不贪睡
		noSnoozeButton = (RadioButton) findViewById(R.id.rb_nosnooze);
		noSnoozeButton.setText(durationLabels[0]);
		// 5分钟
		fiveMinButton = (RadioButton) findViewById(R.id.rb_5min_snooze);
		fiveMinButton.setText(durationLabels[1]);
		// 10分钟
		tenMinButton = (RadioButton) findViewById(R.id.rb_10min_snooze);
		tenMinButton.setText(durationLabels[2]);
		// 15分钟
		fifteenMinButton = (RadioButton) findViewById(R.id.rb_15min_snooze);
		fifteenMinButton.setText(durationLabels[3]);
		// 20分钟
		twentyMinButton = (RadioButton) findViewById(R.id.rb_20min_snooze);
		twentyMinButton.setText(durationLabels[4]);
		// 25分钟
		twentyFiveMinButton = (RadioButton) findViewById(R.id.rb_25min_snooze);
		twentyFiveMinButton.setText(durationLabels[5]);
		// 30分钟
		thirtyMinButton = (RadioButton) findViewById(R.id.rb_30min_snooze);
		thirtyMinButton.setText(durationLabels[6]);
		// 组
		snoozeGroup = (RadioGroup) findViewById(R.id.rg_snooze);

		// Any stored value outside 0..25 in steps of 5 falls through to the 30-minute button.
		if (MyApplication.getInstance().editingAlarm1) {
			if (MyApplication.getInstance().alarm1Snooze == 0) noSnoozeButton.setChecked(true);
			else if (MyApplication.getInstance().alarm1Snooze == 5) fiveMinButton.setChecked(true);
			else if (MyApplication.getInstance().alarm1Snooze == 10) tenMinButton.setChecked(true);
			else if (MyApplication.getInstance().alarm1Snooze == 15) fifteenMinButton.setChecked(true);
			else if (MyApplication.getInstance().alarm1Snooze == 20) twentyMinButton.setChecked(true);
			else if (MyApplication.getInstance().alarm1Snooze == 25) twentyFiveMinButton.setChecked(true);
			else thirtyMinButton.setChecked(true);
		} else {
			if (MyApplication.getInstance().alarm2Snooze == 0) noSnoozeButton.setChecked(true);
			else if (MyApplication.getInstance().alarm2Snooze == 5) fiveMinButton.setChecked(true);
			else if (MyApplication.getInstance().alarm2Snooze == 10) tenMinButton.setChecked(true);
			else if (MyApplication.getInstance().alarm2Snooze == 15) fifteenMinButton.setChecked(true);
			else if (MyApplication.getInstance().alarm2Snooze == 20) twentyMinButton.setChecked(true);
			else if (MyApplication.getInstance().alarm2Snooze == 25) twentyFiveMinButton.setChecked(true);
			else thirtyMinButton.setChecked(true);
		}
	}

	/**
	 * Fallback in case the device never reports the disconnect: after 6 s it forces a GATT
	 * disconnect and navigates anyway, unless onSyncReply already cleared disconnecting.
	 */
	private void scheduleDisconnect() { // 断开连接的超时处理
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {
			private void disconnectAndGoToMain() {
				if (BluetoothLeController.getInstance().gatt != null) {
					BluetoothLeController.getInstance().gatt.disconnect();
					BluetoothLeController.getInstance().connected = false;
				}

				MyApplication.getInstance().setState(0);
				SnoozeActivity.this.startActivity(new Intent(getContext(), MainActivity.class));
				SnoozeActivity.this.finish();
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}

			@Override
			public void run() {
				// Timer.cancel from inside its own task lets this run finish and frees the timer
				// thread; the task is one-shot anyway.
				if (getTimer() != null)
					getTimer().cancel();
				synchronized (SnoozeActivity.this) {
					if (disconnecting) {
						disconnecting = false;
						// TimerTask runs on the timer thread; starting activities and finishing must
						// happen on the UI thread.
						runOnUiThread(() -> disconnectAndGoToMain());
					}
				}
			}
		}, 6000); // 6秒
	}

	/**
	 * 生命周期
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_snooze);
		// Stored in a static field so the handler callbacks can reach the activity through
		// getContext; the newest instance overwrites it.
		activityContext = this;
		MyApplication.getInstance().currentContext = activityContext;
		/* 把活动添加到Activity List里 */
		MyApplication.getInstance().getActivities().add(this);
		initViews();
		setListeners();

	}

	@Override
	protected void onDestroy() {
		// Releases the wake lock taken in onResume.
		MyApplication.getInstance().setWakeLock(activityContext, false);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			try {
				this.finish();
				// 跳转动画
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Back is consumed here; other keys get the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		MyApplication.getInstance().setWakeLock(activityContext, true);
		scheduleTimeout();
		super.onResume();
	}

	@Override
	protected void onStop() {
		// The pending timeout is dropped while stopped; checkIdleTimeout decides whether to re-arm
		// it.
		timeoutHandler.removeMessages(1);
		new Handler().postDelayed(() -> checkIdleTimeout(), 3000);
		super.onStop();
	}

	@Override
	public void onUserInteraction() {
		// Any touch or key pushes the idle timeout 60 s forward; removing first keeps a single
		// pending message.
		timeoutHandler.removeMessages(1);
		Message msg = timeoutHandler.obtainMessage(1);
		timeoutHandler.sendMessageDelayed(msg, 60000);
		super.onUserInteraction();
	}

	Timer getTimer() {
		return timeoutTimer;
	}

	/** Get上下文 */
	static Context getContext() {
		return activityContext;
	}

}
