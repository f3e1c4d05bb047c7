package com.syveria.bluclock;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.syveria.bluclock.host.AppStart;

import app.ble.db.BleDevicesDao;
import bluetooth.device.DeviceManager;
import bluetooth.protocol.BleDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DeviceManager.updateDevices, fed each scan round: which paired clocks are online, in which order, and what SQLite keeps. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListRulesTest {

	private static final String HALL = "C0:FF:EE:00:00:81";
	private static final String DEN = "C0:FF:EE:00:00:82";

	private final DeviceManager manager() {
		return DeviceManager.getInstance();
	}

	/** A clock's advert as BeaconScanner turns it into a device (name padded to 10 bytes). */
	private static BleDevice heard(String mac, String name) {
		// The name is padded with NULs and cut to 10, so "Hall" becomes "Hall" plus six NULs, as
		// the stored name later shows.
		BleDevice d = new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), 1,
				(name + "\0\0\0\0\0\0\0\0\0\0").substring(0, 10), 0, 0, 0, (byte) 0, 0, 0, 0, 0, 0);
		d.setMac(mac);
		return d;
	}

	private static void stored(Application app, String mac, String name, String password, int error) {
		BleDevice d = new BleDevice();
		d.setMac(mac);
		d.setName(name);
		d.setPassword(password);
		d.setError(error);
		d.setType(1);
		new BleDevicesDao(app).saveDevice(d);
	}

	/** Each device as "name-start:outline" in list order (outline 0 = offline), then the online ones. */
	private String lists() {
		List<String> all = new ArrayList<>();
		for (BleDevice d : manager().getDevices()) {
			// substring(0, 3) needs names at least three long; "Den" is exactly that.
			all.add(d.getName().substring(0, 3) + ":" + d.getFirstOutline());
		}
		List<String> online = new ArrayList<>();
		for (BleDevice d : manager().getReachableDevices()) {
			online.add(d.getName().substring(0, 3));
		}
		return all + " " + online;
	}

	private String round(BleDevice... heard) {
		// A round with nothing heard reaches updateDevices as null, not as an empty list.
		manager().updateDevices(heard.length == 0 ? null : new ArrayList<>(Arrays.asList(heard)));
		return lists();
	}

	@Test
	public void clocksAreOnlineWhileHeardAndOfflineAfterThreeMissedRounds() throws Exception {
		AppStart.prepareDevice();
		Application app = RuntimeEnvironment.getApplication();
		stored(app, HALL, "Hall", "2468", 1);
		stored(app, DEN, "Den", "1111", 0);
		manager().loadData(app);
		int[] told = { 0 };
		manager().setScanStateListener(() -> told[0]++);
		assertEquals("[Hal:0, Den:0] []", lists());

		// Heard: online and first; the scan carries no password or error, the stored ones stay.
		assertEquals("[Hal:1, Den:0] [Hal]", round(heard(HALL, "Hall")));
		BleDevice hall = new BleDevicesDao(app).getAllDevices().get(0);
		assertEquals("2468", hall.getPassword());
		assertEquals(1, hall.getError());
		assertEquals("Hall\0\0\0\0\0\0", hall.getName());

		// Only the other one heard: the missed one stays online for two rounds and goes offline at the third.
		assertEquals("[Hal:2, Den:1] [Hal, Den]", round(heard(DEN, "Den")));
		assertEquals("[Hal:3, Den:1] [Hal, Den]", round(heard(DEN, "Den")));
		// The counter is 1 when heard and goes up by one per missed round. Past 3 it becomes 0:
		// the clock goes offline and moves behind the online ones.
		assertEquals("[Den:1, Hal:0] [Den]", round(heard(DEN, "Den")));
		// Rounds with nothing heard age the online ones the same way.
		assertEquals("[Den:2, Hal:0] [Den]", round());
		assertEquals("[Den:3, Hal:0] [Den]", round());
		assertEquals("[Hal:0, Den:0] []", round());
		assertEquals("[Hal:1, Den:0] [Hal]", round(heard(HALL, "Hall")));
		// Each of the eight rounds above told the listener once.
		assertEquals(8, told[0]);

		// After a clock is added or removed the list waits for the device tab to take the change.
		manager().removeDevice(hall);
		round(heard(DEN, "Den"));
		// While the removal is pending, a round does not tell the listener.
		assertEquals(8, told[0]);
		manager().clearChanged();
		// clearChanged releases the list and tells the listener once.
		assertEquals(9, told[0]);
		assertEquals("[Den:1] [Den]", lists());
	}
}
