/*
 * Checks whether the location or Bluetooth runtime permissions are missing, and shows a custom
 * yes/no dialog asking the user about Bluetooth, GPS or location. The three public show methods
 * each pass a different message string to one shared dialog builder, which reports the user's
 * choice through DialogCallback. The dialog closes only through its buttons, so the callback
 * learns the answer only from a button tap.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.syveria.bluclock.R;

public class PermissionDialogs {
    /**
     * Callers implement this to learn the user's answer; it may be null, in which case the dialog
     * just closes.
     */
    public interface DialogCallback {

        void onConfirm(boolean isConfirm);
    }

    /**
     * Reports missing if either fine or coarse location is not granted, so both must be granted
     * for the result to be false.
     */
    public static boolean isLocationPermissionMissing(Activity activity) {
        boolean locationPermissionMissing = false;
        // From API 23, permissions are granted at runtime and read with ContextCompat; older
        // versions go through PermissionChecker with the current Binder caller's pid and uid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                            activity,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                locationPermissionMissing = true;
            }
        } else {
            if (PermissionChecker.checkPermission(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Binder.getCallingPid(),
                    Binder.getCallingUid(),
                    activity.getPackageName()) != PermissionChecker.PERMISSION_GRANTED ||
                    PermissionChecker.checkPermission(
                            activity,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Binder.getCallingPid(),
                            Binder.getCallingUid(),
                            activity.getPackageName()) != PermissionChecker.PERMISSION_GRANTED) {
                locationPermissionMissing = true;
            }
        }
        return locationPermissionMissing;
    }



    /**
     * A null activity shows nothing, and the callback is never called.
     */
    public static void showBleDialog(Activity activity, DialogCallback callback) {
        if (activity != null) {
            showConfirmDialog(activity, R.string.dialog_ble, callback);
        }
    }

    public static void showGpsDialog(Activity activity, DialogCallback callback) {
        if (activity != null) {
            showConfirmDialog(activity, R.string.dialog_gps, callback);
        }
    }



    public static void showLocationDialog(Activity activity, DialogCallback callback) {
        if (activity != null) {
            showConfirmDialog(activity, R.string.dialog_location, callback);
        }
    }
    public static boolean isBluetoothPermissionMissing(Activity activity) {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API 31, so
        // earlier versions never count them as missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Cancels the dialog before notifying, so it is already closing when the callback runs.
     */
    private static void onNoClicked(AlertDialog dialog, DialogCallback callback, View view) {
        dialog.cancel();
        if (callback != null) {
            callback.onConfirm(false);
        }
    }

    private static void onYesClicked(AlertDialog dialog, DialogCallback callback, View view) {
        dialog.cancel();
        if (callback != null) {
            callback.onConfirm(true);
        }
    }

    private static void showConfirmDialog(Context context, final int messageId, final DialogCallback callback) {

       // Not cancelable, so back presses and outside touches cannot dismiss it without going
       // through a button and the callback.
       final AlertDialog dialog = new AlertDialog.Builder(context).setCancelable(false).create();
        dialog.show();
        Window window = dialog.getWindow();
        // The custom layout is set after show() because AlertDialog installs its own content when
        // it is first shown, which would replace a layout set earlier.
        window.setContentView(R.layout.toast1);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);
        // A transparent window background leaves only the layout's own drawing visible around the
        // content.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView messageText = (TextView) window.findViewById(R.id.tv_toast1);
        messageText.setText(messageId);
        Button noButton = (Button) window.findViewById(R.id.bt_no_toast1);
        Button yesButton = (Button) window.findViewById(R.id.bt_yes_toast1);
        // Button labels come from the confirm and cancel strings and replace whatever text the
        // layout defines.
        yesButton.setText(context.getResources().getString(R.string.confirm_olddevice));
        noButton.setText(context.getResources().getString(R.string.cancel_olddevice));
        // noButton is the cancel button and reports false; yesButton confirms and reports true.
        noButton.setOnClickListener(v -> onNoClicked(dialog, callback, v));
        yesButton.setOnClickListener(v -> onYesClicked(dialog, callback, v));
    }
}
