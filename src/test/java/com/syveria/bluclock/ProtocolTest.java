/*
 * Checks the byte formats the Bluetooth code depends on, without a clock session. It covers
 * command frames and their checksums, the time frame in a given zone and under a Thai default
 * locale, and how a scan record is split into fields and unmasked by XOR. It also checks how
 * BleDevicesDao and DeviceManager keep clocks in SQLite. Expected checksums are either worked by
 * hand or recomputed with ClockStandIn.checksum.
 */
package com.syveria.bluclock;

import static com.syveria.bluclock.BtSteps.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.host.ClockStandIn;

import app.ble.db.BleDevicesDao;
import bluetooth.device.DeviceManager;
import bluetooth.protocol.BleDevice;
import bluetooth.protocol.FrameBuilder;
import bluetooth.protocol.HexUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the Bluetooth jobs rest on: frames and checksums, the clock's advert, what SQLite keeps. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	@Test
	public void framesCarryCommandLengthPayloadAndChecksum() {
		// Frames with no payload are FC, the command, length 0 and the low byte of the sum. For
		// example, FC+01 = FD, FC+09 = 0x105 gives 05, and FC+0B = 0x107 gives 07.
		assertArrayEquals(bytes(0xFC, 0x01, 0x00, 0xFD), FrameBuilder.frameCmd1());
		assertArrayEquals(bytes(0xFC, 0x09, 0x00, 0x05), FrameBuilder.frameCmd9());
		assertArrayEquals(bytes(0xFC, 0x0B, 0x00, 0x07), FrameBuilder.frameCmd11());
		// bytes past 0x7F count unsigned in the sum: FC+04+08+81+0A+1E+07 = 0x1B8
		assertArrayEquals(bytes(0xFC, 0x04, 0x08, 0x81, 0x0A, 0x1E, 0x07, 0, 0, 0, 0, 0xB8),
				FrameBuilder.frameCmd4(bytes(0x81, 0x0A, 0x1E, 0x07, 0, 0, 0, 0)));
		// 0x03: cs/10, s, min, hour, day, month, year-2000 in the given zone
		byte[] time = FrameBuilder.frameDateTime("Asia/Tokyo");
		Calendar tokyo = new GregorianCalendar(TimeZone.getTimeZone("Asia/Tokyo"));
		// Eleven bytes: header, command, length 7, the seven time fields and the checksum.
		assertEquals(11, time.length);
		assertEquals(7, time[2]);
		// The hour is compared with a tolerance of 1, since the hour can turn between building the
		// frame and reading the calendar.
		assertEquals(tokyo.get(Calendar.HOUR_OF_DAY), time[6], 1);
		assertEquals(tokyo.get(Calendar.MONTH) + 1, time[8]);
		assertEquals(tokyo.get(Calendar.YEAR) - 2000, time[9]);
		// The checksum is recomputed over the seven payload bytes at indexes 3 to 9, which
		// copyOfRange takes with an exclusive end of 10.
		assertEquals(ClockStandIn.checksum(0x03, java.util.Arrays.copyOfRange(time, 3, 10)), time[10]);
	}

	@Test
	public void timeFrameKeepsTheGregorianYearOnAPhoneSetToThai() {
		java.util.Locale phone = java.util.Locale.getDefault();
		// With a th_TH default locale, a locale-default Java Calendar is Buddhist and runs 543
		// years ahead, so the frame must still carry the Gregorian year.
		java.util.Locale.setDefault(new java.util.Locale("th", "TH"));
		try {
			byte[] time = FrameBuilder.frameDateTime("Asia/Bangkok");
			assertEquals(new GregorianCalendar(TimeZone.getTimeZone("Asia/Bangkok")).get(Calendar.YEAR) - 2000, time[9]);
		} finally {
			// Restored in finally so later tests in the same JVM keep the original locale.
			java.util.Locale.setDefault(phone);
		}
	}

	@Test
	public void advertIsTheServiceUuidAndTheXorMaskedClockData() {
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:00:21", 2, "Hall");
		clock.setPassword("4321");
		clock.setWeatherTimeBytes(bytes(5, 7, 9, 3, 24));
		clock.setTxKey(0x5A);
		// The record is turned to hex, split into AD structures and then into fields. Field 0 is
		// the service UUID, and fields 3 and 4 XOR together into the clock data.
		String[] keys = HexUtil.parseFields(HexUtil.splitFrames(HexUtil.toHexString(clock.buildScanRecordBytes())));
		assertEquals("5453413100635f8e35430cb8027f0d8a", keys[0]);
		byte[] data = HexUtil.xorHex(keys[3], keys[4]);
		assertArrayEquals(clock.advertData(), data);
		// In the unmasked data, byte 0 is the clock type, bytes 2 to 5 are the name, and bytes 16
		// to 20 are the weather time set above.
		assertEquals(2, data[0]);
		assertEquals("Hall", new String(data, 2, 4));
		assertEquals(0x10, data[12]);
		assertArrayEquals(bytes(5, 7, 9, 3, 24), java.util.Arrays.copyOfRange(data, 16, 21));
		// a record that lists the UUID as complete (AD 0x07) is not the clock's advert
		byte[] other = clock.buildScanRecordBytes();
		// Byte 4 is the AD type byte of the UUID structure.
		other[4] = 0x07;
		assertNotEquals("5453413100635f8e35430cb8027f0d8a",
				HexUtil.parseFields(HexUtil.splitFrames(HexUtil.toHexString(other)))[0]);
	}

	@Test
	public void sqliteKeepsOneRowPerClockWithPasswordAndType() throws Exception {
		AppStart.prepareDevice();
		Context app = RuntimeEnvironment.getApplication();
		BleDevice clock = new BleDevice();
		clock.setMac("C0:FF:EE:00:00:31");
		clock.setName("Bedroom");
		// The password is kept padded to six characters with NUL, the same form pairing stores.
		clock.setPassword("2468\0\0");
		clock.setType(2);
		DeviceManager.getInstance().addDevice(clock);
		// as loaded from the database: no BluetoothDevice yet
		BleDevice loaded = new BleDevicesDao(app).getAllDevices().get(0);
		loaded.setError(1);
		DeviceManager.getInstance().replaceDevice(loaded);
		ArrayList<BleDevice> rows = new BleDevicesDao(app).getAllDevices();
		assertEquals(1, rows.size());
		assertEquals("Bedroom", rows.get(0).getName());
		assertEquals("2468\0\0", new BleDevicesDao(app).getPassword("C0:FF:EE:00:00:31"));
		assertEquals(2, rows.get(0).getType());
		assertEquals(1, rows.get(0).getError());
		// the weather time a clock was sent is kept as its advert carries it
		DeviceManager.getInstance().updateDeviceTime(new GregorianCalendar(2024, Calendar.MARCH, 5, 7, 9).getTime(), loaded);
		BleDevice listed = DeviceManager.getInstance().getDevices().get(0);
		assertArrayEquals(new int[] { 24, 3, 5, 7, 9 },
				new int[] { listed.getYear(), listed.getMonth(), listed.getDay(), listed.getHour(), listed.getMinute() });
		// Removing the device deletes its row, leaving the table empty.
		DeviceManager.getInstance().removeDevice(loaded);
		assertEquals(0, new BleDevicesDao(app).getAllDevices().size());
	}
}
