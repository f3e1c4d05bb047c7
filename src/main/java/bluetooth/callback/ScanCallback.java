package bluetooth.callback;

import androidx.annotation.NonNull;

import com.syveria.bluclock.bluetoothTool.scanner.ScanResult;

import java.util.List;

/**
 * bluetooth
 * description: 扫描回调
 */
public abstract class ScanCallback {

    /**
     * All callbacks are empty defaults, so subclasses override only what they need.
     */
    public void onResults(@NonNull List<ScanResult> results) {
    }

    public void onError(int errorCode) {
    }

    public void onResult(int callbackType, @NonNull ScanResult result) {
    }
}
