/*
 * Polls while waiting for a location result: each run bumps the owner's locate counter and, while
 * loading with network and activity present, starts a WeatherLocationFetcher carrying snapshots of
 * the locate and background counters. Fetches start only when the application holds a selected or
 * automatically located city name; otherwise polling stops with a location error. After four
 * fetches without an accepted result, or when the network or activity is missing, the task cancels
 * the refresh, clears loading, skip-location and counters, and shows a toast on the UI thread.
 */
package com.syveria.bluclock.view;

import com.syveria.bluclock.MyApplication;
import com.syveria.bluclock.R;

import bluetooth.device.DeviceManager;

import java.util.HashMap;
import java.util.TimerTask;

import util.WeatherTool;

/**
 * 定位天气刷新任务（定时轮询等待定位结果）
 */
class WeatherLocationRefreshTask extends TimerTask {

    final WeatherFramentActivity owner;
    private String pressure;
    /**
     * Filled by each fetcher with the last map it loaded, whether or not it was accepted;
     * showUpdateError uses it to choose its message.
     */
    private HashMap<String, Object> weatherData;

    WeatherLocationRefreshTask(WeatherFramentActivity owner) {
        this.pressure = null;
        this.weatherData = null;
        this.owner = owner;
    }

    /**
     * All three error helpers run on the UI thread, stop the refresh button's animation and toast
     * only for a forced refresh on a live activity, clearing the flag so a request yields one
     * toast.
     */
    private void showLocationError() {
        WeatherFramentActivity.getRefreshButton(owner).clearAnimation();
        if (!WeatherTool.isActivityGone(owner.getActivity()) && WeatherFramentActivity.isForceRefresh(owner)) {
            WeatherTool.showToast(owner.getActivity(), owner.getResources().getString(R.string.tip_location_weather));
            WeatherFramentActivity.setForceRefresh(owner, false);
        }
    }

    private void showUpdateError() {
        WeatherFramentActivity.getRefreshButton(owner).clearAnimation();
        if (!WeatherTool.isActivityGone(owner.getActivity()) && WeatherFramentActivity.isForceRefresh(owner)) {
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
        // Raised on every run, including runs while not loading, which makes any fetcher started
        // earlier see a different value and discard its result.
        WeatherFramentActivity.setLocateCounter(owner, WeatherFramentActivity.getLocateCounter(owner) + 1L);
        long locateSnapshot = WeatherFramentActivity.getLocateCounter(owner);
        if (DeviceManager.getInstance().isNetworkAvailable() && owner.getActivity() != null) {
            if (WeatherFramentActivity.isLoading(owner)) {
                int pollCount = WeatherFramentActivity.getPollCount(owner);
                // The count is raised before the check, so old values 0 through 3 start four
                // fetches and the fifth loading run, seeing 4, gives up.
                WeatherFramentActivity.setPollCount(owner, pollCount + 1);
                if (pollCount < 4) {
                    WeatherFramentActivity.setBgCounter(owner, WeatherFramentActivity.getBgCounter(owner) + 1L);
                    long bgSnapshot = WeatherFramentActivity.getBgCounter(owner);
                    // Without any city name there is nothing for the fetcher to load, so polling
                    // ends here.
                    if (MyApplication.getInstance().autoCityName != null || MyApplication.getInstance().selectedCityName != null) {
                        new WeatherLocationFetcher(this, locateSnapshot, bgSnapshot).start();
                    } else {
                        WeatherFramentActivity.cancelRefresh(owner);
                        WeatherFramentActivity.setLoading(owner, false);
                        WeatherFramentActivity.setSkipLocation(owner, false);
                        WeatherFramentActivity.setPollCount(owner, 0);
                        WeatherFramentActivity.setLocateCounter(owner, 0L);
                        if (owner.getActivity() != null) {
                            owner.getActivity().runOnUiThread(this::showLocationError);
                        }
                    }
                } else {
                    WeatherFramentActivity.cancelRefresh(owner);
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
            // The toast is queued whenever this branch runs; showNetworkError still shows it only
            // for a forced refresh.
            WeatherFramentActivity.cancelRefresh(owner);
            WeatherFramentActivity.setLoading(owner, false);
            WeatherFramentActivity.setSkipLocation(owner, false);
            WeatherFramentActivity.setPollCount(owner, 0);
            WeatherFramentActivity.setLocateCounter(owner, 0L);
            if (owner.getActivity() != null) {
                owner.getActivity().runOnUiThread(this::showNetworkError);
            }
        }
    }

    static String getPressure(WeatherLocationRefreshTask task) {
        return task.pressure;
    }

    static HashMap<String, Object> getWeatherData(WeatherLocationRefreshTask task) {
        return task.weatherData;
    }

    static void setPressure(WeatherLocationRefreshTask task, String pressure) {
        task.pressure = pressure;
    }

    static void setWeatherData(WeatherLocationRefreshTask task, HashMap<String, Object> weatherData) {
        task.weatherData = weatherData;
    }
}
