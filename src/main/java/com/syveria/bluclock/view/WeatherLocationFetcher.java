/*
 * Runs on its own thread, started by WeatherLocationRefreshTask, to load the stored located
 * weather and apply it through the owner fragment. It picks the selected city before the
 * automatically located one, then drops the result if the owner already skips location, no current
 * conditions were loaded, or the shared counters moved since the poll began. An accepted result
 * ends polling and is compared with the report saved in preferences: a report at least as new
 * updates the cache, saved pressure and trend, while an older one keeps the saved pressure. Every
 * accepted result is posted to the UI.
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
 * 后台线程：定位流程内拉取天气
 */
class WeatherLocationFetcher extends Thread {

    final WeatherLocationRefreshTask task;
    final long locateSnapshot;
    final long bgSnapshot;

    WeatherLocationFetcher(WeatherLocationRefreshTask task, long locateSnapshot, long bgSnapshot) {
        this.task = task;
        this.locateSnapshot = locateSnapshot;
        this.bgSnapshot = bgSnapshot;
    }

    private void applyWeather(String cityName, boolean isLocation) {
        WeatherLocationRefreshTask.setWeatherData(task, WeatherTool.loadWeather(WeatherFramentActivity.getPreferences(task.owner), isLocation));
        if (WeatherFramentActivity.isSkipLocation(task.owner)
                || WeatherLocationRefreshTask.getWeatherData(task) == null
                || WeatherLocationRefreshTask.getWeatherData(task).get("current") == null
                || WeatherFramentActivity.getLocateCounter(task.owner) != locateSnapshot
                || bgSnapshot != WeatherFramentActivity.getBgCounter(task.owner)) {
            return;
        }
        // Polling state is reset before the comparison below, so the loop stops whichever branch
        // is taken.
        MyApplication.getInstance().locationWeatherLoaded = true;
        WeatherFramentActivity.cancelRefresh(task.owner);
        WeatherFramentActivity.setPollCount(task.owner, 0);
        WeatherFramentActivity.setSkipLocation(task.owner, true);
        WeatherFramentActivity.setLoading(task.owner, false);
        WeatherFramentActivity.setLocateCounter(task.owner, 0L);
        CurrentWeather current = (CurrentWeather) WeatherLocationRefreshTask.getWeatherData(task).get("current");
        List forecast = (List) WeatherLocationRefreshTask.getWeatherData(task).get("forecast");
        // A report without current conditions was dropped above, so current is set here.
        if (current != null) {
            WeatherLocationRefreshTask.setPressure(task, current.getPressure());
        }
        String prevCurrent = WeatherFramentActivity.getPreferences(task.owner).getString("currentWeather", null);
        String prevForecast = WeatherFramentActivity.getPreferences(task.owner).getString("forcastWeather", null);
        // City name stored at index 0, compared with the application's located city when the new
        // report is older than the saved one.
        String citySend = WeatherTool.loadCityName(WeatherFramentActivity.getPreferences(task.owner), 0);
        SharedPreferences.Editor editor = WeatherFramentActivity.getPreferences(task.owner).edit();
        if (!TextUtils.isEmpty(prevCurrent) && !TextUtils.isEmpty(prevForecast)) {
            HashMap<String, Object> previous = WeatherTool.buildWeatherMap(prevCurrent, prevForecast);
            CurrentWeather prevWeather = (CurrentWeather) previous.get("current");
            // Compares the report times parsed by WeatherTool; equal times count as newer, so a
            // repeated report still refreshes the cache and pressure.
            if (WeatherTool.parseDateTime(current.getLastTime()).compareTo(WeatherTool.parseDateTime(prevWeather.getLastTime())) >= 0) {
                String savedPressure = WeatherFramentActivity.getPreferences(task.owner).getString("pressure", null);
                if (!TextUtils.isEmpty(WeatherLocationRefreshTask.getPressure(task))) {
                    if (!TextUtils.isEmpty(savedPressure)) {
                        float oldPressure = Float.valueOf(savedPressure).floatValue();
                        float newPressure = Float.valueOf(WeatherLocationRefreshTask.getPressure(task)).floatValue();
                        // Trend code: 2 when the saved pressure is higher than the new one, 1 when
                        // lower, 0 when equal; for example saved "1012.0" and new "1009.5" store
                        // "2". When the new pressure is empty no trend is written and the stored
                        // one stays.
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
                editor.putString("pressure", WeatherLocationRefreshTask.getPressure(task));
                MyApplication.getInstance().weatherCache = WeatherLocationRefreshTask.getWeatherData(task);
                editor.putBoolean("autoLocation", true);
            } else if (citySend.equals(MyApplication.getInstance().autoCityName)) {
                WeatherFramentActivity.setRiseKnown(task.owner, false);
                WeatherLocationRefreshTask.setPressure(task, WeatherFramentActivity.getPreferences(task.owner).getString("pressure", null));
            } else {
                // Older report for a different city: accept it, reset the device states and the
                // trend.
                WeatherFramentActivity.setRiseKnown(task.owner, true);
                WeatherFramentActivity.resetDeviceStatesOf(task.owner);
                MyApplication.getInstance().weatherCache = WeatherLocationRefreshTask.getWeatherData(task);
                editor.putBoolean("autoLocation", true);
                editor.putString("rise", "0");
            }
        } else {
            // No saved report to compare with: start with a zero trend and store the new pressure.
            WeatherFramentActivity.setRiseKnown(task.owner, true);
            MyApplication.getInstance().weatherCache = WeatherLocationRefreshTask.getWeatherData(task);
            editor.putBoolean("autoLocation", true);
            editor.putString("rise", "0");
            editor.putString("pressure", WeatherLocationRefreshTask.getPressure(task));
            if (task.owner.refreshPending) {
                task.owner.refreshPending = false;
                WeatherFramentActivity.resetDeviceStatesOf(task.owner);
            }
        }
        editor.putLong("time", System.currentTimeMillis());
        editor.commit();
        // The rise value is read back after the commit, so the UI gets the trend just written or
        // the one kept from before.
        WeatherFramentActivity.postRefreshWeatherOf(
                task.owner,
                current,
                forecast,
                WeatherLocationRefreshTask.getPressure(task),
                WeatherFramentActivity.getPreferences(task.owner).getString("rise", null),
                true
        );
    }

    @Override
    public void run() {
        // The selected city takes precedence and sets pendingUpdate; with neither name set nothing
        // is loaded.
        if (MyApplication.getInstance().selectedCityName != null) {
            task.owner.pendingUpdate = true;
            applyWeather(MyApplication.getInstance().selectedCityName, true);
        } else if (MyApplication.getInstance().autoCityName != null && MyApplication.getInstance().selectedCityName == null) {
            task.owner.pendingUpdate = false;
            applyWeather(MyApplication.getInstance().autoCityName, true);
        }
    }
}
