/*
 * Polls for the weather of one chosen city: each run bumps the owner's locate counter and, while
 * the owner is loading and the network is up, starts a WeatherCityFetcher on a new thread with
 * snapshots of the locate and background counters. A fetcher whose snapshots no longer match when
 * it finishes discards its result, so only the newest poll can update the screen. After three
 * fetches without a result, or when the network or activity is missing, the task stops the poll,
 * clears the loading state and shows a toast on the UI thread.
 */
package com.syveria.bluclock.view;

import com.syveria.bluclock.R;

import bluetooth.device.DeviceManager;

import java.util.HashMap;
import java.util.TimerTask;

import util.WeatherTool;

/**
 * 定时天气刷新任务（按城市）
 */
class WeatherCityRefreshTask extends TimerTask {

    final WeatherFramentActivity owner;
    final String cityName;
    final boolean isLocation;
    private String pressure;
    /**
     * Last map loaded by a fetcher, null until one has run; whether it is null selects which
     * failure toast is shown.
     */
    private HashMap<String, Object> weatherData;

    /**
     * cityName and isLocation are passed unchanged to the UI when weather is shown.
     */
    WeatherCityRefreshTask(WeatherFramentActivity owner, String cityName, boolean isLocation) {
        this.pressure = null;
        this.weatherData = null;
        this.owner = owner;
        this.cityName = cityName;
        this.isLocation = isLocation;
    }

    /**
     * Called on the UI thread after polling gives up; stops the refresh button's animation, calls
     * WeatherTool.saveWeather with nulls, and shows a toast only for a forced refresh, clearing
     * the flag so one request yields one toast.
     */
    private void showUpdateError() {
        WeatherFramentActivity.getRefreshButton(owner).clearAnimation();
        WeatherTool.saveWeather(WeatherFramentActivity.getPreferences(owner), null, null);
        if (WeatherFramentActivity.isForceRefresh(owner) && !WeatherTool.isActivityGone(owner.getActivity())) {
            if (weatherData != null) {
                WeatherTool.showToast(owner.getActivity(), owner.getResources().getString(R.string.tip_update_fail));
            } else {
                WeatherTool.showToast(owner.getActivity(), owner.getResources().getString(R.string.tip_changecity));
            }
            WeatherFramentActivity.setForceRefresh(owner, false);
        }
    }

    private void showNetworkError() {
        WeatherFramentActivity.getRefreshButton(owner).clearAnimation();
        if (WeatherFramentActivity.isForceRefresh(owner) && !WeatherTool.isActivityGone(owner.getActivity())) {
            WeatherTool.showToast(owner.getActivity(), owner.getResources().getString(R.string.tip_network_weather));
            WeatherFramentActivity.setForceRefresh(owner, false);
        }
    }

    @Override
    public void run() {
        // Incremented on every run, even when not loading, so any fetcher still working from an
        // earlier run sees a changed counter and drops its result.
        WeatherFramentActivity.setLocateCounter(owner, WeatherFramentActivity.getLocateCounter(owner) + 1L);
        long locateSnapshot = WeatherFramentActivity.getLocateCounter(owner);
        if (DeviceManager.getInstance().isNetworkAvailable() && owner.getActivity() != null) {
            if (WeatherFramentActivity.isLoading(owner)) {
                // Poll counts 0, 1 and 2 each start a fetch and raise the count to 1, 2 and 3; the
                // next run while still loading finds 3 and gives up.
                if (WeatherFramentActivity.getPollCount(owner) < 3) {
                    WeatherFramentActivity.setPollCount(owner, WeatherFramentActivity.getPollCount(owner) + 1);
                    WeatherFramentActivity.setBgCounter(owner, WeatherFramentActivity.getBgCounter(owner) + 1L);
                    long bgSnapshot = WeatherFramentActivity.getBgCounter(owner);
                    if (owner.getActivity() != null) {
                        new Thread(new WeatherCityFetcher(this, locateSnapshot, bgSnapshot)).start();
                    }
                } else {
                    WeatherFramentActivity.cancelPoll(owner);
                    WeatherFramentActivity.setLoading(owner, false);
                    WeatherFramentActivity.setSkipLocation(owner, false);
                    WeatherFramentActivity.setPollCount(owner, 0);
                    WeatherFramentActivity.setLocateCounter(owner, 0L);
                    if (owner.getActivity() != null) {
                        owner.getActivity().runOnUiThread(this::showUpdateError);
                    }
                }
            }
        } else {
            WeatherFramentActivity.setLoading(owner, false);
            WeatherFramentActivity.setSkipLocation(owner, false);
            WeatherFramentActivity.setPollCount(owner, 0);
            WeatherFramentActivity.cancelPoll(owner);
            // The counter is compared before it is reset, so only the latest tick reports the
            // network error.
            if (owner.getActivity() != null && WeatherFramentActivity.getLocateCounter(owner) == locateSnapshot) {
                owner.getActivity().runOnUiThread(this::showNetworkError);
            }
            WeatherFramentActivity.setLocateCounter(owner, 0L);
        }
    }

    static HashMap<String, Object> getWeatherData(WeatherCityRefreshTask task) {
        return task.weatherData;
    }

    static String getPressure(WeatherCityRefreshTask task) {
        return task.pressure;
    }

    static void setWeatherData(WeatherCityRefreshTask task, HashMap<String, Object> weatherData) {
        task.weatherData = weatherData;
    }

    static void setPressure(WeatherCityRefreshTask task, String pressure) {
        task.pressure = pressure;
    }
}
