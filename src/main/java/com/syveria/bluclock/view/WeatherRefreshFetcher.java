/*
 * Runs on its own thread, started by WeatherRefreshTask for one poll, to load the stored
 * non-location weather and apply it through the owner fragment. A result counts only if the
 * activity exists, location is not being skipped, current conditions and a forecast are present,
 * and the owner's locate and background counters still equal the snapshots from the poll that
 * started it. An accepted result stops polling, is compared with the report saved in preferences
 * to update the pressure trend and cache, and is then posted to the UI with the trend read back
 * from preferences.
 */
package com.syveria.bluclock.view;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.syveria.bluclock.MyApplication;

import java.util.HashMap;
import java.util.List;

import app.weather.model.CurrentWeather;

import util.WeatherTool;

/**
 * 后台线程：拉取天气并通知 UI 更新
 */
class WeatherRefreshFetcher implements Runnable {

    final WeatherRefreshTask task;
    final long locateSnapshot;
    final long bgSnapshot;

    WeatherRefreshFetcher(WeatherRefreshTask task, long locateSnapshot, long bgSnapshot) {
        this.task = task;
        this.locateSnapshot = locateSnapshot;
        this.bgSnapshot = bgSnapshot;
    }

    private void updateWeather(boolean isLocation) {
        HashMap<String, Object> weatherData = WeatherTool.loadWeather(WeatherFramentActivity.getPreferences(task.owner), isLocation);
        // Kept on the task too, so its timeout toast can tell a failed update from no data.
        WeatherRefreshTask.setWeatherData(task, weatherData);
        // A null map, a missing activity or skip-location already set ends the fetch with only the
        // task's stored map changed.
        if (task.owner.getActivity() != null && weatherData != null && !WeatherFramentActivity.isSkipLocation(task.owner)) {
            CurrentWeather current = (CurrentWeather) weatherData.get("current");
            List forecast = (List) weatherData.get("forecast");

            if (current != null && forecast != null && WeatherFramentActivity.getLocateCounter(task.owner) == locateSnapshot && bgSnapshot == WeatherFramentActivity.getBgCounter(task.owner)) {
                // The poll is cancelled and skip-location set first, so a fetcher from another
                // poll that reaches the skip check later does nothing.
                WeatherFramentActivity.cancelPoll(task.owner);
                WeatherFramentActivity.setSkipLocation(task.owner, true);
                WeatherRefreshTask.setPressure(task, current.getPressure());
                String prevCurrent = WeatherFramentActivity.getPreferences(task.owner).getString("currentWeather", null);
                String prevForecast = WeatherFramentActivity.getPreferences(task.owner).getString("forcastWeather", null);
                SharedPreferences.Editor editor = WeatherFramentActivity.getPreferences(task.owner).edit();
                // Both saved strings are needed to rebuild the previous report; if either is
                // empty, or WeatherTool.buildWeatherMap returns null, the new report is treated as
                // the first one with a zero trend.
                if (!TextUtils.isEmpty(prevCurrent) && !TextUtils.isEmpty(prevForecast)) {
                    HashMap<String, Object> previous = WeatherTool.buildWeatherMap(prevCurrent, prevForecast);
                    if (previous != null) {
                        CurrentWeather prevWeather = (CurrentWeather) previous.get("current");
                        // A report at least as new as the saved one updates the trend, cache and
                        // saved pressure and runs any pending device-state reset; equal times
                        // count as newer.
                        if (WeatherTool.parseDateTime(current.getLastTime()).compareTo(WeatherTool.parseDateTime(prevWeather.getLastTime())) >= 0) {
                            String savedPressure = WeatherFramentActivity.getPreferences(task.owner).getString("pressure", null);
                            if (!TextUtils.isEmpty(WeatherRefreshTask.getPressure(task))) {
                                if (!TextUtils.isEmpty(savedPressure)) {
                                    float oldPressure = Float.valueOf(savedPressure).floatValue();
                                    float newPressure = Float.valueOf(WeatherRefreshTask.getPressure(task)).floatValue();
                                    // Trend code: 2 when the saved pressure exceeds the new one, 1
                                    // when it is lower, 0 when equal; saved "1008" and new "1011"
                                    // store "1". An empty new pressure writes no trend, leaving
                                    // the stored one.
                                    if (oldPressure > newPressure) {
                                        editor.putString("rise", "2");
                                    } else if (oldPressure < newPressure) {
                                        editor.putString("rise", "1");
                                    } else {
                                        editor.putString("rise", "0");
                                    }
                                } else {
                                    editor.putString("rise", "0");
                                }
                            }
                            WeatherFramentActivity.setRiseKnown(task.owner, true);
                            MyApplication.getInstance().weatherCache = weatherData;
                            if (task.owner.refreshPending) {
                                task.owner.refreshPending = false;
                                WeatherFramentActivity.resetDeviceStatesOf(task.owner);
                            }
                            editor.putString("pressure", WeatherRefreshTask.getPressure(task));
                        } else {
                            // Older report: the trend is marked unknown, the saved pressure
                            // replaces the loaded one for display, and the cache and pending reset
                            // are left alone.
                            WeatherFramentActivity.setRiseKnown(task.owner, false);
                            WeatherRefreshTask.setPressure(task, WeatherFramentActivity.getPreferences(task.owner).getString("pressure", null));
                        }
                    } else {
                        WeatherFramentActivity.setRiseKnown(task.owner, true);
                        MyApplication.getInstance().weatherCache = weatherData;
                        if (task.owner.refreshPending) {
                            task.owner.refreshPending = false;
                            WeatherFramentActivity.resetDeviceStatesOf(task.owner);
                        }
                        editor.putString("rise", "0");
                        editor.putString("pressure", WeatherRefreshTask.getPressure(task));
                    }
                } else {
                    WeatherFramentActivity.setRiseKnown(task.owner, true);
                    MyApplication.getInstance().weatherCache = weatherData;
                    if (task.owner.refreshPending) {
                        task.owner.refreshPending = false;
                        WeatherFramentActivity.resetDeviceStatesOf(task.owner);
                    }
                    editor.putString("rise", "0");
                    editor.putString("pressure", WeatherRefreshTask.getPressure(task));
                }
                // The timestamp is written on every accepted path, and the commit happens before
                // rise is read back for the UI call below.
                editor.putLong("time", System.currentTimeMillis());
                editor.commit();
                WeatherFramentActivity.setLoading(task.owner, false);
                WeatherFramentActivity.setPollCount(task.owner, 0);
                WeatherFramentActivity.setLocateCounter(task.owner, 0L);
                WeatherFramentActivity.postRefreshWeatherOf(
                        task.owner,
                        current,
                        forecast,
                        WeatherRefreshTask.getPressure(task),
                        WeatherFramentActivity.getPreferences(task.owner).getString("rise", null),
                        true
                );
            }
        }
    }

    @Override
    public void run() {
        // Passes false so the non-location report is loaded.
        updateWeather(false);
    }
}
