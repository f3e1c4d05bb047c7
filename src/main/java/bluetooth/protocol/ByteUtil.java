/*
 * Reads a signed byte as its unsigned value, 0 to 255, so (byte) 0xFC gives 252.
 */
package bluetooth.protocol;

public class ByteUtil {
    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }
}
