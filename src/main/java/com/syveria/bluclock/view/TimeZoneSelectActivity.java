/*
 * Lets the user pick a time zone city from a list sorted and grouped by the first pinyin letter of
 * each name, with a side letter bar for jumping and a search box that filters by substring or
 * pinyin prefix. Picking a city stores its index in the raw resource array on the application and
 * closes the screen. initData must run before initViews, because the adapter is built from
 * timeZoneItems. Message 1 fires 57 s after resume or 60 s after the last touch; with a device
 * connected, it starts a disconnect wait that ends on a sync reply of 0 or on a 6-second timer,
 * whichever first clears disconnecting under the activity lock, and then opens the main screen.
 */
package com.syveria.bluclock.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syveria.bluclock.BaseActivity;
import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;
import com.syveria.bluclock.bluetoothTool.BluetoothLeController;
import com.syveria.bluclock.customView.sortlistview.ClearEditText;
import com.syveria.bluclock.customView.sortlistview.PinyinComparator;
import com.syveria.bluclock.customView.sortlistview.SideBar;
import com.syveria.bluclock.customView.sortlistview.SortAdapter;
import com.syveria.bluclock.customView.sortlistview.SortModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import util.WeatherTool;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 时区选择界面
 */
public class TimeZoneSelectActivity extends BaseActivity {
	/** 滑动列表 */
	private ListView countryList;
	/** 弹出框titile */
	private TextView dialogText;
	/** 侧边栏选择 */
	private SideBar sideBar;
	/** 返回按钮 */
	private ImageButton backButton;
	/** 内容列表 */
	private List<SortModel> timeZoneItems;
	/** 近似匹配搜索框 */
	private ClearEditText filterEdit;
	/** 适配器 */
	private SortAdapter timeZoneAdapter;
	/** 汉语拼音转换比较器 */
	private PinyinComparator pinyinComparator;
	/** 上下文 */
	private Context activityContext;
	/** 时区名 */
	private String[] timeZoneNames;
	// 断开连接的超时计时
	private Timer timeoutTimer;
	// 是否正在断开连接手表
	protected boolean disconnecting;
	/**
	 * Callback for the idle timeout; message 1 is queued only by scheduleTimeout and
	 * onUserInteraction.
	 */
	private Handler timeoutHandler = new Handler(new Handler.Callback() {
		//断开之后跳转到时钟主页面
		private void goToMain() {
			((Activity) getContext(TimeZoneSelectActivity.this))
					.startActivity(new Intent(getContext(TimeZoneSelectActivity.this), MainActivity.class));
			TimeZoneSelectActivity.this.finish();
			// 跳转动画
			((Activity) getContext(TimeZoneSelectActivity.this)).overridePendingTransition(
					R.anim.slide_left_in, R.anim.slide_right_out);
		}

		// Only result 0 counts as disconnected. Unlike the snooze screen, the state is reset only by
		// the 6-second fallback.
		private void onSyncResult(byte result) {
			if (result == 0) {
				// The timer task checks and clears disconnecting under this same lock, so only the
				// first of the reply and the timer navigates; a later reply returns early.
				synchronized (TimeZoneSelectActivity.this) {
					if (!disconnecting)
						return;
					disconnecting = false;
				}
				if (getTimer() != null)
					getTimer().cancel();
				// runOnUiThread keeps the navigation on the UI thread whichever thread delivers
				// the reply.
				runOnUiThread(() -> goToMain());
			}
		}

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// 超时无操作
				if (BluetoothLeController.getInstance().connected) { // 检测到连接的设备
					// Set before scheduleDisconnect so the timer task sees the wait as pending if
					// it runs first.
					disconnecting = true;
					MyApplication.getInstance().autoConnect = false;
					scheduleDisconnect();
					BluetoothLeController.getInstance().syncSuccess(result -> onSyncResult(result), null);
				} else {
					((Activity) getContext(TimeZoneSelectActivity.this))
							.startActivity(new Intent(getContext(TimeZoneSelectActivity.this),
									MainActivity.class));
					TimeZoneSelectActivity.this.finish();
					// 跳转动画
					((Activity) getContext(TimeZoneSelectActivity.this)).overridePendingTransition(
							R.anim.slide_left_in, R.anim.slide_right_out);
				}
				break;
			}
			// Returning false passes the message on to the Handler's own handleMessage, which is
			// not overridden here.
			return false;
		}
	});

	/** 填充数据 */
	private List<SortModel> buildSortItems(String[] names) {
		List<SortModel> smList = new ArrayList<>();
		for (int i = 0; i < names.length; i++) {
			SortModel sm = new SortModel();
			sm.setName(names[i]);
			String pinyin = toPinyin(names[i]);
			// The first pinyin letter picks the section; an empty name would make substring(0, 1)
			// throw. Example: a name starting with "3" has no letter A to Z, so it falls under
			// "#".
			String sortString = pinyin.substring(0, 1).toUpperCase();
			// 正则表达式
			if (sortString.matches("[A-Z]")) {
				sm.setSortLetter(sortString.toUpperCase());
			} else {
				sm.setSortLetter("#");
			}

			smList.add(sm);
		}
		return smList;
	}

	/** 根据输入框输入值的改变来过滤搜索 */
	private void filterList(String filterStr) {
		List<SortModel> models = new ArrayList<>();
		// 未输入搜索
		if (TextUtils.isEmpty(filterStr)) {
			// With no filter this is the master list itself, so the sort below reorders
			// timeZoneItems in place.
			models = timeZoneItems;
		} else {
			// 捕捉城市
			models.clear();
			for (SortModel sm : timeZoneItems) {
				String name = sm.getName();
				// Pinyin comes out lowercase without tones, so typing "bei" matches a name whose
				// pinyin begins with "beijing", while "Bei" only matches by plain substring.
				if (name.indexOf(filterStr.toString()) != -1 || toPinyin(name).startsWith(filterStr)) {
					models.add(sm);
				}
			}
		}
		// 排序
		Collections.sort(models, pinyinComparator);
		timeZoneAdapter.updateList(models);
	}

	/** 汉字转换成拼音 */
	public static String toPinyin(String inputString) {
		StringBuffer output = new StringBuffer();
		char[] input = inputString.toCharArray();
		// Lowercase and no tone marks, so a character read as "zhōng" appends "zhong".
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < input.length; i++) {
			// Characters up to 128 are copied as they are. Above that only the first reading of a
			// polyphonic character is used, and characters with no pinyin make readings null, which
			// would throw here.
			if (input[i] > 128) {
				try {
					String[] readings = PinyinHelper.toHanyuPinyinStringArray(input[i], format);
					output.append(readings[0]);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			}else{
				output.append(input[i]);
			}
		}

		return output.toString();
	}

	/** 初始化数据 */
	private void initData() {
		// 实例化拼音比较器
		pinyinComparator = new PinyinComparator();
		// 原始填充数据
		timeZoneItems = buildSortItems(getResources().getStringArray(R.array.timezome_tz));
		// Kept in resource order, unlike the sorted timeZoneItems; onCountryClick maps a choice
		// back through it.
		timeZoneNames = getResources().getStringArray(R.array.timezome_tz);
		// 根据a-z进行排序
		Collections.sort(timeZoneItems, pinyinComparator);
	}

	// 离开界面后若需要则重新开始超时计时
	private void onIdleCheck() {
		if (isFinishing())
			return;
		boolean shouldSchedule = false;
		// Only a dark screen or a backgrounded app requeues the timeout; a stop caused by another
		// of this app's screens covering it leaves none queued.
		if (MyApplication.getInstance().screenOff) {
			shouldSchedule = true;
		} else {
			if (WeatherTool.isAppInBackground(activityContext))
				shouldSchedule = true;
		}
		if (shouldSchedule) {
			scheduleTimeout();
		}
	}

	/** 右侧字母触摸后滚动列表 */
	private void scrollToSection(String s) {
		// 该字母首次出现的位置
		int position = timeZoneAdapter.getPositionForSection(s.charAt(0));
		// -1 means no item has that letter, and the list stays where it is.
		if (position != -1) {
			countryList.setSelection(position);
		}
	}

	private void onCountryClick(AdapterView parent, View view,
			int position, long id) {
		// The index must follow resource order, not list position, because the list is sorted and
		// may be filtered; the first equal name wins, and an unmatched name leaves 0.
		int index = 0;
		for(int i=0;i<timeZoneNames.length;i++){
			if(timeZoneNames[i].equals(((SortModel) timeZoneAdapter.getItem(position)).getName())){
				index = i;
				break;
			}
		}
		MyApplication.getInstance().timeZoneCityIndex = index;
		this.finish();
		((Activity) activityContext).overridePendingTransition(
				R.anim.slide_left_in, R.anim.slide_right_out);
	}

	/**
	 * 返回按钮
	 */
	private void onBackClick(View view) {
		// 返回时区设置界面
		this.finish();
		// 跳转动画
		((Activity) activityContext).overridePendingTransition(
				R.anim.slide_left_in, R.anim.slide_right_out);

	}

	private void scheduleTimeout() {
		// A pending timeout is dropped first, so at most one is queued.
		timeoutHandler.removeMessages(1);
		Message msg = timeoutHandler.obtainMessage(1);
		timeoutHandler.sendMessageDelayed(msg, 57000);
	}
	
	/** 事件监听 */
	private void setListeners() {
		// 右侧选择
		sideBar.setOnTouchingLetterChangedListener(
				(s) -> scrollToSection(s));

		// ListView点击
		countryList.setOnItemClickListener(
				(parent, view, position, id) -> onCountryClick(parent, view, position, id));

		// 输入框监听
		filterEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 根据输入框输入值的改变来过滤搜索
				filterList(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// 返回按钮
		backButton.setOnClickListener(view -> onBackClick(view));
	}

	// 界面控件初始化
	private void initViews() {
		/* 标题栏 */
		LinearLayout titleBar = (LinearLayout) findViewById(R.id.bar_select_tz);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_select_tz);
		tvTitle.getPaint().setFakeBoldText(true);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = WeatherTool.dpToPx(activityContext, 30.0F);
		titleBar.setLayoutParams(lp);
		/* 侧边栏选择 */
		sideBar = (SideBar) findViewById(R.id.sidrbar_select_tz);
		dialogText = (TextView) findViewById(R.id.dialog_select_tz);
		sideBar.setTextView(dialogText);
		// ListView
		countryList = (ListView) findViewById(R.id.country_select_tz);
		// Needs timeZoneItems, which initData fills.
		timeZoneAdapter = new SortAdapter(this, timeZoneItems);
		// 设定适配器
		countryList.setAdapter(timeZoneAdapter);
		/* 搜索框 */
		filterEdit = (ClearEditText) findViewById(R.id.filter_edit_select_tz);
		// 返回按钮
		backButton = (ImageButton) findViewById(R.id.ibtn_back_select_tz);
	}

	/** 生命周期 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_zone_select);
		activityContext = this;
		MyApplication.getInstance().getActivities().add(this);
		MyApplication.getInstance().currentContext = activityContext;
		// initData fills the list that initViews hands to the adapter, and setListeners needs the
		// views that initViews finds.
		initData();
		initViews();
		setListeners();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			try {
				this.finish();
				// 跳转动画
				((Activity) activityContext).overridePendingTransition(
						R.anim.slide_left_in, R.anim.slide_right_out);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// BACK is consumed; other keys go on to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		// Each resume restarts the countdown from 57 s.
		scheduleTimeout();
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Stopping cancels the countdown; 3 s later onIdleCheck decides whether to queue it again.
		timeoutHandler.removeMessages(1);
		new Handler().postDelayed(() -> onIdleCheck(), 3000);
		super.onStop();
	}

	@Override
	public void onUserInteraction() {
		// Every key or touch restarts the countdown at 60 s.
		timeoutHandler.removeMessages(1);
		Message msg = timeoutHandler.obtainMessage(1);
		timeoutHandler.sendMessageDelayed(msg, 60000);
		super.onUserInteraction();
	}

	/**
	 * Fallback if the device never reports the disconnect: after 6 s it disconnects GATT only
	 * while connected is still set, then resets the state and navigates, unless disconnecting was
	 * already cleared.
	 */
	protected void scheduleDisconnect() { // 断开连接的超时处理
		// Each call makes a new Timer, and getTimer returns the newest one.
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {
			private void disconnectAndGoToMain() {
				// Disconnects only while the controller still reports connected; the state reset
				// and navigation happen either way.
				if (BluetoothLeController.getInstance().gatt != null && BluetoothLeController.getInstance().connected) {
					BluetoothLeController.getInstance().gatt.disconnect();
					BluetoothLeController.getInstance().connected = false;
				}

				MyApplication.getInstance().setState(0);
				((Activity) getContext(TimeZoneSelectActivity.this)).startActivity(new Intent(getContext(TimeZoneSelectActivity.this), MainActivity.class));
				TimeZoneSelectActivity.this.finish();
				((Activity) getContext(TimeZoneSelectActivity.this)).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}

			@Override
			public void run() {
				// Cancelling from inside the task lets the Timer's thread end after this single
				// run.
				if (getTimer() != null)
					getTimer().cancel();
				synchronized (TimeZoneSelectActivity.this) {
					if (disconnecting) {
						disconnecting = false;
						runOnUiThread(() -> disconnectAndGoToMain());
					}
				}
			}
		}, 6000); // 6秒
	}

	/** Get上下文 */
	static Context getContext(TimeZoneSelectActivity timeZoneSelectActivity){
		// Returns the field that onCreate sets on that instance, so it is null before onCreate.
		return timeZoneSelectActivity.activityContext;
	}
	
	Timer getTimer(){
		return timeoutTimer;
	}
	
}
