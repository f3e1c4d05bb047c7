/*
 * Shows current weather and a four-day forecast for either a located city or a manually chosen
 * one, and keeps that display fresh. Weather comes from JSON strings cached in the "weather"
 * SharedPreferences, together with the keys "time", "bgtime", "pressure" and "rise", and from the
 * MyApplication singleton's weatherCache, city names and flags. refreshRunnable reposts itself on
 * the fragment's handler roughly every 60 seconds and checks how stale the cache is. When the data
 * is too old it starts one of two Timer-driven polls, or a location lookup whose listener retries
 * reading the cache every 3 seconds. Results reach the views through postRefreshWeather or
 * postApplyWeather on the UI thread. Lifecycle order matters: onCreate loads settings,
 * onCreateView binds views, onActivityCreated loads the cache and starts the refresh chain, and
 * onDestroy stops it.
 */
package com.syveria.bluclock.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;

import bluetooth.device.DeviceManager;
import app.ble.db.BleDevicesDao;
import bluetooth.protocol.BleDevice;
import util.Logger;
import util.WeatherTool;
import app.weather.model.CurrentWeather;
import app.weather.model.ForecastDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles clicks on the refresh button, the more button, the city text and the city row. The
 * package-level static accessors at the end let the timer-task classes, which are constructed with
 * this fragment, drive its private state.
 */
public class WeatherFramentActivity extends Fragment implements View.OnClickListener {

	private ImageButton refreshButton;
	private ImageButton moreButton;
	private TextView cityView;
	private TextView weekView;
	private String cityName;
	private TextView updateTimeView;
	private TextView curTempView;
	private TextView maxTempView;
	private TextView minTempView;
	private TextView forecastWeek1View;
	private TextView forecastWeek2View;
	private TextView forecastWeek3View;
	private TextView forecastWeek4View;
	private TextView forecastTemp1View;
	private TextView forecastTemp2View;
	private TextView forecastTemp3View;
	private TextView forecastTemp4View;
	private TextView humidityView;
	private TextView visibilityView;
	private TextView windView;
	private TextView pressureView;
	private ImageView locationIcon;
	private ImageView weatherPicView;
	private ImageView forecastPic1;
	private ImageView forecastPic2;
	private ImageView forecastPic3;
	private ImageView forecastPic4;

	/**
	 * Set by locateCity. requestLocationUpdates uses it to register the listener, and onDestroy
	 * uses it to unregister the listener; it stays null until locateCity has run at least once.
	 */
	private LocationManager locationManager;
	/**
	 * Holds the last fix from the network provider, read in locateCity. requestLocationUpdates
	 * registers for live updates only while this is null.
	 */
	private Location lastLocation;
	/**
	 * The poll pair (pollTimer, pollTask) is started by startSavedCityPolling and
	 * startCityPolling, while the refresh pair below is started by startLocationPolling. Each
	 * start cancels only its own pair, so a city poll and a location poll can run at the same
	 * time.
	 */
	private Timer pollTimer;
	private TimerTask pollTask;
	private TimerTask refreshTask;
	private Timer refreshTimer;
	/**
	 * True while a poll is starting. It is cleared by updateWeatherViews, postRefreshWeather and
	 * setLoading. While it is set, onClick and refreshRunnable start no new work.
	 */
	private boolean loading = false;
	/**
	 * Reset to 0 whenever a poll starts. It is otherwise read and written only through
	 * getPollCount and setPollCount.
	 */
	private int pollCount = 0;
	/**
	 * Neither this counter nor bgCounter is touched here except through its static getter and
	 * setter.
	 */
	private long locateCounter = 0;
	private long bgCounter = 0;
	private Animation refreshAnimation;
	private SharedPreferences preferences;

	/**
	 * Parallel to the rows of bgCodes: row i selects element i. Element 0 is also the fallback
	 * background.
	 */
	private static final int[] backgroundResIds = new int[] {
			R.mipmap.bg720, R.mipmap.sandstorm, R.mipmap.snow,
			R.mipmap.hardrain, R.mipmap.rain, R.mipmap.cloudy
	};
	
	private String passText;
	private String hourText;
	private String minText;
	private String noDataText;
	private String unitMile;
	private String unitMph;
	private String justNowText;
	/**
	 * Passed to WeatherTool.windDirectionName together with the raw direction value.
	 */
	private String[] windDirs;
	/**
	 * Elements 0 and 1 are placed before and after the wind level number in the wind text.
	 */
	private String[] unitLevels;
	/**
	 * Indexed by a one-based week value, so a week of "1" selects element 0.
	 */
	private String[] weekNames;
	/**
	 * Each entry is a comma-separated list of weather codes, and entry i selects
	 * backgroundResIds[i] in setWeatherBackground.
	 */
	private String[] bgCodes;
	
	/**
	 * Set to true by the location timer once it has weather data. refreshRunnable forces it back
	 * to false before it decides whether to refresh.
	 */
	private boolean skipLocation = false;
	private boolean riseKnown = false;
	/**
	 * Set to true on every onResume and every refresh click. Outside code reads it through
	 * isForceRefresh.
	 */
	private boolean forceRefresh = false;
	/**
	 * The fragment's copy of MyApplication.autoLocation. It is synced in the onResume timer just
	 * before resetWeatherOnUi reads it.
	 */
	private boolean autoLocation = true;
	/**
	 * A one-shot 500 ms timer used after a settings change. Any previous one is cancelled before a
	 * new one is scheduled.
	 */
	private Timer resumeTimer;
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the fragment. refreshRunnable and all its reposts run on that thread.
	 */
	private Handler handler = new Handler();
	private LinearLayout cityLayout;
	/**
	 * Remembers the city chosen by the last resetWeatherOnUi call: the auto city when the current
	 * location is used, otherwise the manual city.
	 */
	private String resetCityName;
	/**
	 * Set to true by the onResume timer when it applies a settings change.
	 */
	boolean refreshPending = true;
	boolean pendingUpdate;
	
	/**
	 * Thirty-one current-weather icons. Icon code n maps to index n - 1. Index 30, the last one,
	 * is the placeholder shown when no icon code is known.
	 */
	private int[] weatherIcons = new int[] { R.mipmap.w1, R.mipmap.w2, R.mipmap.w3,
			R.mipmap.w4, R.mipmap.w5, R.mipmap.w6,
			R.mipmap.w7, R.mipmap.w8, R.mipmap.w9,
			R.mipmap.w10, R.mipmap.w11, R.mipmap.w12,
			R.mipmap.w13, R.mipmap.w14, R.mipmap.w15,
			R.mipmap.w16, R.mipmap.w17, R.mipmap.w18,
			R.mipmap.w19, R.mipmap.w20, R.mipmap.w21,
			R.mipmap.w22, R.mipmap.w23, R.mipmap.w24,
			R.mipmap.w25, R.mipmap.w26, R.mipmap.w27,
			R.mipmap.w28, R.mipmap.w29, R.mipmap.w30,
			R.mipmap.w31 };
	
	/**
	 * Forecast icons laid out the same way as weatherIcons: code n is index n - 1 and index 30 is
	 * the placeholder.
	 */
	private int[] forecastIcons = new int[] { R.mipmap.forecast1, R.mipmap.forecast2,
			R.mipmap.forecast3, R.mipmap.forecast4,
			R.mipmap.forecast5, R.mipmap.forecast6,
			R.mipmap.forecast7, R.mipmap.forecast8,
			R.mipmap.forecast9, R.mipmap.forecast10,
			R.mipmap.forecast11, R.mipmap.forecast12,
			R.mipmap.forecast13, R.mipmap.forecast14,
			R.mipmap.forecast15, R.mipmap.forecast16,
			R.mipmap.forecast17, R.mipmap.forecast18,
			R.mipmap.forecast19, R.mipmap.forecast20,
			R.mipmap.forecast21, R.mipmap.forecast22,
			R.mipmap.forecast23, R.mipmap.forecast24,
			R.mipmap.forecast25, R.mipmap.forecast26,
			R.mipmap.forecast27, R.mipmap.forecast28,
			R.mipmap.forecast29, R.mipmap.forecast30,
			R.mipmap.forecast31 };
	
