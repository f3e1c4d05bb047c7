package com.syveria.bluclock;

import static com.syveria.bluclock.BtSteps.dialogSaying;
import static com.syveria.bluclock.BtSteps.settle;
import static com.syveria.bluclock.BtSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.host.ClockStandIn;
import com.syveria.bluclock.view.LivingroomActivity;
import com.syveria.bluclock.view.MainActivity;

import app.ble.db.BleDevicesDao;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Tap a paired clock on the device tab: password check, time and weather sync, settings read, its menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenClockTest {

	@Test
	public void tapOpensThePairedClockAndAChangedPasswordRemovesIt() throws Exception {
		AppStart.prepareDevice();
		MainActivity main = AppStart.launch();
		// Waits for the cached forecast, because the opening sync below is expected to send the
		// weather commands 0x06 to 0x08.
		assertTrue(waitFor(() -> MyApplication.getInstance().weatherCache != null
				&& MyApplication.getInstance().weatherCache.get("forecast") != null));
		// Type 2 is what puts the time zone read 0x0E into the opening sequence; the type-1 clock
		// in SystemEventsTest opens without it.
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:00:01", 2, "BluClock");
		clock.setPassword("4321");

		LivingroomActivity room = AppStart.openClock(main, clock);
		// password query, time zone (type 2), time, current weather, forecast, update time, settings read
		assertEquals(Arrays.asList(0x01, 0x0E, 0x03, 0x06, 0x07, 0x08, 0x09), clock.getCommandLog());
		byte[] t = clock.getTimeBytes();
		Calendar clockTime = Calendar.getInstance(TimeZone.getTimeZone(MyApplication.getInstance().cityTimeZones.get(0)));
		// Bytes 1 to 6 of the time payload are seconds, minutes, hour, day, month and year minus
		// 2000. Calendar months start at 0, so a month byte of 3 becomes 2.
		clockTime.set(2000 + t[6], t[5] - 1, t[4], t[3], t[2], t[1]);
		// The clock's time must lie within two minutes of now, read in the zone of the first entry
		// of cityTimeZones.
		assertTrue(clock.getTimeString(), Math.abs(clockTime.getTimeInMillis() - System.currentTimeMillis()) < 120_000);
		// A non-zero byte 4 shows a weather time was written to the clock during the sync.
		assertTrue(clock.getWeatherTimeBytes()[4] != 0);
		assertEquals("BluClock", ((TextView) room.findViewById(R.id.tv_title_clock)).getText().toString().trim());
		ListView menu = room.findViewById(R.id.lv_clock);
		String[] rows = room.getResources().getStringArray(R.array.item1_livingroom);
		assertEquals(rows.length, menu.getAdapter().getCount());
		// Row 3 is inflated through the adapter so its label can be compared with the same entry
		// of the string array.
		View row = menu.getAdapter().getView(3, null, menu);
		assertEquals(rows[3], ((TextView) row.findViewById(R.id.tv_item_more)).getText().toString());

		clock.clearLogs();
		// Back sends only the end-of-session command 0x0B and starts MainActivity.
		room.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A one-element array lets the lambda hand out the intent it peeked, since a lambda cannot
		// assign a local.
		Intent[] back = new Intent[1];
		assertTrue(waitFor(() -> (back[0] = shadowOf(room).peekNextStartedActivity()) != null));
		assertEquals(MainActivity.class.getName(), back[0].getComponent().getClassName());
		assertEquals(Arrays.asList(0x0B), clock.getCommandLog());

		// Someone changed the clock's password: the app ends the session, forgets the clock and says so.
		clock.setPassword("9999");
		clock.clearLogs();
		// The tap sends the password query 0x01, and the mismatch leads to the re-pair dialog,
		// then 0x0B. The stored password lookup then gives null.
		AppStart.tapClock(main, clock);
		assertNotNull(dialogSaying(main.getString(R.string.tip_repair_mydevice)));
		settle();
		assertEquals(Arrays.asList(0x01, 0x0B), clock.getCommandLog());
		assertNull(new BleDevicesDao(main).getPassword(clock.getMac()));
	}

	@Test
	public void backAfterTheClockEndedTheSessionLeavesOnce() throws Exception {
		AppStart.prepareDevice();
		MainActivity main = AppStart.launch();
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:00:02", 1, "Den");
		LivingroomActivity room = AppStart.openClock(main, clock);
		// The clock refuses the end of the session but keeps the link: the first Back waits on.
		clock.setReplyStatus(0x0B, 1);
		clock.setHangUpAfterEnd(false);
		clock.clearLogs();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		room.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// One reply, the refusal of 0x0B, shows the first Back was answered while the link stayed
		// up.
		assertTrue(waitFor(() -> clock.getReplyLog().size() == 1));
		while (shadowOf(room).getNextStartedActivity() != null) {
			// the screens started so far are set aside
		}
		// A second Back leaves at once, and only once.
		room.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// Three settle rounds give any duplicate start time to appear before the queue is checked.
		for (int i = 0; i < 3; i++) {
			settle();
		}
		assertEquals(MainActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
		// A second queued MainActivity start would fail this null check.
		assertNull(shadowOf(room).getNextStartedActivity());
	}
}
