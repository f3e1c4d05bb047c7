/*
 * Runs on its own thread, started by WeatherCityRefreshTask for one poll, to load the stored
 * weather for the task's city and hand it to the owner fragment. The result is applied only if the
 * owner's locate and background counters still equal the snapshots taken when this poll started,
 * so a later poll or a counter reset makes an earlier fetch give up. On success it ends polling,
 * caches the report in the application, stores the pressure with a zero trend and posts conditions
 * and forecast to the UI.
 */
package com.syveria.bluclock.view;

import android.content.SharedPreferences;

import com.syveria.bluclock.MyApplication;

import java.util.List;

import app.weather.model.CurrentWeather;

import util.WeatherTool;

/**
 * 城市天气后台抓取任务
 */
class WeatherCityFetcher implements Runnable {

    /**
     * Task that started this fetch; its owner holds the shared counters and flags, and its fields
     * receive the map and pressure this thread loads.
     */
    final WeatherCityRefreshTask task;
    final long locateSnapshot;
    final long bgSnapshot;

    WeatherCityFetcher(WeatherCityRefreshTask task, long locateSnapshot, long bgSnapshot) {
        this.task = task;
        this.locateSnapshot = locateSnapshot;
        this.bgSnapshot = bgSnapshot;
    }

    private void applyWeather(String cityName, boolean isLocation) {
        // The loaded map is stored on the task even when it is rejected below, so the task's
        // timeout toast can tell a failed update from having no data.
        WeatherCityRefreshTask.setWeatherData(task, WeatherTool.loadWeather(WeatherFramentActivity.getPreferences(task.owner), isLocation));
        if (task.owner.getActivity() == null || WeatherCityRefreshTask.getWeatherData(task) == null || WeatherFramentActivity.isSkipLocation(task.owner)) {
            return;
        }
        CurrentWeather current = (CurrentWeather) WeatherCityRefreshTask.getWeatherData(task).get("current");
        List forecast = (List) WeatherCityRefreshTask.getWeatherData(task).get("forecast");
        if (current == null || forecast == null
                || WeatherFramentActivity.getLocateCounter(task.owner) != locateSnapshot
                || bgSnapshot != WeatherFramentActivity.getBgCounter(task.owner)) {
            return;
        }
        // Pending device-state reset runs before the result is shown.
        if (task.owner.refreshPending) {
            task.owner.refreshPending = false;
            WeatherFramentActivity.resetDeviceStatesOf(task.owner);
        }
        WeatherFramentActivity.setSkipLocation(task.owner, true);
        MyApplication.getInstance().weatherCache = WeatherCityRefreshTask.getWeatherData(task);
        WeatherCityRefreshTask.setPressure(task, current.getPressure());
        SharedPreferences.Editor editor = WeatherFramentActivity.getPreferences(task.owner).edit();
        editor.putString("pressure", WeatherCityRefreshTask.getPressure(task));
        editor.putString("rise", "0");
        editor.putLong("time", System.currentTimeMillis());
        editor.commit();
        WeatherFramentActivity.cancelPoll(task.owner);
        WeatherFramentActivity.setLoading(task.owner, false);
        WeatherFramentActivity.setPollCount(task.owner, 0);
        WeatherFramentActivity.setLocateCounter(task.owner, 0L);
        WeatherFramentActivity.postApplyWeatherOf(
                task.owner,
                current,
                forecast,
                task.cityName,
                task.isLocation,
                WeatherCityRefreshTask.getPressure(task),
                WeatherFramentActivity.getPreferences(task.owner).getString("rise", null)
        );
    }

    @Override
    public void run() {
        applyWeather(task.cityName, task.isLocation);
    }
}
