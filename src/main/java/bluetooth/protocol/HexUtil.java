/*
 * Turns byte arrays into space-separated lowercase hex text, and parses such text back into
 * length-prefixed records and then into fixed result slots. splitFrames expects text shaped like
 * toHexString output. parseFields takes splitFrames' records and keys each by its second item as a
 * type; type 9 data goes through hexToUtf8. xorHex stands apart and expects hex with no spaces, so
 * toHexString output cannot be passed to it directly.
 */
package bluetooth.protocol;

import java.util.ArrayList;

public class HexUtil {
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder("");
        // A null or empty array gives null, not an empty string, so callers must check the result
        // before using it.
        if (data == null || data.length <= 0) {
            return null;
        }
        for (int i = 0; i < data.length; i++) {
            // Masking gives 0 to 255. Integer.toHexString writes lowercase without padding, so
            // 0x0A becomes "a" and gets a leading 0.
            String hex = Integer.toHexString(data[i] & 0xff);
            if (hex.length() < 2) {
                sb.append(0);
            }
            // Every byte, the last included, is followed by a space: {0x0A, 0xFF} gives "0a ff ".
            sb.append(hex + " ");
        }
        return sb.toString();
    }

    // Splits space-separated hex bytes into length-prefixed records.
    public static ArrayList<ArrayList<String>> splitFrames(String str) {
        ArrayList<ArrayList<String>> list = new ArrayList<>();
        ArrayList<String> frame = new ArrayList<>();
        // split drops trailing empty strings, so the trailing space from toHexString does no harm.
        // A null input throws here, and an empty one fails parseInt on items[0].
        String[] items = str.split(" ");
        // The first item is the first record's length byte, and ind holds the index of that
        // record's last item.
        int ind = Integer.parseInt(items[0], 16);
        boolean isLength = false;
        for (int i = 0; i < items.length; i++) {
            if (isLength) {
                // Runs on the item just after a closed record, which is the next length byte L,
                // and moves ind to this index plus L.
                ind = ind + Integer.parseInt(items[i], 16) + 1;
                isLength = false;
            }
            // Trace of "02 01 06 03 09 41 42": ind starts at 2, so items 0 to 2 form [02, 01, 06];
            // at item 3 ind becomes 6, giving [03, 09, 41, 42]. Items left after the last complete
            // record are dropped, and a length of 00 closes a one-item record at once.
            if (i == ind) {
                frame.add(items[i]);
                list.add(frame);
                frame = new ArrayList<>();
                isLength = true;
            } else {
                frame.add(items[i]);
            }
        }
        return list;
    }

    // Maps each record's type byte to a fixed slot; the record's data bytes are joined as hex.
    public static String[] parseFields(ArrayList<ArrayList<String>> frames) {
        // One slot per recognised type. Slots whose type never appears stay null, and a later
        // record of the same type overwrites an earlier one.
        String[] resultArray = new String[22];

        for (int i = 0; i < frames.size(); i++) {
            // Records holding only a length byte carry no type and are skipped. The type item is
            // parsed as hex, so "ff" is 255, and a non-hex item throws NumberFormatException.
            if (frames.get(i).size() > 1) {

                if (Integer.parseInt(frames.get(i).get(1), 16) == 6) {
                    StringBuilder sb = new StringBuilder();
                    // Data items from index 2 on are joined with no separator, so [03, 06, 1a, 2b]
                    // puts "1a2b" into slot 0.
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[0] = sb.toString();
                } else if (Integer.parseInt(frames.get(i).get(1), 16) == 2) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[1] = sb.toString();
                } else if (Integer.parseInt(frames.get(i).get(1), 16) == 9) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }

                    // Only type 9 is decoded as text: [03, 09, 41, 42] yields "AB" in slot 2,
                    // while every other slot keeps hex.
                    resultArray[2] = hexToUtf8(sb.toString());
                } else if (Integer.parseInt(frames.get(i).get(1), 16) == 255) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[3] = sb.toString();
                } else if (Integer.parseInt(frames.get(i).get(1), 16) == 10) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[4] = sb.toString();
                } else if (Integer.parseInt(frames.get(i).get(1), 16) == 22) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[5] = sb.toString();
                } else if (Integer.parseInt(frames.get(i).get(1), 16) == 25) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[6] = sb.toString();
                } else if (Integer.parseInt(frames.get(i).get(1), 16) == 1) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[7] = sb.toString();
                } else if (Integer.parseInt(frames.get(i).get(1), 16) == 18) {
                    // Types 18 to 21, written 12 to 15 in hex, fill slots 8 to 11 in order, so a
                    // record typed "12" lands in slot 8.
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[8] = sb.toString();
                } else if (Integer.parseInt(frames.get(i).get(1), 16) == 19) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[9] = sb.toString();
                } else if (Integer.parseInt(frames.get(i).get(1), 16) == 20) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[10] = sb.toString();
                } else if (Integer.parseInt(frames.get(i).get(1), 16) == 21) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[11] = sb.toString();
                } else if (Integer.parseInt(frames.get(i).get(1), 16) == 3) {
                    // Types 3, 4, 5, 7 and 8 fill slots 12 to 16; type 6 is not among them because
                    // it takes slot 0.
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[12] = sb.toString();
                } else if (Integer.parseInt(frames.get(i).get(1), 16) == 4) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[13] = sb.toString();
                } else if (Integer.parseInt(frames.get(i).get(1), 16) == 5) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[14] = sb.toString();
                } else if (Integer.parseInt(frames.get(i).get(1), 16) == 7) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[15] = sb.toString();
                } else if (Integer.parseInt(frames.get(i).get(1), 16) == 8) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[16] = sb.toString();
                }
                else if (Integer.parseInt(frames.get(i).get(1), 16) == 13) {
                    // Types 13 to 17 (hex 0d to 11) fill slots 17 to 21, the last index of the
                    // 22-slot array.
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[17] = sb.toString();
                }
                else if (Integer.parseInt(frames.get(i).get(1), 16) == 14) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[18] = sb.toString();
                }
                else if (Integer.parseInt(frames.get(i).get(1), 16) == 15) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[19] = sb.toString();
                }
                else if (Integer.parseInt(frames.get(i).get(1), 16) == 16) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[20] = sb.toString();
                }
                else if (Integer.parseInt(frames.get(i).get(1), 16) == 17) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 2; j < frames.get(i).size(); j++) {
                        sb.append(frames.get(i).get(j));
                    }
                    resultArray[21] = sb.toString();
                }

            }
        }
        // Records of types 11 and 12 (0b, 0c), or of any other unlisted type, leave no trace in
        // the result.
        return resultArray;
    }

    // Decodes a hex string as UTF-8; returns the input unchanged if decoding fails.
    public static String hexToUtf8(String hexStr) {
        // An odd-length string drops its last character, so "41424" decodes only "4142".
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            try {
                // One bad pair, such as "zz", abandons the whole decode and returns the input as
                // given.
                bytes[i] = (byte) (Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16) & 0xFF);
            } catch (Exception e) {
                e.printStackTrace();
                return hexStr;
            }
        }

        String str;
        try {
            // Malformed UTF-8 does not throw here, because the String constructor substitutes
            // U+FFFD; the fallback covers only an unknown charset name.
            str = new String(bytes, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            str = hexStr;
        }

        return str;
    }

    // XORs every byte of the hex string with the single hex key; stops at the first parse error.
    public static byte[] xorHex(String hex, String key) {
        // key is parsed as one whole number and masked to its low byte. On a parse error the bytes
        // done so far are returned, and the rest stay 0.
        byte[] res = new byte[hex.length() / 2];
        for (int i = 0; i < res.length; i++) {
            try {
                // Example: hex "0ff0" with key "ff" gives {0xF0, 0x0F}, and a key of "1ff" is
                // masked to 0xff as well. Pairs are read at fixed offsets, so spaced text such as
                // "0a ff" with key "00" fails on " f" and returns {0x0A, 0x00}.
                res[i] = (byte) (((Integer.parseInt(hex.substring(i * 2, i *2 + 2), 16) & 0xFF) ^ (Integer.parseInt(key, 16) & 0xFF)));
            } catch (Exception e) {
                e.printStackTrace();
                return res;
            }

        }
        return res;
    }
}