	/**
	 * Needs an attached activity for resources and preferences, which is why onCreate calls it.
	 * Missing preferences default to unit "c", background updates on and auto location on. Slot 0
	 * of the saved cities is the located city and slot 1 the manual one, matching the
	 * saveCity(..., 0) calls in the location code.
	 */
	private void initSettings() {
		unitMile = getResources().getString(R.string.unit_mi);
		unitMph = getResources().getString(R.string.unit_mph);
		windDirs = getResources().getStringArray(R.array.windDirs);
		unitLevels = getResources().getStringArray(R.array.unit_level);
		justNowText = getResources().getString(R.string.justnow);
		passText = getResources().getString(R.string.pass);
		hourText = getResources().getString(R.string.hour);
		minText = getResources().getString(R.string.min);
		noDataText = getResources().getString(R.string.noData);
		weekNames = getResources().getStringArray(R.array.weeks);
		bgCodes = getResources().getStringArray(R.array.bg_code);
		preferences = getActivity().getSharedPreferences("weather", Context.MODE_PRIVATE);
		
		MyApplication.getInstance().appUnit = preferences.getString("appUnit", "c");
		MyApplication.getInstance().bgUpdate = preferences.getBoolean("bgUpdate", true);
		MyApplication.getInstance().autoLocation = preferences.getBoolean("autoLocation", true);
		MyApplication.getInstance().autoCityName = WeatherTool.loadCityName(preferences, 0);
		MyApplication.getInstance().manualCityName = WeatherTool.loadCityName(preferences, 1);
		
		// 后台再次定位
		new Thread() {
			@Override
			public void run() {
				String cityName = locateCity();
				// Both branches have the same effect: selectedCityName is replaced only by a
				// non-null located name, and a null result keeps whatever was there.
				if (MyApplication.getInstance().selectedCityName == null) {
					if (cityName != null) {
						MyApplication.getInstance().selectedCityName = cityName;
					}
				} else {
					if (cityName != null) {
						if (!cityName.equals(MyApplication.getInstance().selectedCityName)) {
							MyApplication.getInstance().selectedCityName = cityName;
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Runs the preference reads and JSON parsing on a worker thread and touches views only through
	 * runOnUiThread. With both cached strings present it shows them. Otherwise it shows just the
	 * saved city and the age label, then starts the refresh chain after 5 seconds.
	 */
	private void loadCachedWeather() {
		//第一步，先加载缓存数据
		new Thread() {
			@Override
			public void run() {
				
			String currentWeather = preferences.getString("currentWeather", null);
			String forcastWeather = preferences.getString("forcastWeather", null);
			long time = preferences.getLong("time", 0);
			
			long curMills = System.currentTimeMillis();
			// Whole minutes since the last save. With no saved "time" the default of 0 gives a
			// huge age, which the label code caps at 24 hours.
			long passMintes = (curMills - time) / 60000;
			if (currentWeather != null && forcastWeather != null) {
				if (getActivity() != null) {
					// The parsed map replaces weatherCache even when parsing returns null, so a
					// bad cache also clears the in-memory copy.
					HashMap<String,Object> cacheWeather = WeatherTool.buildWeatherMap(currentWeather, forcastWeather);
					MyApplication.getInstance().weatherCache = cacheWeather;
					if (cacheWeather != null) {
						final CurrentWeather current = (CurrentWeather) cacheWeather.get("current");
						final List forecast = (List) cacheWeather.get("forecast");
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showWeatherAndHeader(current, forecast, preferences.getString("pressure", null), preferences.getString("rise", null), true);
							}
						});
					}
					//无网络时弹窗提示
					if (!DeviceManager.getInstance().isNetworkAvailable()) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								//29分钟内，弹窗
								if (passMintes < 29) {
									WeatherTool.showInfoDialog(getActivity(), getResources().getString(R.string.tip_network_weather), getResources().getString(R.string.toast_ok));
								}
							}
						});
					}
				}
			} else {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (MyApplication.getInstance().autoLocation) {
								if (MyApplication.getInstance().autoCityName != null) {
									// City names are stored as comma-separated text, and only the
									// part before the first comma is displayed.
									cityView.setText(MyApplication.getInstance().autoCityName.split(",")[0]);
								}
								locationIcon.setVisibility(View.VISIBLE);
							} else {
								locationIcon.setVisibility(View.INVISIBLE);
								if (MyApplication.getInstance().manualCityName != null) {
									cityView.setText(MyApplication.getInstance().manualCityName.split(",")[0]);
								}
							}
							// Age label rules: under 1 minute shows the "just now" text; under 60
							// shows minutes; under 1440 shows whole hours, so 135 minutes shows 2
							// hours; anything older is capped at 24 hours.
							if (passMintes < 1) {
								updateTimeView.setText(justNowText);
							} else if (passMintes < 60) {
								updateTimeView.setText(passText + " " + passMintes + " " + minText);
							} else if (passMintes < 60 * 24) {
								updateTimeView.setText(passText + " " + passMintes / 60 + " " + hourText);
							} else {
								updateTimeView.setText(passText + " 24 " + hourText);
							}
							// onActivityCreated also posts refreshRunnable after 3 s, so two
							// copies can be pending. handler.removeCallbacks in postRefreshWeather
							// and applyWeatherOnUi drops every pending copy at once.
							handler.postDelayed(refreshRunnable, 5 * 1000);
						}
					});
				}
			}
		}}.start();
	}
	
	/**
	 * Must run after onCreateView has assigned the views, otherwise the setOnClickListener calls
	 * hit null fields.
	 */
	private void bindClickListeners() {
		refreshButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		cityView.setOnClickListener(this);
		cityLayout.setOnClickListener(this);
	}
	
	/**
	 * Scans the rows of bgCodes in order, and the first row containing an entry that equals
	 * weatherCode after trimming picks the background. For example, if row 2 held "13, 14", the
	 * code "14" would select backgroundResIds[2]. An empty code or no match falls back to element
	 * 0.
	 */
	private void setWeatherBackground(RelativeLayout layout, String weatherCode) {
		if (!TextUtils.isEmpty(weatherCode)) {
			boolean found = false;
			for (int i = 0; i < bgCodes.length; i++) {
				String[] bgCode = bgCodes[i].split(",");
				for (int j = 0; j < bgCode.length; j++) {
					if (bgCode[j].trim().equals(weatherCode)) {
						// The chain is equivalent to backgroundResIds[i] for rows 0 to 5. A
						// matching row beyond index 5 would set found without changing the
						// background.
						if (i == 0) {
							layout.setBackground(getResources().getDrawable(backgroundResIds[0]));
						} else if (i == 1) {
							layout.setBackground(getResources().getDrawable(backgroundResIds[1]));
						} else if (i == 2) {
							layout.setBackground(getResources().getDrawable(backgroundResIds[2]));
						} else if (i == 3) {
							layout.setBackground(getResources().getDrawable(backgroundResIds[3]));
						} else if (i == 4) {
							layout.setBackground(getResources().getDrawable(backgroundResIds[4]));
						} else if (i == 5) {
							layout.setBackground(getResources().getDrawable(backgroundResIds[5]));
						}
						found = true;
						// This break leaves only the inner loop; the found check below then leaves
						// the outer loop, so later rows are never tested.
						break;
					}
				}
				if (found) {
					break;
				}
			}
			if (!found) {
				layout.setBackground(getResources().getDrawable(backgroundResIds[0]));
			}
		} else {
			layout.setBackground(getResources().getDrawable(backgroundResIds[0]));
		}
	}

    /**
     * 更新UI天气
     */
	private void updateWeatherViews(CurrentWeather current, List<ForecastDay> forecastList, String pressure, String rise) {
		//数据都有返回才更新
		if (current != null && forecastList != null) {
			/*
			 * 更新各个控件的数据
			 */
			try {
				// Expects at least five forecast entries, because indexes 1 to 4 are read
				// unconditionally. A shorter list, an unparsable date or a non-numeric field
				// throws, and the outer catch swallows it, leaving the views already written
				// updated and the rest unchanged.
				String todayIcon = null;
				ForecastDay forecastDay = forecastList.get(0);
				String changeDate = forecastDay.getDate();
				// Only the leading yyyy-MM-dd part is needed, because
				// SimpleDateFormat.parse(String) stops at the end of the match and ignores any
				// time text after the date.
				SimpleDateFormat dfsDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				Date changeTime = dfsDate.parse(changeDate);
				Date lastDate = dfsDate.parse(current.getLastTime());
				String todayWeek = current.getWeek();
				String week1 = forecastList.get(1).getWeekIndex();
				String week2 = forecastList.get(2).getWeekIndex();
				String week3 = forecastList.get(3).getWeekIndex();
				String week4 = forecastList.get(4).getWeekIndex();
				// The result is stored in MyApplication.todayIcon and read back from there when
				// the main icon and background are drawn below.
				todayIcon = WeatherTool.findTodayIcon(current, forecastList);
				MyApplication.getInstance().todayIcon = todayIcon;
				String icon1 = forecastList.get(1).getIconCode();
				String icon2 = forecastList.get(2).getIconCode();
				String icon3 = forecastList.get(3).getIconCode();
				String icon4 = forecastList.get(4).getIconCode();
				String humidity = current.getHumidity();
				String curTemp = current.getTemp();
				String maxTemp = forecastList.get(0).getMaxTemp();
				String minTemp = forecastList.get(0).getMinTemp();
				// When a forecast entry for today is found, its max and min replace those of entry
				// 0.
				ForecastDay todayForecast = WeatherTool.findTodayForecast(current, forecastList);
				if (todayForecast != null) {
					maxTemp = todayForecast.getMaxTemp();
					minTemp = todayForecast.getMinTemp();
				}
				String day1Min = forecastList.get(1).getMinTemp();
				String day1Max = forecastList.get(1).getMaxTemp();
				String day2Min = forecastList.get(2).getMinTemp();
				String day2Max = forecastList.get(2).getMaxTemp();
				String day3Min = forecastList.get(3).getMinTemp();
				String day3Max = forecastList.get(3).getMaxTemp();
				String day4Min = forecastList.get(4).getMinTemp();
				String day4Max = forecastList.get(4).getMaxTemp();
				String visibility = current.getVisibility();
				String windSpeed = current.getWindSpeed();
				String windDirection = current.getDirection();

				if (changeTime != null && lastDate != null) {
					// 当前数据日期早于第一条预报日期时，预报从第一条开始显示
					if (lastDate.compareTo(changeTime) < 0) {
						week1 = forecastList.get(0).getWeekIndex();
						week2 = forecastList.get(1).getWeekIndex();
						week3 = forecastList.get(2).getWeekIndex();
						week4 = forecastList.get(3).getWeekIndex();
						icon1 = forecastList.get(0).getIconCode();
						icon2 = forecastList.get(1).getIconCode();
						icon3 = forecastList.get(2).getIconCode();
						icon4 = forecastList.get(3).getIconCode();
						day1Min = forecastList.get(0).getMinTemp();
						day1Max = forecastList.get(0).getMaxTemp();
						day2Min = forecastList.get(1).getMinTemp();
						day2Max = forecastList.get(1).getMaxTemp();
						day3Min = forecastList.get(2).getMinTemp();
						day3Max = forecastList.get(2).getMaxTemp();
						day4Min = forecastList.get(3).getMinTemp();
						day4Max = forecastList.get(3).getMaxTemp();
					}
				}

				// 今日星期
				if (!TextUtils.isEmpty(todayWeek)) {
					// The week value is one-based, so "3" shows weekNames[2]. A value outside 1 to
					// weekNames.length throws and is caught below.
					weekView.setText(weekNames[Integer
							.valueOf(todayWeek) - 1]);
				} else {
					weekView.setText(noDataText);
				}

				// 预报星期
				if (!TextUtils.isEmpty(week1)) {
					forecastWeek1View.setText(weekNames[Integer.valueOf(week1) - 1]);
				} else {
					forecastWeek1View.setText(noDataText);
				}
				if (!TextUtils.isEmpty(week2)) {
					forecastWeek2View.setText(weekNames[Integer.valueOf(week2) - 1]);
				} else {
					forecastWeek2View.setText(noDataText);
				}
				if (!TextUtils.isEmpty(week3)) {
					forecastWeek3View.setText(weekNames[Integer.valueOf(week3) - 1]);
				} else {
				    forecastWeek3View.setText(noDataText);
				}
				if (!TextUtils.isEmpty(week4)) {
					forecastWeek4View.setText(weekNames[Integer.valueOf(week4) - 1]);
				} else {
					forecastWeek4View.setText(noDataText);
				}

				// 今日天气图标
				if(!TextUtils.isEmpty(MyApplication.getInstance().todayIcon)) {
					// Code n picks weatherIcons[n - 1], and the same number, as a string, selects
					// the background. The bgCodes rows therefore have to list these icon codes.
					int todayCode = WeatherTool.getIconCode(MyApplication.getInstance().todayIcon);
					weatherPicView.setImageResource(weatherIcons[todayCode - 1]);
					// Draws onto the host activity's static root layout rather than this
					// fragment's own view.
					setWeatherBackground(MainActivity.rlMain, todayCode	+ "");
				} else {
					// Index 30 is the placeholder icon used when today's icon code is empty.
					weatherPicView.setImageResource(weatherIcons[30]);
				}

				// 预报天气图标
				if (!TextUtils.isEmpty(icon1)) {
					forecastPic1.setImageResource(forecastIcons[WeatherTool
							.getIconCode(icon1) - 1]);
				} else {
					forecastPic1.setImageResource(forecastIcons[30]);
				}
				if (!TextUtils.isEmpty(icon2)) {
					forecastPic2.setImageResource(forecastIcons[WeatherTool
							.getIconCode(icon2) - 1]);
				} else {
					forecastPic2.setImageResource(forecastIcons[30]);
				}
				if (!TextUtils.isEmpty(icon3)) {
					forecastPic3.setImageResource(forecastIcons[WeatherTool
							.getIconCode(icon3) - 1]);
				} else {
					forecastPic3.setImageResource(forecastIcons[30]);
				}
				if (!TextUtils.isEmpty(icon4)) {
					forecastPic4.setImageResource(forecastIcons[WeatherTool
							.getIconCode(icon4) - 1]);
				} else {
					forecastPic4.setImageResource(forecastIcons[30]);
				}

				// 湿度
				if (!TextUtils.isEmpty(humidity)) {
					// Caps the shown value below 100, so "100" is displayed as "99%". Non-numeric
					// text throws and is caught below.
					if (Integer.parseInt(humidity) >= 100)
						humidity = "99";
					humidityView.setText(humidity + "%");
				} else {
					humidityView.setText(noDataText);
				}

				// Any unit other than "c" takes the converted branch. Source temperatures are
				// Celsius, since that branch passes them through celsiusToFahrenheit.
				if (MyApplication.getInstance().appUnit.equals("c")) {
					// 今天气温

					if (!TextUtils.isEmpty(curTemp)) {
						curTempView.setText(curTemp + "°");
					} else {
						curTempView.setText(noDataText);
					}


					if (!TextUtils.isEmpty(maxTemp)) {
						maxTempView.setText(maxTemp + "°");
					} else {
						maxTempView.setText(noDataText);
					}

					if (!TextUtils.isEmpty(minTemp)) {
						minTempView.setText(minTemp + "°");
					} else {
						minTempView.setText(noDataText);
					}
					

						// Range text is "min°～max°". A missing side is replaced by "-", so min
						// "12" with an empty max shows "12°～-°", and if both sides are missing the
						// no-data text is shown.
						if (!TextUtils.isEmpty(day1Min)) {
							if (!TextUtils.isEmpty(day1Max)) {
								// 显示正常的
								forecastTemp1View.setText(day1Min + "°～"
										+ day1Max + "°");
							} else {
								forecastTemp1View.setText(day1Min + "°～-°");
							}

						} else {
							if (!TextUtils.isEmpty(day1Max)) {
								forecastTemp1View.setText("-°～" + day1Max + "°");
							} else {
								// 显示空
								forecastTemp1View.setText(noDataText);
							}

						}
						if (!TextUtils.isEmpty(day2Min)) {
							if (!TextUtils.isEmpty(day2Max)) {
								// 显示正常的
								forecastTemp2View.setText(day2Min + "°～"
										+ day2Max + "°");
							} else {
								forecastTemp2View.setText(day2Min + "°～-°");
							}

						} else {
							if (!TextUtils.isEmpty(day2Max)) {
								forecastTemp2View.setText("-°～" + day2Max + "°");
							} else {
								// 显示空
								forecastTemp2View.setText(noDataText);
							}

						}
						if (!TextUtils.isEmpty(day3Min)) {
							if (!TextUtils.isEmpty(day3Max)) {
								// 显示正常的
								forecastTemp3View.setText(day3Min + "°～"
										+ day3Max + "°");
							} else {
								forecastTemp3View.setText(day3Min + "°～-°");
							}

						} else {
							if (!TextUtils.isEmpty(day3Max)) {
								forecastTemp3View.setText("-°～" + day3Max + "°");
							} else {
								// 显示空
								forecastTemp3View.setText(noDataText);
							}

						}
						if (!TextUtils.isEmpty(day4Min)) {
							if (!TextUtils.isEmpty(day4Max)) {
								// 显示正常的
								forecastTemp4View.setText(day4Min + "°～"
										+ day4Max + "°");
							} else {
								forecastTemp4View.setText(day4Min + "°～-°");
							}

						} else {
							if (!TextUtils.isEmpty(day4Max)) {
								forecastTemp4View.setText("-°～" + day4Max + "°");
							} else {
								// 显示空
								forecastTemp4View.setText(noDataText);
							}

						}

						// Shows the visibility rounded by WeatherTool.roundToOneDecimal, followed
						// by the kilometre unit string.
						if (visibility != null && visibility.length() != 0) {
							visibilityView.setText(WeatherTool.roundToOneDecimal(visibility)
									+ getResources().getString(R.string.unit_km));
						} else {
							visibilityView.setText(noDataText);
						}

						if (!TextUtils.isEmpty(windSpeed)) {
							// 风速为0时不显示风向
							if (Float.valueOf(windSpeed) == 0) {
								windView.setText(windSpeed
										+ getResources().getString(R.string.unit_kph)
										+ " " + "-" + " " + "-");
							} else {
								if (!TextUtils.isEmpty(windDirection)) {
									// The format is speed, kilometre-per-hour unit, direction
									// name, then unitLevels[0], the level from windSpeedLevel and
									// unitLevels[1].
									windView.setText(windSpeed
											+ getResources().getString(R.string.unit_kph)
											+ " "
											+ WeatherTool.windDirectionName(windDirs,
													windDirection)
											+ " "
											+ unitLevels[0]
											+ WeatherTool.windSpeedLevel(windSpeed)
											+ unitLevels[1]);
								} else {
									windView.setText(windSpeed
											+ getResources().getString(R.string.unit_kph)
											+ " " + "-" + " " + "-");
								}
								
							}
						} else {
							windView.setText(noDataText);
						}

						// Shows the pressure rounded to one decimal with the bar unit string.
						if (!TextUtils.isEmpty(pressure)) {
							pressureView.setText(WeatherTool.roundToOneDecimal(pressure)
									+ getResources().getString(R.string.unit_bar));
						} else {
							pressureView.setText(noDataText);
						}

				} else {

					
					// Imperial branch: each temperature is converted from Celsius, and the same
					// empty-value rules as the metric branch apply.
					if (!TextUtils.isEmpty(curTemp)) {
						curTempView.setText(WeatherTool.celsiusToFahrenheit(curTemp)
								+ "°");
					} else {

						curTempView.setText(noDataText);
					}
					
					
					if (TextUtils.isEmpty(maxTemp)) {

						maxTempView.setText(noDataText);

					} else {
						maxTempView.setText(WeatherTool.celsiusToFahrenheit(maxTemp)
								+ "°");
					}
					if (TextUtils.isEmpty(minTemp)) {
						minTempView.setText(noDataText);

					} else {
						minTempView.setText(WeatherTool
								.celsiusToFahrenheit(minTemp)
								+ "°");
					}

				
					
					if (!TextUtils.isEmpty(day1Min)) {
						if (!TextUtils.isEmpty(day1Max)) {
							// 显示正常的
							forecastTemp1View.setText(WeatherTool
									.celsiusToFahrenheit(day1Min)
									+ "°～"
									+ WeatherTool.celsiusToFahrenheit(day1Max)
									+ "°");
						} else {
							forecastTemp1View.setText(WeatherTool
									.celsiusToFahrenheit(day1Min)
									+ "°～-°");
						}

					} else {
						if (!TextUtils.isEmpty(day1Max)) {
							forecastTemp1View.setText("-°～"
									+ WeatherTool.celsiusToFahrenheit(day1Max)
									+ "°");
						} else {
							// 显示空
							forecastTemp1View.setText(noDataText);
						}

					}
					if (!TextUtils.isEmpty(day2Min)) {
						if (!TextUtils.isEmpty(day2Max)) {
							// 显示正常的
							forecastTemp2View.setText(WeatherTool
									.celsiusToFahrenheit(day2Min)
									+ "°～"
									+ WeatherTool.celsiusToFahrenheit(day2Max)
									+ "°");
						} else {
							forecastTemp2View.setText(WeatherTool
									.celsiusToFahrenheit(day2Min)
									+ "°～-°");
						}

					} else {
						if (!TextUtils.isEmpty(day2Max)) {
							forecastTemp2View.setText("-°～"
									+ WeatherTool.celsiusToFahrenheit(day2Max)
									+ "°");
						} else {
							// 显示空
							forecastTemp2View.setText(noDataText);
						}

					}
					if (!TextUtils.isEmpty(day3Min)) {
						if (!TextUtils.isEmpty(day3Max)) {
							// 显示正常的
							forecastTemp3View.setText(WeatherTool
									.celsiusToFahrenheit(day3Min)
									+ "°～"
									+ WeatherTool.celsiusToFahrenheit(day3Max)
									+ "°");
						} else {
							forecastTemp3View.setText(WeatherTool
									.celsiusToFahrenheit(day3Min)
									+ "°～-°");
						}

					} else {
						if (!TextUtils.isEmpty(day3Max)) {
							forecastTemp3View.setText("-°～"
									+ WeatherTool.celsiusToFahrenheit(day3Max)
									+ "°");
						} else {
							// 显示空
							forecastTemp3View.setText(noDataText);
						}

					}
					if (!TextUtils.isEmpty(day4Min)) {
						if (!TextUtils.isEmpty(day4Max)) {
							// 显示正常的
							forecastTemp4View.setText(WeatherTool
									.celsiusToFahrenheit(day4Min)
									+ "°～"
									+ WeatherTool.celsiusToFahrenheit(day4Max)
									+ "°");
						} else {
							forecastTemp4View.setText(WeatherTool
									.celsiusToFahrenheit(day4Min)
									+ "°～-°");
						}

					} else {
						if (!TextUtils.isEmpty(day4Max)) {
							forecastTemp4View.setText("-°～"
									+ WeatherTool.celsiusToFahrenheit(day4Max)
									+ "°");
						} else {
							// 显示空
							forecastTemp4View.setText(noDataText);
						}

					}

					if (visibility != null && visibility.length() != 0) {
						// Rounds the kilometre value first and then converts it to miles.
						visibilityView.setText(WeatherTool.kmToMiles(WeatherTool.roundToOneDecimal(visibility))
								+ unitMile);
					} else {
						visibilityView.setText(noDataText);
					}

					if (!TextUtils.isEmpty(windSpeed)) {
						if (Float.valueOf(windSpeed) == 0) {
							// The speed is converted to miles per hour for display, but
							// windSpeedLevel below still receives the unconverted value.
							windView.setText(WeatherTool.kmToMiles(windSpeed) + unitMph
									+ " " + "-" + " " + "-");
						} else {
							if (!TextUtils.isEmpty(windDirection)) {
								windView.setText(WeatherTool.kmToMiles(windSpeed) + unitMph
										+ " "
										+ WeatherTool.windDirectionName(windDirs, windDirection)
										+ " " + unitLevels[0]
										+ WeatherTool.windSpeedLevel(windSpeed)
										+ unitLevels[1]);
							} else {
								windView.setText(WeatherTool.kmToMiles(windSpeed) + unitMph
										+ " " + "-" + " " + "-");
							}
						}	
					} else {
						windView.setText(noDataText);
					}


						if (!TextUtils.isEmpty(pressure)) {
							// Pressure is converted to inches of mercury instead of being rounded
							// and shown in bar.
							pressureView.setText(WeatherTool.convertPressureToInHg(pressure)
									+ getResources().getString(R.string.unit_inhg));
						} else {
							pressureView.setText(noDataText);
						}

				}

			} catch (Exception e) {
				// Any failure stops the remaining view updates; the spinner reset below still
				// runs.
				e.printStackTrace();
			}
		}
		// Runs even when current or forecastList is null. A call with nulls, as
		// showWeatherAndHeader makes without internet, therefore only stops the spinner and clears
		// loading.
		refreshButton.clearAnimation();
		loading = false;
	}
	
	/**
	 * Cancels and clears both the timer and its task. It can be called when nothing is scheduled.
	 */
	private void cancelPollTimer() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
		if (pollTask != null) {
			pollTask.cancel();
			pollTask = null;
		}
	}
	
	private void cancelRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
	}
	
	/**
	 * Replaces only the refresh pair, leaving a running city poll untouched. The task's first run
	 * is 100 ms after scheduling and then every 10 seconds until it is cancelled.
	 */
	private void startLocationPolling() {
		loading = true;
		cancelRefreshTimer();
		pollCount = 0;
		refreshTimer = new Timer();
		refreshTask = new WeatherLocationRefreshTask(this);
		if (refreshTimer != null) {
			refreshTimer.schedule(refreshTask, 100, 10 * 1000);
		}
	}
	
	/**
	 * Uses the poll pair, so it replaces any running city poll; the city is not passed on to the
	 * task.
	 */
	private void startSavedCityPolling(String cityName) {
		loading = true;
		cancelPollTimer();
		pollCount = 0;
		pollTimer = new Timer();
		pollTask = new WeatherRefreshTask(this);
		if (pollTimer != null) {
			pollTimer.schedule(pollTask, 100, 10 * 1000);
		}
	}
	
	/**
	 * Same schedule as the other polls: first run after 100 ms, then every 10 seconds. The task
	 * receives the city and whether it was located.
	 */
	private void startCityPolling(String cityName, boolean isLocation) {
		loading = true;
		cancelPollTimer();
		pollCount = 0;
		pollTimer = new Timer();
		pollTask = new WeatherCityRefreshTask(this, cityName, isLocation);
		if (pollTimer != null) {
			pollTimer.schedule(pollTask, 100, 10 * 1000);
		}
	}
	
	/**
	 * Fills the header first, then the body. The city text comes from the app field for the active
	 * mode, then from that mode's preference slot, and finally from the location_nodata string.
	 */
	protected void showWeatherAndHeader(CurrentWeather current,
			List<ForecastDay> forecastList, String pressure, String rise, boolean hasInternet) {
		try {

			if (MyApplication.getInstance().autoLocation) {
				locationIcon.setVisibility(View.VISIBLE);
				String autoCityName = MyApplication.getInstance().autoCityName;
				if (autoCityName != null) {
					String simpleName = autoCityName.split(",")[0];
					cityView.setText(simpleName);
				} else {
					String loadCityName = WeatherTool.loadCityName(preferences, 0);
					if (loadCityName != null) {
						cityView.setText(loadCityName.split(",")[0]);
					} else {
						cityView.setText(getResources().getString(R.string.location_nodata));
					}
				}
			} else {
				locationIcon.setVisibility(View.INVISIBLE);
				String manualCityName = MyApplication.getInstance().manualCityName;
				if (manualCityName != null) {
					String simpleName = manualCityName.split(",")[0];
					cityView.setText(simpleName);
				} else {
					String loadCityName = WeatherTool.loadCityName(preferences, 1);
					if (loadCityName != null) {
						cityView.setText(loadCityName.split(",")[0]);
					} else {
						cityView.setText(getResources().getString(R.string.location_nodata));
					}
				}
			}

			long time = preferences.getLong("time", 0);
			long curMills = System.currentTimeMillis();

			long passMintes = (curMills - time) / 60000;
			if (passMintes < 1) {
				updateTimeView.setText(justNowText);
			} else if (passMintes < 60) {
				updateTimeView.setText(passText + " " + passMintes + " " + minText);
			} else if (passMintes < 60 * 24) {
				updateTimeView.setText(passText + " " + passMintes / 60 + " " + hourText);
			} else {
				updateTimeView.setText(passText + " 24 " + hourText);
			}
			// Without internet the call passes nulls, which leaves the cached values on screen and
			// only stops the spinner.
			if (hasInternet) {
				//更新UI
				updateWeatherViews(current, forecastList, pressure, rise);
			} else {
				updateWeatherViews(null,null, pressure, rise);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Callers run this on worker threads. It returns null when neither location permission is
	 * granted. Otherwise it returns the cityName field, which keeps its previous value when
	 * providers are off or there is no last known location.
	 */
	public String locateCity() {
		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		if (locationManager != null) {
			boolean gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			//有用户允许GPS 或网络定位
			if (gpsEnabled || networkEnabled) {
				Criteria criteria = new Criteria();           //查询位置供应商的标准
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);// 设置定位精度:粗略
				criteria.setAltitudeRequired(false);           //设置不需要获取海拔方向数据
				criteria.setBearingRequired(false);               //设置不需要获取方位信息
				criteria.setCostAllowed(false);                   //设置是否允许运营商收费
				criteria.setPowerRequirement(Criteria.POWER_LOW);  // 设置低耗电
				criteria.setSpeedRequired(false);             ///设置不需要获取速度，
				// 自动获取定位最佳提供者
				final String provider = locationManager.getBestProvider(criteria, true);
				// 先检查权限，在使用 获取最后一次位置信息
				if (getActivity().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && getActivity().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return null;
				}
				// Reads the network provider's last fix whatever getBestProvider chose; the chosen
				// provider is used only for live updates.
				lastLocation = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);//使用网络定位

				// requestLocationUpdates without a Looper argument has to be called on a thread
				// with a looper, so registration is posted to the UI thread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						requestLocationUpdates(provider);
					}
				});

				if (lastLocation != null && getActivity() != null) {
					double lat = lastLocation.getLatitude();//得到纬度。
					double lng = lastLocation.getLongitude();//得到经度。
					// 说明获取到位置不为空
					// 首先使用Android自带的API解析地名，如果获取不到位置，再按经纬度换算
					cityName = WeatherTool.reverseGeocode(getActivity(),
							lastLocation.getLatitude(), lastLocation.getLongitude());
					// Reverse geocoding is tried first, then translateLocationName with the app
					// language. A still-empty result is stored as null.
					if (TextUtils.isEmpty(cityName)) {
						cityName = WeatherTool.translateLocationName(
										lat,
										lng,
										MyApplication.getInstance().getLanguage2());
						if (TextUtils.isEmpty(cityName)) {
							cityName = null;
						} else {
							//地址解析不了也要保存
							if (TextUtils.isEmpty(WeatherTool.loadCityName(preferences, 0))) {
								WeatherTool.saveCity(getActivity(), cityName, lat + "", lng + "", 0);
							}
						}
					} else {
						//地址解析有反馈也要保存
						if (TextUtils.isEmpty(WeatherTool.loadCityName(preferences, 0))) {
							WeatherTool.saveCity(getActivity(), cityName, lat + "", lng + "", 0);
						}
					}
				}
			}
		}
		Logger.log("TAG", "cityName:" + cityName);
		return cityName;
	}
	
	/**
	 * Registers for live updates only when there was no last known fix. Without permission or
	 * without a provider it does nothing.
	 */
	private void requestLocationUpdates(String bestProvider) {
		//更新定位
		if (lastLocation == null) {
			// 检查权限
			if (getActivity().checkCallingOrSelfPermission(
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& getActivity()
							.checkCallingOrSelfPermission(
									Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			// getBestProvider with enabledOnly true returns null when no provider matches the
			// criteria.
			if (bestProvider == null) {
				return;
			}
			//两个参数：minTime：位置更新的最小时间间隔（以毫秒为单位） minDistance：位置更改的最小距离（以米为单位
			//毫秒 距离米
			locationManager.requestLocationUpdates(
					// 设置监听位置信息改变事件。
			bestProvider, 60 * 1000, 3000, locationListener);
		}
	}
	
	/**
	 * Only onLocationChanged does anything. Each fix resolves a name, saves it, and in auto mode
	 * starts a timer that waits for matching weather in the cache.
	 */
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override//位置信息改变
		public void onLocationChanged(Location location) {
			if (location != null) {
				if (getActivity() == null) {
					return;
				}
				final double lat = location.getLatitude();
				final double lng = location.getLongitude();
				// 根据位置解析出地址
				new Thread() {
					@Override
					public void run() {
						try {
							String cityName = WeatherTool.reverseGeocode(getActivity(), lat, lng);//根据经纬度解析位置
							if (!TextUtils.isEmpty(cityName)) {
								//使用获取的位置
								setCityName(WeatherFramentActivity.this, cityName);
							} else {
								//获取不到则按经纬度换算地名
								String translatedName = WeatherTool.translateLocationName(lat, lng,
										MyApplication.getInstance().getLanguage2());
								setCityName(WeatherFramentActivity.this, translatedName);
							}
							// The resolved name becomes both the auto city and the selected city.
							// Unlike locateCity, it always overwrites slot 0, coordinates
							// included.
							MyApplication.getInstance().autoCityName = getCityName(WeatherFramentActivity.this);
							MyApplication.getInstance().selectedCityName = getCityName(WeatherFramentActivity.this);
							WeatherTool.saveCity(getActivity(), getCityName(WeatherFramentActivity.this), location.getLatitude() + "", location.getLongitude() + "", 0);
							//定位成功
							if (MyApplication.getInstance().autoLocation) {
								// 定时去请求
								Timer locationTimer = new Timer();
								// Ticks every 3 seconds starting at once. Ticks with reqCnt 0, 1
								// and 2 try the cache; the tick where reqCnt reaches 3 cancels the
								// timer and resets the loading state, so at most three attempts
								// are made.
								locationTimer.schedule(new TimerTask() {

									private int reqCnt = 0;

									@Override
									public void run() {
										if (reqCnt++ >= 3) {
											// 超过重试次数，取消轮询
                                            Runnable runnable = () -> {
                                                if(locationTimer!=null) {
                                                    locationTimer.cancel();
                                                }
                                                setLoading(WeatherFramentActivity.this, false);
                                                setSkipLocation(WeatherFramentActivity.this, false);
                                                reqCnt = 0;
                                                refreshButton.clearAnimation();
                                            };
                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(runnable);
                                            } else {
                                                // With no activity the UI reset is skipped and only
                                                // the timer is stopped.
                                                locationTimer.cancel();
                                            }
											return;
										}
										if (getActivity() == null) return;
										HashMap<String, Object> cacheData = WeatherTool.loadWeather(preferences, true);
										// An absent cache, or one missing either part, leaves the
										// timer to retry on the next tick.
										if (cacheData == null) return;
										CurrentWeather curWea = (CurrentWeather) cacheData.get("current");
										List forcastWea = (List) cacheData.get("forecast");
										if ((curWea == null) || (forcastWea == null)) return;
										if (locationTimer != null) {
											locationTimer.cancel();
										}
										setSkipLocation(WeatherFramentActivity.this, true);
										String pressure = curWea.getPressure();
										String curCache = preferences.getString(
												"currentWeather", null);
										String foreCache = preferences.getString(
												"forcastWeather", null);
										String cityName = WeatherTool.loadCityName(preferences, 0);
										SharedPreferences.Editor editor = preferences.edit();
										// Compares the loaded data with the stored JSON strings to
										// decide the pressure trend and whether to replace the app
										// cache.
										if (!TextUtils.isEmpty(curCache) && !TextUtils.isEmpty(foreCache)) {
											HashMap<String, Object> cacheWeather = WeatherTool.buildWeatherMap(curCache, foreCache);
											if (cacheWeather != null) {
												CurrentWeather cacheCurrent = (CurrentWeather) cacheWeather
														.get("current");
												Date currentLastTime = WeatherTool.parseDateTime(curWea.getLastTime());
												Date cacheLastTime = WeatherTool.parseDateTime(cacheCurrent.getLastTime());
												// Newer or equal data sets "rise" from the pressure
												// change: the old pressure higher gives "2", lower
												// gives "1", equal or no stored value gives "0". For
												// example, stored "1013" and new "1009" give "2".
												if (currentLastTime.compareTo(cacheLastTime) >= 0) {
													String preRate = preferences.getString(
															"pressure", null);
													if (!TextUtils.isEmpty(pressure)) {
														if (!TextUtils.isEmpty(preRate)) {
															float lastRate = Float.valueOf(preRate);
															float currentRate = Float.valueOf(pressure);
															if (lastRate > currentRate) {
																editor.putString("rise", "2");
															} else if (lastRate < currentRate) {
																editor.putString("rise", "1");
															} else {
																editor.putString("rise", "0");
															}
														} else {
															editor.putString("rise", "0");
														}
													}
													editor.putString("pressure", pressure);
													setRiseKnown(WeatherFramentActivity.this, true);
													MyApplication.getInstance().weatherCache = cacheData;
												} else {
													// Older data for the same city keeps the stored
													// pressure. A different saved city counts as a
													// location change: device states are reset and the
													// trend starts at "0".
													if (cityName.equals(MyApplication.getInstance().autoCityName)) {
														setRiseKnown(WeatherFramentActivity.this, false);
														pressure = preferences.getString("pressure", null);
													} else {
														// 位置已经变更，刷新下列表
														setRiseKnown(WeatherFramentActivity.this, true);
														resetDeviceStates();
														MyApplication.getInstance().weatherCache = cacheData;
														editor.putString("rise", "0");
														editor.putString("pressure", pressure);
													}
												}
											} else {
												// 缓存解析失败
												setRiseKnown(WeatherFramentActivity.this, true);
												MyApplication.getInstance().weatherCache = cacheData;
												editor.putString("rise", "0");
												editor.putString("pressure", pressure);
											}
										} else {
											// 首次定位，采用当前定位
											setRiseKnown(WeatherFramentActivity.this, true);
											MyApplication.getInstance().weatherCache = cacheData;
											editor.putString("rise", "0");
											editor.putString("pressure", pressure);
										}

										// Stamps the save time. commit is synchronous, so the read
										// of "rise" just below already sees the value written
										// above.
										editor.putLong("time",
												System.currentTimeMillis());
										editor.commit();
										postRefreshWeatherOf(WeatherFramentActivity.this, curWea, forcastWea, pressure, preferences.getString("rise", null), true);
										setLoading(WeatherFramentActivity.this, false);
										reqCnt = 0;
									}

								}, 0, 3 * 1000);//3秒执行一次
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		}
		
	};

	@Override
	public void onDestroy() {
		// Releases what the fragment started: location updates, the refresh chain and both polls.
		if (locationManager != null) {
			// locationManager is non-null only after locateCity has run, and only then can the
			// listener be registered.
			locationManager.removeUpdates(locationListener);
		}
		handler.removeCallbacks(refreshRunnable);
		cancelRefreshTimer();
		cancelPollTimer();
		super.onDestroy();
	}

	/**
	 * Loads the cache before the first refresh fires 3 seconds later. Click listeners are bound
	 * here because the views exist by now.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		loadCachedWeather();
		handler.postDelayed(refreshRunnable, 3 * 1000);
		bindClickListeners();
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Dispatches on the view id: refresh, the more screen, or the city picker.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ibtn_refresh_weather) {
			forceRefresh = true;
			MyApplication.getInstance().navigatingAway = false;
			// While a load is running, a click only sets flags and starts nothing new.
			if (!loading) {
				skipLocation = false;
				if (getActivity() == null) {
					return;
				}
				refreshButton.clearAnimation();
				// Loads a fresh animation on every accepted click, replacing the one started
				// before.
				refreshAnimation = null;
				refreshAnimation = AnimationUtils.loadAnimation(getActivity(),
						R.anim.refresh);
				refreshButton.startAnimation(refreshAnimation);

				new Thread() {
					@Override
					public void run() {
                        //强制刷新下，定位位置
						String cityName = locateCity();
						Logger.log("TAG","强制刷新定位回调："+cityName);
						//定位失败时使用自动定位的城市
						if (cityName != null) {
							MyApplication.getInstance().selectedCityName = cityName;
						} else {
							MyApplication.getInstance().selectedCityName = MyApplication.getInstance().autoCityName;
						}

						// Auto mode runs the location poll; manual mode polls for the saved manual
						// city.
						if (MyApplication.getInstance().autoLocation) {
							startPolling(WeatherFramentActivity.this);
						} else {
							//手动切换
							startSavedCity(WeatherFramentActivity.this, MyApplication.getInstance().manualCityName);
						}
					}
				}.start();
			}
		} else if (id == R.id.ibtn_more_weather) {
			MyApplication.getInstance().navigatingAway = false;
			startActivity(new Intent(getActivity(), MoreActivity.class));
			getActivity().overridePendingTransition(R.anim.slide_above_in,
					R.anim.slide_down_out);
		} else if (id == R.id.ll_city) {
			MyApplication.getInstance().navigatingAway = false;
			// Flags the picker as open before the location screen is launched.
			MyApplication.getInstance().cityPickerOpen = true;
			startActivity(new Intent(getActivity(), LocationActivity.class));
			getActivity().overridePendingTransition(R.anim.slide_above_in,
					R.anim.slide_down_out);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The activity is attached by onCreate, so initSettings can reach resources and
		// preferences here.
		initSettings();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Only inflates and binds views; the data is filled in later by the cache load and the refresh
	 * paths.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_weather_frament,
				container, false);
		TextView titleView = (TextView) view
				.findViewById(R.id.tv_title_weather);
		titleView.getPaint().setFakeBoldText(true);
		
		refreshButton = (ImageButton) view
				.findViewById(R.id.ibtn_refresh_weather);
		moreButton = (ImageButton) view.findViewById(R.id.ibtn_more_weather);
		locationIcon = (ImageView) view
				.findViewById(R.id.iv_locationcity_weather);
		cityView = (TextView) view.findViewById(R.id.tv_city_weather);
		cityView.getPaint().setFakeBoldText(true);
		weekView = (TextView) view.findViewById(R.id.tv_week_weather);
		weekView.getPaint().setFakeBoldText(true);
		updateTimeView = (TextView) view.findViewById(R.id.tv_updateTime);
		weatherPicView = (ImageView) view
				.findViewById(R.id.iv_weatherPic_weather);
		curTempView = (TextView) view.findViewById(R.id.tv_curTemp_weather);
		maxTempView = (TextView) view
				.findViewById(R.id.tv_currentMax_weather);
		minTempView = (TextView) view
				.findViewById(R.id.tv_currentMin_weather);
		forecastWeek1View = (TextView) view
				.findViewById(R.id.tv_forecastWeek1_weather);
		forecastWeek2View = (TextView) view
				.findViewById(R.id.tv_forecastWeek2_weather);
		forecastWeek3View = (TextView) view
				.findViewById(R.id.tv_forecastWeek3_weather);
		forecastWeek4View = (TextView) view
				.findViewById(R.id.tv_forecastWeek4_weather);
		forecastWeek1View.getPaint().setFakeBoldText(true);
		// setAlpha takes 0 to 255, so 102 makes the weekday backgrounds about 40% opaque.
		forecastWeek1View.getBackground().setAlpha(102);
		forecastWeek2View.getPaint().setFakeBoldText(true);
		forecastWeek2View.getBackground().setAlpha(102);
		forecastWeek3View.getPaint().setFakeBoldText(true);
		forecastWeek3View.getBackground().setAlpha(102);
		forecastWeek4View.getPaint().setFakeBoldText(true);
		forecastWeek4View.getBackground().setAlpha(102);
		forecastPic1 = (ImageView) view
				.findViewById(R.id.iv_forecastPic1_weather);
		forecastPic2 = (ImageView) view
				.findViewById(R.id.iv_forecastPic2_weather);
		forecastPic3 = (ImageView) view
				.findViewById(R.id.iv_forecastPic3_weather);
		forecastPic4 = (ImageView) view
				.findViewById(R.id.iv_forecastPic4_weather);
		forecastTemp1View = (TextView) view
				.findViewById(R.id.tv_forecastTemp1_weather);
		forecastTemp2View = (TextView) view
				.findViewById(R.id.tv_forecastTemp2_weather);
		forecastTemp3View = (TextView) view
				.findViewById(R.id.tv_forecastTemp3_weather);
		forecastTemp4View = (TextView) view
				.findViewById(R.id.tv_forecastTemp4_weather);
		humidityView = (TextView) view
				.findViewById(R.id.tv_details2_weather);
		humidityView.getPaint().setFakeBoldText(true);
		visibilityView = (TextView) view
				.findViewById(R.id.tv_details3_weather);
		visibilityView.getPaint().setFakeBoldText(true);
		windView = (TextView) view
				.findViewById(R.id.tv_details4_weather);
		windView.getPaint().setFakeBoldText(true);
		pressureView = (TextView) view
				.findViewById(R.id.tv_details5_weather);
		pressureView.getPaint().setFakeBoldText(true);
		cityLayout = (LinearLayout) view.findViewById(R.id.ll_city);
		// Preloaded so refreshRunnable can start the spinner without loading it first.
		refreshAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.refresh);
		return view;
	}
	
	
	/**
	 * When needRedraw is set, the screen is redrawn from the in-memory cache. After a settings
	 * change both polls are cancelled and, 500 ms later, the screen is reset and reloaded.
	 */
	@Override
	public void onResume() {
		forceRefresh = true;
		if (MyApplication.getInstance().needRedraw) {
			MyApplication.getInstance().needRedraw = false;
			if (MyApplication.getInstance().weatherCache != null) {
				HashMap<String,Object> map = MyApplication.getInstance().weatherCache;
				CurrentWeather current = (CurrentWeather) map.get("current");
				List forecastList = (List) map.get("forecast");
				postRefreshWeather(current, forecastList, preferences.getString("pressure", null),preferences.getString("rise", null) , true);
			}
		}
		if (MyApplication.getInstance().settingsChanged) {
			skipLocation = false;
			cancelRefreshTimer();
			cancelPollTimer();
			if (resumeTimer != null) {
				resumeTimer.cancel();
			}
			resumeTimer = new Timer();
			resumeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Checked again inside the task, and only the run that sees the flag set
					// clears it and applies the change.
					if (MyApplication.getInstance().settingsChanged) {
						refreshPending = true;
						MyApplication.getInstance().settingsChanged = false;
						setAutoLocation(WeatherFramentActivity.this, MyApplication.getInstance().autoLocation);
						resetWeatherOnUi(isAutoLocation(WeatherFramentActivity.this));
					}
				}
			}, 500);
		}
		super.onResume();
	}
	
	/**
	 * Clears loading at once on the calling thread. The view work, including replacing every
	 * pending refresh with one due in 60 seconds, is sent to the UI thread.
	 */
	private void postRefreshWeather(final CurrentWeather current,
			final List<ForecastDay> forecastList, final String pressure, final String rise, final boolean hasInternet) {
		loading = false;
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handler.removeCallbacks(refreshRunnable);
				if (current != null && forecastList != null) {
					showWeatherAndHeader(current, forecastList, pressure, rise, hasInternet);
				} else {
					refreshButton.clearAnimation();
				}
				handler.postDelayed(refreshRunnable, 60 * 1000);
			}
		});
	}
	
	/**
	 * Runs on the handler's thread and reposts itself about every 60 seconds. It refreshes when
	 * the cache is missing or older than 29 minutes, and on every run it updates the age label.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			long time = preferences.getLong("time", 0);
			long bgtime = preferences.getLong("bgtime", 0);
			final String cacheCurrent = preferences.getString("currentWeather", null);
			final String cacheForecast = preferences.getString("forcastWeather", null);
			long curTime = System.currentTimeMillis();
			final long passTimes = (curTime - time) / 60000;
			final long passTimes2 = (curTime - bgtime) / 60000;
			// For example, a save made 45 minutes ago gives 45 > 29 and triggers a refresh, while
			// one made 20 minutes ago only updates the label.
			if (passTimes > 29 || cacheCurrent == null || cacheForecast == null) {
				// Forcing the flag false means only loading can block the refresh below.
				skipLocation = false;
				if (!skipLocation && !loading) {
					//刷新动画重启
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshButton.clearAnimation();
								if (refreshAnimation != null) {
									refreshButton.startAnimation(refreshAnimation);
								} else {
									refreshAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh);
									refreshButton.startAnimation(refreshAnimation);
								}
							}
						});
					}

					//后台更新不足30分钟时优先使用内存中的数据
					if (passTimes2 < 30) {
						if (MyApplication.getInstance().weatherCache != null) {
							SharedPreferences.Editor editor = preferences.edit();
							editor.putLong("time", System.currentTimeMillis());
							editor.commit();
							CurrentWeather current = (CurrentWeather) MyApplication.getInstance().weatherCache.get("current");
							List forecastList = (List) MyApplication.getInstance().weatherCache.get("forecast");
							postRefreshWeatherOf(WeatherFramentActivity.this, current, forecastList, preferences.getString("pressure", null) , preferences.getString("rise", null) , true);
						} else {
							if (MyApplication.getInstance().autoLocation) {
								startPolling(WeatherFramentActivity.this);
							}else {
								startSavedCity(WeatherFramentActivity.this, MyApplication.getInstance().manualCityName);
							}
						}
					} else {
						if (MyApplication.getInstance().autoLocation) {
							startPolling(WeatherFramentActivity.this);
						}else {
							startSavedCity(WeatherFramentActivity.this, MyApplication.getInstance().manualCityName);
						}
					}
				}
			}
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        //显示距上次更新的时间
						if (passTimes < 1) {
							updateTimeView.setText(justNowText);
						} else if (passTimes < 60) {
							updateTimeView.setText(passText + " " + passTimes + " " + minText);
						} else if (passTimes < 60 * 24) {
							updateTimeView.setText(passText + " " + passTimes / 60 + " " + hourText);
						} else {
                            updateTimeView.setText(passText + " 24 " + hourText);
						}
						// Resizes the label to its measured text width plus 10 pixels.
						updateTimeView.setWidth((int) updateTimeView.getPaint()
								.measureText(updateTimeView.getText(), 0,
								updateTimeView.getText().length()) + 10);
					}
				});
			}

			// The runnable re-posts itself, so it keeps running every 60 s until onDestroy removes
			// it.
			handler.postDelayed(refreshRunnable, 60 * 1000);
		}
	};
	
	/**
	 * Loads the saved BLE devices on a worker thread and sets each MAC's state to 0 in the app's
	 * map. An empty device list leaves the map as it was.
	 */
	private void resetDeviceStates() {
		new Thread() {
			@Override
			public void run() {
				BleDevicesDao dao = new BleDevicesDao(getActivity());
				try {
					ArrayList<BleDevice> data = dao.getAllDevices();
					if (data != null && data.size() != 0) {
						if (MyApplication.getInstance().deviceStates == null) {
							MyApplication.getInstance().deviceStates = new HashMap<>();
						} else {
							if (MyApplication.getInstance().deviceStates.size() > 0) {
								MyApplication.getInstance().deviceStates.clear();
							}
						}
						for (int i = 0; i < data.size(); i++) {
							MyApplication.getInstance().deviceStates.put(data.get(i).getMac(), 0);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Clears every field to the no-data text and placeholder icons, then starts a city poll. With
	 * useCurrent and no located city, no request is made and weatherCache is cleared.
	 */
	protected void resetWeatherOnUi(final boolean useCurrent) {
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshButton.clearAnimation();
				if (refreshAnimation == null) {
					refreshAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh);
				}
				refreshButton.startAnimation(refreshAnimation);
				weekView.setText(noDataText);
				maxTempView.setText(noDataText);
				forecastWeek1View.setText(noDataText);
				forecastWeek2View.setText(noDataText);
				forecastWeek3View.setText(noDataText);
				forecastWeek4View.setText(noDataText);
				curTempView.setText(noDataText);
				minTempView.setText(noDataText);
				humidityView.setText(noDataText);
				forecastTemp1View.setText(noDataText);
				forecastTemp2View.setText(noDataText);
				forecastTemp3View.setText(noDataText);
				forecastTemp4View.setText(noDataText);
				visibilityView.setText(noDataText);
				windView.setText(noDataText);
				pressureView.setText(noDataText);
				cityView.setText(noDataText);
				weatherPicView.setImageResource(weatherIcons[30]);
				forecastPic1.setImageResource(forecastIcons[30]);
				forecastPic2.setImageResource(forecastIcons[30]);
				forecastPic3.setImageResource(forecastIcons[30]);
				forecastPic4.setImageResource(forecastIcons[30]);
				if (useCurrent) {
					// Saves null weather, so the cache is empty and refreshRunnable treats the
					// data as missing until the new poll fills it.
					WeatherTool.saveWeather(preferences, null, null);
					locationIcon.setVisibility(View.VISIBLE);
					resetCityName = MyApplication.getInstance().autoCityName;
					if (resetCityName != null) {
						MyApplication.getInstance().selectedCityName = resetCityName;
						cityView.setText(resetCityName.split(",")[0]);
						startCityPolling(resetCityName, useCurrent);
					} else {
						// 没有定位城市，不请求天气
						refreshButton.clearAnimation();
						MyApplication.getInstance().weatherCache = null;
					}
				} else {
					resetCityName = MyApplication.getInstance().manualCityName;
					if (resetCityName != null) {
						cityView.setText(resetCityName.split(",")[0]);
						WeatherTool.saveWeather(preferences, null, null);
					}
					locationIcon.setVisibility(View.INVISIBLE);
                    // In manual mode the poll starts even when no manual city is set.
                    startCityPolling(resetCityName, useCurrent);
				}
			}
		});
	}
	
	/**
	 * Can be called from any thread; the work is posted to the UI thread and skipped once the
	 * activity is gone.
	 */
	private void postApplyWeather(final CurrentWeather current,
			final List<ForecastDay> forecastList, final String cityName, final Boolean isLocation, final String pressure, final String rise) {
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				applyWeatherOnUi(current, forecastList, isLocation, cityName, pressure, rise);
			}
		});
	}
	
	/**
	 * Does nothing unless both parts are present. Otherwise it sets the header, replaces the
	 * pending refresh with one due in 60 seconds, then fills the body.
	 */
	private void applyWeatherOnUi(CurrentWeather current, List<ForecastDay> forecastList, Boolean isLocation, String cityName, String pressure, String rise) {
		if (current != null && forecastList != null) {
			handler.removeCallbacks(refreshRunnable);
			// isLocation is unboxed here, so a located result shows the given city and the icon,
			// falling back to slot 0 and then the location_nodata string.
			if (isLocation) {
				locationIcon.setVisibility(View.VISIBLE);
				if (cityName != null) {
					String simpleName = cityName.split(",")[0];
					cityView.setText(simpleName);
				} else {
					String loadCityName = WeatherTool.loadCityName(preferences, 0);
					if (loadCityName != null) {
						cityView.setText(loadCityName.split(",")[0]);
					} else {
						cityView.setText(getResources().getString(R.string.location_nodata));
					}
				}

			} else {
				locationIcon.setVisibility(View.INVISIBLE);
				String manualCityName = MyApplication.getInstance().manualCityName;
				if (manualCityName != null) {
					String simpleName = manualCityName.split(",")[0];
					cityView.setText(simpleName);
				} else {
					String loadCityName = WeatherTool.loadCityName(preferences, 1);
					if (loadCityName != null) {
						cityView.setText(loadCityName.split(",")[0]);
					} else {
						cityView.setText(getResources().getString(R.string.location_nodata));
					}
				}
			}
			
			long lasttime = preferences.getLong("time", 0);
			long curtime = System.currentTimeMillis();
			long passTimes = (curtime - lasttime) / 60000;
			if (passTimes < 1) {
				updateTimeView.setText(justNowText);
			} else if (passTimes < 60) {
				updateTimeView.setText(passText + " " + passTimes + " " + minText);
			} else if (passTimes < 60 * 24) {
				updateTimeView.setText(passText + " " + passTimes / 60 + " " + hourText);
			} else {
				updateTimeView.setText(passText + " 24 " + hourText);
			}
			handler.postDelayed(refreshRunnable, 60 * 1000);
			updateWeatherViews(current, forecastList, pressure, rise);
		}
	}
	
	/**
	 * The static accessors from here on give the timer tasks access to private fields. They do no
	 * checks or locking, and timer threads write fields that the UI thread also reads.
	 */
	static void setCityName(WeatherFramentActivity wf, String cityName) {
		wf.cityName = cityName;
	}
	
	static void setLocateCounter(WeatherFramentActivity wf, long counter) {
		wf.locateCounter = counter;
	}
	
	static void setBgCounter(WeatherFramentActivity wf, long counter) {
		wf.bgCounter = counter;
	}
	
	static void setAutoLocation(WeatherFramentActivity wf, boolean location) {
        wf.autoLocation = location;
	}
	
	static void setForceRefresh(WeatherFramentActivity wf, boolean force) {
        wf.forceRefresh = force;
	}
	
	static void setSkipLocation(WeatherFramentActivity wf, boolean skip) {
        wf.skipLocation = skip;
	}
	
	static void setLoading(WeatherFramentActivity wf, boolean loading) {
        wf.loading = loading;
	}
	
	static void setRiseKnown(WeatherFramentActivity wf, boolean riseKnown) {
		wf.riseKnown = riseKnown;
	}
	
	static void setPollCount(WeatherFramentActivity wf, int count) {
        wf.pollCount = count;
	}
	
	/**
	 * Delegates to postApplyWeather, so it can be called from timer threads.
	 */
	static void postApplyWeatherOf(WeatherFramentActivity wf, CurrentWeather current,
			List forecastList, String cityName, Boolean isLocation, String pressure,
			String rise) {
		wf.postApplyWeather(current, forecastList, cityName, isLocation, pressure, rise);
	}
	
	/**
	 * Delegates to postRefreshWeather, which clears loading immediately and does its view work on
	 * the UI thread.
	 */
	static void postRefreshWeatherOf(WeatherFramentActivity wf, CurrentWeather current,
			List forecastList, String pressure, String rise, boolean hasInternet) {
		wf.postRefreshWeather(current, forecastList, pressure, rise, hasInternet);
	}
	
	/**
	 * Starts the location poll on the refresh pair, replacing any location poll already running.
	 */
	static void startPolling(WeatherFramentActivity wf) {
		wf.startLocationPolling();
	}
	
	static void cancelPoll(WeatherFramentActivity wf) {
		wf.cancelPollTimer();
	}
	
	static void cancelRefresh(WeatherFramentActivity wf) {
		wf.cancelRefreshTimer();
	}

    /**
     * 重新加载已保存的设备列表并重置状态
     */
	static void resetDeviceStatesOf(WeatherFramentActivity wf) {
		wf.resetDeviceStates();
	}
	
	/**
	 * Starts the saved-city poll on the poll pair; the city argument goes no further than
	 * startSavedCityPolling.
	 */
	static void startSavedCity(WeatherFramentActivity wf, String cityName) {
		wf.startSavedCityPolling(cityName);
	}
	
	/**
	 * Can return null, because onClick clears the field before loading a new animation.
	 */
	static Animation getRefreshAnimation(WeatherFramentActivity wf) {
		return wf.refreshAnimation;
	}
	
	static String getCityName(WeatherFramentActivity wf) {
		return wf.cityName;
	}
	
	static long getLocateCounter(WeatherFramentActivity wf) {
		return wf.locateCounter;
	}

	static long getBgCounter(WeatherFramentActivity wf) {
		return wf.bgCounter;
	}
	
	static String getHourText(WeatherFramentActivity wf) {
		return wf.hourText;
	}
	
	static ImageButton getRefreshButton(WeatherFramentActivity wf) {
		return wf.refreshButton;
	}
	
	static boolean isAutoLocation(WeatherFramentActivity wf) {
		return wf.autoLocation;
	}
	
	static boolean isForceRefresh(WeatherFramentActivity wf) {
		return wf.forceRefresh;
	}
	
	static boolean isSkipLocation(WeatherFramentActivity wf) {
		return wf.skipLocation;
	}
	
	static boolean isLoading(WeatherFramentActivity wf) {
		return wf.loading;
	}
	
	static String getJustNowText(WeatherFramentActivity wf) {
		return wf.justNowText;
	}
	
	static TextView getCityView(WeatherFramentActivity wf) {
		return wf.cityView;
	}
	
	static ImageView getLocationIcon(WeatherFramentActivity wf) {
		return wf.locationIcon;
	}
	
	static String getMinText(WeatherFramentActivity wf) {
		return wf.minText;
	}
	
	/**
	 * Runnables posted to this handler run on the looper the fragment was constructed on, the same
	 * one as refreshRunnable.
	 */
	static Handler getHandler(WeatherFramentActivity wf) {
		return wf.handler;
	}
	
	static String getPassText(WeatherFramentActivity wf) {
		return wf.passText;
	}
	
	/**
	 * The "weather" preferences opened in initSettings; null until onCreate has run.
	 */
	static SharedPreferences getPreferences(WeatherFramentActivity wf) {
		return wf.preferences;
	}
	
	static boolean isRiseKnown(WeatherFramentActivity wf) {
		return wf.riseKnown;
	}
	
	static int getPollCount(WeatherFramentActivity wf) {
		return wf.pollCount;
	}
	
	static TextView getUpdateTimeView(WeatherFramentActivity wf){
		return wf.updateTimeView;
	}
	
	/**
	 * refreshRunnable and resetWeatherOnUi start the animation stored here, reloading it only when
	 * it is null.
	 */
	static void setRefreshAnimation(WeatherFramentActivity wf, Animation refreshAnimation) {
        wf.refreshAnimation = refreshAnimation;
	}

}
