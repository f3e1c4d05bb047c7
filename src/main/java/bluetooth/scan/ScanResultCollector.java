/*
 * Collects scan results in the shared results list through scanCallback, keeping one entry per
 * device, and passes scan failures to onScanError. LeScanner reads and clears this list, and a
 * batch report replaces it with the delivered list.
 */
package bluetooth.scan;

import androidx.annotation.NonNull;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * bluetooth
 * description:自有扫描器
 */
public abstract class ScanResultCollector implements ScanListener {
    //扫描结果数据集
    public ArrayList<ScanResult> results = new ArrayList<>();
    //自有扫描器回调
    protected final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(@NonNull List<ScanResult> results) {
            super.onBatchScanResults(results);
            if (results != null && results.size() > 0) {
                // The delivered list replaces results instead of being merged, and an empty batch
                // leaves results untouched.
                ScanResultCollector.this.results = (ArrayList<ScanResult>) results;
            }
        }

        @Override
        public void onScanResult(int callbackType, @NonNull ScanResult result) {
            super.onScanResult(callbackType, result);
            // Results are merged by device, so a repeat from the same device overwrites its slot
            // instead of adding a duplicate; the size check guards set against a list shrunk
            // meanwhile.
            if (results.size() > 0) {
                int position = -1;
                // The loop does not stop at the first match, so position ends up as the last index
                // holding that device.
                for (int k = 0; k < results.size(); k++) if (results.get(k).getDevice().equals(result.getDevice())) position = k;
                if (position > -1) {
                    if (results.size() > position) {
                        results.set(position, result);
                    }
                } else {
                    results.add(result);
                }
            } else {
                results.add(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Failures reach the subclass through ScanListener.onScanError.
            onScanError(errorCode);
        }
    };
}
