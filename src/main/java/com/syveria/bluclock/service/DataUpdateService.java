/*
 * Keeps a foreground service that listens for the system's once-a-minute time tick and passes each
 * tick to an UpdateWeatherDatasReceiver. onCreate registers the receiver and then, on API 26 and
 * above, shows a minimum-importance notification so the service runs in the foreground. onDestroy
 * unregisters the receiver and immediately starts the service again, and onStartCommand returns
 * START_STICKY so the system recreates it after killing it.
 */
package com.syveria.bluclock.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.syveria.bluclock.broadcastReceiver.UpdateWeatherDatasReceiver;

public class DataUpdateService extends Service {

    /**
     * Created on first registration and reused afterwards; onDestroy unregisters it only when it
     * is non-null.
     */
    private UpdateWeatherDatasReceiver weatherReceiver;

    /**
     * @description : 在Android SDK 26以上的版本创建一个空的 Notification 状态栏
     */
    private void startForegroundNotification() {
        // Below API 26 no channel or notification is created, so the service runs as a plain
        // background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String id = getPackageName();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), id);
            CharSequence name = "channel_name";
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            // Without a NotificationManager the channel is never created, yet startForeground is
            // still called with a notification that has no channel id.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
                builder.setChannelId(id);
            }
            startForeground(8888, builder.build());
        }
    }

    private void registerTimeTickReceiver() {
        if (weatherReceiver == null) {
            weatherReceiver = new UpdateWeatherDatasReceiver();
        }
        IntentFilter filter = new IntentFilter();
        // ACTION_TIME_TICK is delivered only to receivers registered at runtime, which is why it
        // is registered here rather than in the manifest.
        filter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(weatherReceiver, filter);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerTimeTickReceiver();
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        if (weatherReceiver != null) {
            unregisterReceiver(weatherReceiver);
        }

        Intent intent = new Intent();
        intent.setClass(this, DataUpdateService.class);
        // The restart uses startForegroundService on API 26+, which requires the new instance to
        // call startForeground; startForegroundNotification in onCreate makes that call.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; the intent it is
        // restarted with can be null, and it is ignored here.
        return START_STICKY;
    }
}
