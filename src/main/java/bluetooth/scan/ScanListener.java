package bluetooth.scan;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import java.util.ArrayList;

/**
 * bluetooth
 * description:扫描数据回调
 */
public interface ScanListener {

    /**
     * 扫描错误回调
     *
     * @param error
     */
    void onScanError(int error);

    /**
     * 扫描结果回调
     *
     * @param devices
     */
    void onScanResults(ArrayList<ScanResult> devices);
}
