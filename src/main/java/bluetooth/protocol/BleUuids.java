/*
 * Fixed UUIDs for one custom GATT service with its write and notify characteristics, plus the
 * standard 0x2902 Client Characteristic Configuration descriptor, which a client writes to turn
 * notifications on.
 */
package bluetooth.protocol;

import java.util.UUID;

public class BleUuids {
    public static final UUID SERVICE_UUID     = UUID.fromString("8A0D7F02-B80C-4335-8E5F-630031415354");
    public static final UUID WRITE_CHAR_UUID  = UUID.fromString("8A0DFFF1-B80C-4335-8E5F-630031415354");
    public static final UUID NOTIFY_CHAR_UUID = UUID.fromString("8A0DFFF2-B80C-4335-8E5F-630031415354");
    public static final UUID DESC_UUID        = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * These lower-camel aliases hold the same UUID objects as the constants above.
     */
    public static final UUID serviceUuid = SERVICE_UUID, writeCharUuid = WRITE_CHAR_UUID,
            notifyCharUuid = NOTIFY_CHAR_UUID, descriptorUuid = DESC_UUID;
}
