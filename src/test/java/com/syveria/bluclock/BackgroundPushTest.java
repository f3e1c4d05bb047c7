package com.syveria.bluclock;

import static com.syveria.bluclock.BtSteps.settle;
import static com.syveria.bluclock.BtSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.host.ClockStandIn;
import com.syveria.bluclock.service.DataUpdateService;

import app.ble.db.BleDevicesDao;
import bluetooth.device.DeviceManager;
import bluetooth.scan.BeaconScanner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each TIME_TICK (DataUpdateService → UpdateWeatherDatasReceiver → MainActivity.onUpdate) pushes the
 * weather to one paired clock in reach: first to each clock once since the start, then only to a clock whose
 * advertised weather time is older than the weather; a clock whose password no longer matches is passed over.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPushTest {

	/**
	 * The command codes of a full weather push, in the order the clock logs them. A refused
	 * session logs only the first and the last of these.
	 */
	private static final List<Integer> PUSH = Arrays.asList(0x01, 0x03, 0x06, 0x07, 0x08, 0x0B);

	private Application app;

	/** A clock paired before with the given password; the clock itself has 2468. */
	private ClockStandIn paired(String mac, String name, String password) {
		// Every clock itself has password 2468. Only the password stored by storePaired decides
		// whether the app's password matches.
		ClockStandIn clock = new ClockStandIn(mac, 1, name);
		clock.setPassword("2468");
		BtSteps.storePaired(clock, name, password);
		return clock;
	}

	/** One minute passes: the tick, then the app's push (if any) and its return to scanning. */
	private void tick(ClockStandIn... clocks) throws InterruptedException {
		for (ClockStandIn c : clocks) {
			// Each tick's assertions see only the commands of that tick.
			c.clearLogs();
		}
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		settle();
		// The next tick may start only after every session has ended and the scanner runs again.
		// Otherwise two pushes could overlap.
		assertTrue(waitFor(() -> Arrays.stream(clocks).noneMatch(ClockStandIn::isConnected)
				&& BeaconScanner.getInstance().isScanRunning()));
	}

	@Test
	public void timeTickPushesWeatherToTheClockThatNeedsIt() throws Exception {
		AppStart.prepareDevice();
		app = RuntimeEnvironment.getApplication();
		ClockStandIn refused = paired("C0:FF:EE:00:00:61", "Refused", "9999");
		ClockStandIn fresh = paired("C0:FF:EE:00:00:62", "Fresh", "2468");
		ClockStandIn stale = paired("C0:FF:EE:00:00:63", "Stale", "2468");
		// Fresh advertises a weather time from the start. It is still pushed once, because every
		// clock is pushed once after the start.
		fresh.setWeatherTimeBytes(new byte[] { 0, 0, 1, 1, 99 });
		AppStart.launch();
		AppStart.answerPrompts();
		// There is nothing to push until the current weather is cached.
		assertTrue(waitFor(() -> MyApplication.getInstance().weatherCache != null
				&& MyApplication.getInstance().weatherCache.get("current") != null));
		// Robolectric only records started services. Creating this one here is what puts its
		// TIME_TICK handling in place.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DataUpdateService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(DataUpdateService.class, service).create();
		for (ClockStandIn c : Arrays.asList(refused, fresh, stale)) {
			c.startAdvertising(1000);
		}
		// All three clocks must be in reach before the first tick, so that the one-clock-per-tick
		// order holds.
		assertTrue(waitFor(() -> DeviceManager.getInstance().getReachableDevices().size() == 3));

		// Each clock in reach once after the start, whatever its weather time, one per tick; one whose
		// password was changed since is ended at once, marked in SQLite and passed over from then on.
		tick(refused, fresh, stale);
		// With the wrong password the session ends right after its first command, with the closing
		// command.
		assertEquals(Arrays.asList(0x01, 0x0B), refused.getCommandLog());
		assertEquals(Collections.emptyList(), fresh.getCommandLog());
		// Row 0 is Refused, which was stored first, and error 1 marks it as refused.
		assertEquals(1, new BleDevicesDao(app).getAllDevices().get(0).getError());
		// The second tick goes to Fresh. Stale has to wait a tick, because only one clock is
		// pushed per tick.
		tick(refused, fresh, stale);
		assertEquals(Collections.emptyList(), refused.getCommandLog());
		assertEquals(PUSH, fresh.getCommandLog());
		assertEquals(Collections.emptyList(), stale.getCommandLog());
		tick(refused, fresh, stale);
		assertEquals(PUSH, stale.getCommandLog());
		// The push wrote a weather time into the clock.
		assertTrue(stale.getWeatherTimeBytes()[4] != 0);
		// All up to date: nothing to do.
		tick(refused, fresh, stale);
		assertEquals(Collections.emptyList(), fresh.getCommandLog());
		assertEquals(Collections.emptyList(), stale.getCommandLog());
		// A clock that lost its weather says so in its advert and gets it again.
		stale.setWeatherTimeBytes(new byte[5]);
		// An all-zero weather time reads as year 0. Waiting for it in the scan result makes sure
		// the next tick sees the new advert.
		assertTrue(waitFor(() -> DeviceManager.getInstance().getReachableDevices().stream()
				.anyMatch(d -> d.getMac().equals(stale.getMac()) && d.getYear() == 0)));
		tick(refused, fresh, stale);
		// Refused stays passed over, even though other clocks need pushes.
		assertEquals(Collections.emptyList(), refused.getCommandLog());
		assertEquals(Collections.emptyList(), fresh.getCommandLog());
		assertEquals(PUSH, stale.getCommandLog());
	}
}
