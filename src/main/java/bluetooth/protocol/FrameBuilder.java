/*
 * Builds outgoing command frames of the form 0xFC, command byte, extra byte, payload, checksum.
 * buildFrame lays out the bytes and takes the last one from checksum. Each frameCmd helper pairs
 * one command with a fixed extra byte, and frameDateTime fills the payload from encodeDateTime.
 * Every built frame is written to util.Logger as uppercase hex before it is returned.
 */
package bluetooth.protocol;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import util.Logger;

public class FrameBuilder {

    // Sum of header byte, command, extra byte and payload, truncated to one byte.
    public static byte checksum(int cmd, int extra, byte[] data) {
        // A null and an empty payload both add nothing, so frameCmd9's empty array yields the same
        // frame as a null payload.
        int length = (data == null || data.length == 0) ? 0 : data.length;
        int sum = 0;

        for (int i = 0; i < length; i++) {
            // Bytes are added as signed values, so 0xFF adds -1, yet the final mask still leaves
            // the correct low byte. Example: cmd 0x01, extra 0 and no payload give 0x01 + 0xFC =
            // 0xFD.
            sum += data[i];
        }

        return (byte) ((cmd + extra + sum + 0xFC) & 0xFF);
    }

    // Frame layout: 0xFC, cmd, extra, payload..., checksum.
    public static byte[] buildFrame(int cmd, int extra, byte[] data) {
        int length = (data == null || data.length == 0) ? 0 : data.length;
        // Four framing bytes: start, command, extra and checksum.
        length += 4;

        byte[] frame = new byte[length];
        byte checksumByte = checksum(cmd, extra, data);

        for (int i = 0; i < length; i++) {

            if (i == 1) {
                frame[i] = (byte) cmd;
                continue;
            }

            if (i == 2) {
                frame[i] = (byte) extra;
                continue;
            }

            if (i == 0) {
                frame[i] = (byte) 0xFC;
                continue;
            }

            if (i == length - 1) {
                frame[i] = checksumByte;
                continue;
            }

            // Payload byte k lands at index k + 3. With no payload the length is 4 and indices 0
            // to 3 are all handled above, so a null data is never read here.
            frame[i] = data[i - 3];
        }

        String formatString = "";
        for (byte b : frame) {
            formatString += " " + toHex(b);
        }
        Logger.log("format", "format" + formatString);

        return frame;
    }

    public static byte[] frameCmd8(byte[] payload) {
        return buildFrame(0x08, 5, payload);
    }

    public static byte[] frameDateTime(String timeZone) {
        return buildFrame(0x03, 7, encodeDateTime(timeZone));
    }

    public static byte[] frameCmd4(byte[] payload) {
        return buildFrame(0x04, 8, payload);
    }

    public static byte[] frameCmd11() {
        return buildFrame(0x0b, 0, null);
    }

    public static byte[] frameCmd2(byte[] payload) {
        return buildFrame(0x02, 16, payload);
    }

    public static byte[] frameCmd1() {
        // Produces the four bytes FC 01 00 FD.
        return buildFrame(0x01, 0, null);
    }

    public static byte[] frameCmd9() {
        return buildFrame(0x09, 0, new byte[0]);
    }

    public static byte[] frameCmd6(byte[] payload) {
        return buildFrame(0x06, 16, payload);
    }

    public static byte[] frameCmd7(byte[] payload) {
        return buildFrame(0x07, 15, payload);
    }

    public static byte[] frameCmd5(byte[] payload) {
        return buildFrame(0x05, 3, payload);
    }

    public static byte[] frameCmd14() {
        return buildFrame(0x0e, 0, null);
    }
    public static byte[] frameCmd13(byte[] payload) {
        return buildFrame(0x0d, 4, payload);
    }

    // Seven bytes in reverse order: centiseconds, seconds, minutes, hours, day, month, year - 2000.
    public static byte[] encodeDateTime(String timeZone) {
        byte[] out = new byte[7];
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US);
        // Locale.US keeps the Gregorian year and ASCII digits whatever the phone's locale. With a
        // null zone the default time zone is used. An unknown ID gives GMT, which is standard
        // TimeZone behaviour.
        if (timeZone != null) fmt.setTimeZone(TimeZone.getTimeZone(timeZone));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(cal.getTime().getTime() + 30L);

        String formatted = fmt.format(cal.getTime());
        // Splitting on '-' gives seven fields: year, month, day, hour, minute, second,
        // millisecond. MM is 1-based, so January is 1.
        String[] parts = formatted.split("-");
        int last = parts.length - 1;
        // Field j goes to out[6 - j], so the year lands in out[6] and the milliseconds in out[0].
        for (int j = last; j >= 0; j--) {
            if (j == 0) {
                out[6 - j] = (byte) (Integer.parseInt(parts[j]) - 2000);
            } else if (j == last) {
                // Milliseconds become hundredths: 987 becomes 98.
                out[6 - j] = (byte) (Integer.parseInt(parts[j]) / 10);
            } else {
                out[6 - j] = (byte) Integer.parseInt(parts[j]);
            }
        }
        return out;
    }

    public static final String toHex(byte b) {
        // b >> 4 sign-extends, but the 0xF mask keeps only the high nibble, so (byte) 0xFC gives
        // "FC".
        return ("" + "0123456789ABCDEF".charAt(0xF & (b >> 4))) + "0123456789ABCDEF".charAt(b & 0xF);
    }
}
