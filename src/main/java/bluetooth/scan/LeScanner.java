/*
 * Runs a repeating BLE scan on one scheduled thread and feeds the collected results to the
 * subclass's onScanResults. startScan schedules scanTask every period ms, and its first run
 * creates the scanner, low-latency settings and a service-UUID filter before starting to scan.
 * Later runs pass on the live results list, and after maxScanCount of them a run stops the scan,
 * passes a copy, clears the list and restarts. init must be called first so that callback is set,
 * and stopScan cancels the task and stops the system scan.
 */
package bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.os.ParcelUuid;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import util.Logger;

/**
 * bluetooth
 * description:bleScan
 */
public abstract class LeScanner extends ScanResultCollector {
    private static final String TAG = "LeScanner";
    //扫描状态标识
    private boolean scanning = false;
    //扫描切换读取
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    //首次扫描标识
    private Boolean firstScan = null;
    //扫描结果流读取
    private ScheduledFuture<?> scanFuture;
    //扫描计数
    private int scanCount;
    //扫描间隔
    private int period = 1500;
    //扫描切换辅助计数器
    private int maxScanCount = 4;
    //声明-- 启动扫描器的回调、扫描器、扫描设置、过滤选项符
    private ScanCallback callback;
    private BluetoothLeScannerCompat scanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;

    /**
     * Values below 500 ms are ignored, leaving the period at its current value, which is 1500 by
     * default.
     */
    private void setPeriod(int val) {
        if (val >= 500) {
            period = val;
        }
    }

    private void startPeriodicScan() {
        firstScan = true;
        // A new schedule is made only when none is active, so repeated calls do not stack tasks.
        // firstScan is still set to true, so the next run starts the system scan again.
        if (scanFuture == null || scanFuture.isCancelled() || scanFuture.isDone()) {
            scanFuture = executor.scheduleAtFixedRate(scanTask, 0, period, TimeUnit.MILLISECONDS);
        }
    }

    //执行扫描线程
    private final Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            try {
                scanCount++;
                // firstScan is a Boolean that stays null until startPeriodicScan sets it, so the
                // task must only run from that schedule.
                if (firstScan) {
                    Logger.info(TAG, "\u7b2c\u4e00\u6b21\u5f00\u59cb\u626b\u63cf");
                    firstScan = false;
                    if (scanner == null) {
                        scanner = BluetoothLeScannerCompat.getScanner();
                    }
                    if (settings == null) {
                        // Report delay 0 delivers results one at a time to onScanResult rather
                        // than in batches.
                        settings = new ScanSettings.Builder().setLegacy(false).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
                    }
                    if (filters == null) {
                        filters = new ArrayList<>();
                        filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("8A0D7F02-B80C-4335-8E5F-630031415354")).build());
                    }
                    scanner.startScan(filters, settings, callback);
                    scanning = true;
                } else {
                    // Example: run 1 starts the scan, runs 2 to 4 report the live list, and run 5
                    // (count 5 > 4) resets the count and restarts. After that, every fifth run
                    // restarts. With a 3000 ms period that is one restart every 15 s.
                    if (scanCount > maxScanCount) {
                        scanCount = 0;
                        scanner.stopScan(callback);
                        // A copy is handed over because results is cleared right after. The 500 ms
                        // pause runs on the scheduler thread and delays the following run.
                        ArrayList<ScanResult> clone = (ArrayList<ScanResult>) results.clone();
                        onScanResults(clone);
                        Thread.sleep(500);
                        results.clear();
                        if (scanning) {
                            //切换扫描
                            scanner.startScan(filters, settings, callback);
                        }
                    } else {
                        // Between restarts the live list is passed, holding everything gathered
                        // since the last clear.
                        onScanResults(results);
                    }
                }
            } catch (Exception e) {
                // Any failure, including one inside onScanResults, drops the collected results.
                // Catching it keeps the fixed-rate schedule alive, since an escaping exception
                // would stop later runs.
                Logger.error(TAG, "scan runnable error:" + e.toString());
                results.clear();
            }
        }
    };

    /**
     * scanning ends up false even if a step throws, for example when scanFuture is still null.
     */
    private void stopPeriodicScan(ScanCallback callback) {
        try {
            scanCount = 0;
            scanFuture.cancel(true);
            BluetoothLeScannerCompat.getScanner().stopScan(callback);
            scanning = false;
        } catch (Exception e) {
            scanning = false;
        }
    }

    /**
     * Returns false and changes nothing when either argument is null; the adapter is only checked,
     * not stored.
     */
    public boolean init(ScanCallback callback, BluetoothAdapter mBAdapter, int windowTime) {
        boolean accepted = false;
        if (callback != null && mBAdapter != null) {
            accepted = true;
            this.callback = callback;     //扫描结果的回调
            setPeriod(windowTime);
        }
        return accepted;
    }

    protected boolean isScanning() {
        return scanning;
    }

    /**
     * A running scan is stopped first, so a second call restarts from a fresh first run.
     */
    public void startScan() {
        Logger.info(TAG, "startScan:" + Thread.currentThread().getName());
        if (scanning) {
            stopScan();
        }
        startPeriodicScan();
    }

    public void stopScan() {
        Logger.info(TAG, "stopScan");
        if (scanning) {
            stopPeriodicScan(callback);
        }
    }
}
