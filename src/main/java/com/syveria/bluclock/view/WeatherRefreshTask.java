/*
 * Polls for stored weather that is not tied to location: each run bumps the owner's locate counter
 * and, while loading with network and activity present, starts a WeatherRefreshFetcher on a new
 * thread with snapshots of the locate and background counters. Only a fetcher whose snapshots
 * still match when it finishes may apply its result. After three fetches without a result, or when
 * the network or activity is missing, the task stops polling, resets the owner's loading state and
 * counters, and shows a toast on the UI thread.
 */
package com.syveria.bluclock.view;

import com.syveria.bluclock.R;

import bluetooth.device.DeviceManager;

import java.util.HashMap;
import java.util.TimerTask;

import util.WeatherTool;

/**
 * 定时天气刷新任务
 */
class WeatherRefreshTask extends TimerTask {

    final WeatherFramentActivity owner;
    private String pressure = null;
    /**
     * Set by each fetcher to the map it loaded; null means nothing was loaded, which switches the
     * timeout toast to tip_changecity.
     */
    private HashMap<String, Object> weatherData = null;

    WeatherRefreshTask(WeatherFramentActivity owner) {
        this.owner = owner;
    }

    private void showUpdateError() {
        WeatherFramentActivity.getRefreshButton(owner).clearAnimation();
        if (WeatherFramentActivity.isForceRefresh(owner) && !WeatherTool.isActivityGone(owner.getActivity())) {
            if (weatherData != null) {
                WeatherTool.showToast(owner.getActivity(), owner.getResources().getString(R.string.tip_update_fail));
            } else {
                WeatherTool.showToast(owner.getActivity(), owner.getResources().getString(R.string.tip_changecity));
            }
            WeatherFramentActivity.setForceRefresh(owner, false);
        }
    }

    /**
     * Shows its toast only for a forced refresh on a live activity, then clears the flag.
     */
    private void showNetworkError() {
        WeatherFramentActivity.getRefreshButton(owner).clearAnimation();
        if (WeatherFramentActivity.isForceRefresh(owner) && !WeatherTool.isActivityGone(owner.getActivity())) {
            WeatherTool.showToast(owner.getActivity(), owner.getResources().getString(R.string.tip_network_weather));
            WeatherFramentActivity.setForceRefresh(owner, false);
        }
    }

    @Override
    public void run() {
        // Raised on every run, even when not loading, so fetchers from earlier runs no longer
        // match and give up.
        WeatherFramentActivity.setLocateCounter(owner, WeatherFramentActivity.getLocateCounter(owner) + 1L);
        long locateSnapshot = WeatherFramentActivity.getLocateCounter(owner);

        if (DeviceManager.getInstance().isNetworkAvailable() && owner.getActivity() != null) {
            if (WeatherFramentActivity.isLoading(owner)) {
                // Counts 0, 1 and 2 start fetches; the run that finds 3 gives up and shows
                // showUpdateError.
                if (WeatherFramentActivity.getPollCount(owner) < 3) {
                    WeatherFramentActivity.setPollCount(owner, WeatherFramentActivity.getPollCount(owner) + 1);
                    WeatherFramentActivity.setBgCounter(owner, WeatherFramentActivity.getBgCounter(owner) + 1L);
                    long bgSnapshot = WeatherFramentActivity.getBgCounter(owner);
                    if (owner.getActivity() != null) {
                        new Thread(new WeatherRefreshFetcher(this, locateSnapshot, bgSnapshot)).start();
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
            // No network or no activity: polling ends at once and the network toast is queued if
            // an activity is still attached.
            WeatherFramentActivity.setLoading(owner, false);
            WeatherFramentActivity.setSkipLocation(owner, false);
            WeatherFramentActivity.setPollCount(owner, 0);
            WeatherFramentActivity.setLocateCounter(owner, 0L);
            WeatherFramentActivity.cancelPoll(owner);
            if (owner.getActivity() != null) {
                owner.getActivity().runOnUiThread(this::showNetworkError);
            }
        }
    }

    static String getPressure(WeatherRefreshTask task) {
        return task.pressure;
    }

    static void setPressure(WeatherRefreshTask task, String pressure) {
        task.pressure = pressure;
    }

    static void setWeatherData(WeatherRefreshTask task, HashMap<String, Object> weatherData) {
        task.weatherData = weatherData;
    }
}
