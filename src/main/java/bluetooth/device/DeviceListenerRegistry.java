/*
 * Holds one process-wide ChangeCallback in a singleton; callers store it with setListener and read
 * it back with getListener, which returns null until one is set.
 */
package bluetooth.device;

/**
 * bluetooth
 * description:数据刷新监听器
 */
public class DeviceListenerRegistry {
    private static final DeviceListenerRegistry INSTANCE = new DeviceListenerRegistry();

    private ChangeCallback listener;

    public static DeviceListenerRegistry getInstance() {
        return INSTANCE;
    }

    public ChangeCallback getListener() {
        return listener;
    }

    public void setListener(ChangeCallback listener) {
        this.listener = listener;
    }

    public interface ChangeCallback {
        void onChange();
    }
}
