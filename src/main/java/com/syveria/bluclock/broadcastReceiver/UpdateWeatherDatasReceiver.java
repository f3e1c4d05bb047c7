/*
 * On each system minute tick, starts a background refresh of the stored weather and then notifies
 * the device manager's listener. The refresh reads the "weather" preferences and loads new weather
 * only when background updates are on, the app is in the background, more than 29 whole minutes
 * have passed since both the last update and the last background update, a city is known and the
 * network is up. It then compares the new pressure with the saved one and stores a "rise" code:
 * "1" for rising, "2" for falling, "0" for unchanged or no baseline. The new pressure and "bgtime"
 * are saved with it.
 */
package com.syveria.bluclock.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import bluetooth.device.DeviceManager;
import bluetooth.scan.ThreadHelper;
import app.weather.model.CurrentWeather;
import util.Logger;
import util.WeatherTool;

import java.util.Date;
import java.util.HashMap;

public class UpdateWeatherDatasReceiver extends BroadcastReceiver {
    /**
     * 后台更新天气信息
     */
    private void refreshWeatherInBackground(Context context) {
        ThreadHelper.runInBackground(() -> {
            updateWeatherTrend(context);
        });
    }

    /**
     * All settings are read up front. When autoLocation is false the custom city replaces the
     * located one, so a null customCity blocks the update even when a located city is stored.
     */
    private static void updateWeatherTrend(Context context) {
        SharedPreferences sp = context.getSharedPreferences("weather", Context.MODE_PRIVATE);
        boolean needUpdate = sp.getBoolean("bgUpdate", true);
        long last = sp.getLong("bgtime", 0L);
        long lastupdata = sp.getLong("time", 0L);
        boolean isAutoLocation = sp.getBoolean("autoLocation", true);
        String defaultCity = sp.getString("locationCity", null);
        String customCity = sp.getString("customCity", null);
        if (!isAutoLocation) {
            defaultCity = customCity;
        }
        if (needUpdate) {
            if (!WeatherTool.isAppInBackground(context)) {
                return;
            }
            long current = System.currentTimeMillis();
            // Elapsed whole minutes by integer division. For example, 29 min 59 s gives 29 and
            // fails the test below, while 30 min gives 30 and passes. A stored 0 (never updated)
            // gives a very large value and passes.
            long lastspace = (current - lastupdata) / (1000L * 60);
            long space = (current - last) / (1000L * 60);
            if ((lastspace > 29L && space > 29L) && defaultCity != null && DeviceManager.getInstance() != null
                    && DeviceManager.getInstance().isNetworkAvailable()) {
                Logger.log("UpdateWeatherDatasReceiver", "isBackground：" + WeatherTool.isAppInBackground(context));
                // The stored report is read before loadWeather saves the new one over it.
                String curWeather = sp.getString("currentWeather", null);
                String weathers = sp.getString("forcastWeather", null);
                HashMap<String, Object> map = WeatherTool.loadWeather(sp, isAutoLocation);
                if (map != null) {
                    CurrentWeather currentWeather = (CurrentWeather) map.get("current");
                    if (currentWeather != null) {
                        SharedPreferences.Editor editor = sp.edit();
                        String crpressure = currentWeather.getPressure();
                        // With no previous report stored there is nothing to compare against, so
                        // this run saves the current pressure as the baseline with rise "0" and
                        // stops.
                        if (TextUtils.isEmpty(curWeather) || TextUtils.isEmpty(weathers)) {
                            editor.putLong("bgtime", System.currentTimeMillis());
                            editor.putString("rise", "0");
                            editor.putString("pressure", crpressure);

                            editor.apply();
                            return;
                        }
                        // Rebuilds the previous report from the strings read before loadWeather,
                        // so its timestamp can be compared with the new one.
                        HashMap<String, Object> map2 = WeatherTool.buildWeatherMap(curWeather, weathers);
                        CurrentWeather oldcur = (CurrentWeather) map2.get("current");
                        if (oldcur != null) {
                            Date newtime = WeatherTool.parseDateTime(currentWeather.getLastTime());
                            Date oldtime = WeatherTool.parseDateTime(oldcur.getLastTime());
                            // Only a strictly newer report changes pressure and bgtime. With the
                            // same or an older timestamp the editor stays empty and the apply
                            // below writes nothing.
                            if (newtime.compareTo(oldtime) > 0) {
                                String savedPressure = sp.getString("pressure", null);
                                // An empty new pressure leaves "rise" as stored, but the pressure
                                // below is still overwritten with that empty value.
                                if (!TextUtils.isEmpty(crpressure)) {
                                    if (!TextUtils.isEmpty(savedPressure)) {
                                        float oldpressure = Float.valueOf(savedPressure).floatValue();
                                        float newpressure = Float.valueOf(crpressure).floatValue();
                                        // Example: saved 1013.2 and new 1009.8 means the pressure
                                        // fell, so rise becomes "2".
                                        if (oldpressure > newpressure) {
                                            editor.putString("rise", "2");

                                        } else if (oldpressure < newpressure) {

                                            editor.putString("rise", "1");
                                        } else {
                                            editor.putString("rise", "0");
                                        }
                                    } else {
                                        editor.putString("rise", "0");

                                    }
                                }
                                editor.putLong("bgtime", System.currentTimeMillis());

                                editor.putString("pressure", crpressure);
                            }
                        } else {
                            // A previous report that yields no current entry is treated like a
                            // first run: rise resets to "0" and the new pressure becomes the
                            // baseline.
                            editor.putLong("bgtime", System.currentTimeMillis());
                            editor.putString("rise", "0");

                            editor.putString("pressure", crpressure);

                        }

                        editor.apply();

                    }
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only ACTION_TIME_TICK is handled. The listener is notified on every tick, whether or not
        // the refresh does any work.
        if (Intent.ACTION_TIME_TICK.equals(action)) {
            refreshWeatherInBackground(context);
            DeviceManager dm = DeviceManager.getInstance();
            if (dm.getListener() != null)
                dm.getListener().onUpdate();

        }

    }

}
