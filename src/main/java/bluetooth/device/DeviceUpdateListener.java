package bluetooth.device;

/**
 * bluetooth
 * description:设备更新接口
 */
public interface DeviceUpdateListener {

    /**
     * 设备变更
     */
    void onUpdate();
}
