/*
 * Reacts to system broadcasts by updating shared state. Connectivity and GPS changes go to
 * DeviceManager, screen on and off set MyApplication.screenOff, and Bluetooth adapter changes
 * drive BluetoothLeController. Each case returns right after its work, and unrecognised actions do
 * nothing.
 */
package com.syveria.bluclock.bluetoothTool;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import bluetooth.device.DeviceManager;

import com.syveria.bluclock.MyApplication;

public class BleBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "android.net.conn.CONNECTIVITY_CHANGE":
                // No active network counts as unavailable, so setNetworkAvailable gets false when
                // getActiveNetworkInfo returns null.
                NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
                DeviceManager.getInstance().setNetworkAvailable(networkInfo != null && networkInfo.isAvailable());
                return;
            case "android.intent.action.SCREEN_ON":
                MyApplication.getInstance().screenOff = false;
                return;
            case "android.intent.action.SCREEN_OFF":
                MyApplication.getInstance().screenOff = true;
                return;
            case "android.bluetooth.adapter.action.STATE_CHANGED":
                // A missing state extra defaults to STATE_OFF and is handled as if the adapter
                // turned off. In-between states such as turning on reach the empty else.
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_OFF) {
                    // On off, listeners hear state 0 and the connected flag is cleared, since no
                    // link can continue.
                    BluetoothLeController.getInstance().getConnectionListener().onStateChanged(0);
                    BluetoothLeController.getInstance().connected = false;
                    return;
                } else if (state == BluetoothAdapter.STATE_ON) {
                    // init does real work only until one call has succeeded. After that it returns
                    // at once, and the null callback means no result is reported.
                    BluetoothLeController.getInstance().init(MyApplication.getInstance().appContext, null);
                    // If a link is flagged as up, the scan is stopped rather than restarted; a new
                    // scan starts only when the adapter is on and scanning is not blocked.
                    if (BluetoothLeController.getInstance().connected) {
                        BluetoothLeController.getInstance().stopScan();
                        return;
                    } else if (BluetoothLeController.adapter != null && BluetoothLeController.adapter.isEnabled() && !MyApplication.getInstance().scanBlocked) {
                        MyApplication.getInstance().scanAllowed = true;
                        BluetoothLeController.getInstance().startScan();
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case "android.location.PROVIDERS_CHANGED":
                LocationManager locationManager = (LocationManager) context.getSystemService("location");
                // Only the GPS provider is checked; other location providers are not consulted.
                boolean gpsEnabled = locationManager.isProviderEnabled("gps");
                DeviceManager.getInstance().setGpsEnabled(gpsEnabled);
                return;
            default:
                return;
        }
    }
}
