package com.syveria.bluclock;

import static com.syveria.bluclock.BtSteps.dialogSaying;
import static com.syveria.bluclock.BtSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.host.ClockStandIn;
import com.syveria.bluclock.view.LivingroomActivity;
import com.syveria.bluclock.view.MainActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Bluetooth switched off and on, the screen switched off and on, as BleBroadcastReceiver hears them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemEventsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void bluetooth(boolean on) {
		// The shadow adapter's state is flipped before the broadcast, so code that checks the
		// adapter when the broadcast arrives sees the new state.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
	}

	@Test
	public void bluetoothOffEndsTheOpenSessionAndOnceOnAgainTheClockIsHeardAndOpens() throws Exception {
		AppStart.prepareDevice();
		MainActivity main = AppStart.launch();
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:00:71", 1, "Porch");
		AppStart.openClock(main, clock);

		bluetooth(false);
		// The link loss follows the switch-off, and the disconnect dialog's OK returns the user to
		// MainActivity.
		clock.dropLink();
		dialogSaying(main.getString(R.string.toast_disconnect_setup)).findViewById(R.id.bt_ok).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		AppStart.show(main);
		// With Bluetooth off, delivering the advert reaches no scan callback, so the count is 0.
		assertEquals(0, clock.deliverScanResult(clock.buildScanResult()));

		bluetooth(true);
		// After STATE_ON, scanning resumes; waitFor retries until a callback takes the result.
		assertTrue(waitFor(() -> clock.deliverScanResult(clock.buildScanResult()) > 0));
		clock.clearLogs();
		AppStart.openClock(main, clock);
		// Reopening a type-1 clock runs the full opening sync again, without 0x0E.
		assertEquals(Arrays.asList(0x01, 0x03, 0x06, 0x07, 0x08, 0x09), clock.getCommandLog());
	}

	@Test
	public void withTheScreenOffAnOpenClockIsLeftAfterTheIdleMinute() throws Exception {
		AppStart.prepareDevice();
		MainActivity main = AppStart.launch();
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:00:72", 1, "Attic");
		LivingroomActivity room = AppStart.openClock(main, clock);
		clock.clearLogs();

		// Screen off and on again, then another screen of the app covers the clock's: the session stays.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		AppStart.hide(room);
		// An empty log after 70 s, past the idle minute, shows that a screen-on cancels the
		// pending leave, even when another screen then hides the clock's.
		AppStart.idle(70);
		assertEquals(Collections.emptyList(), clock.getCommandLog());
		AppStart.show(room);

		// The screen goes off over the clock's screen: a minute later the app leaves the clock.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppStart.hide(room);
		// 61 s is just past the idle minute; after that the app sends 0x0B and starts
		// MainActivity.
		AppStart.idle(61);
		assertTrue(waitFor(() -> shadowOf(room).peekNextStartedActivity() != null));
		assertEquals(MainActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Collections.singletonList(0x0B), clock.getCommandLog());
	}
}
