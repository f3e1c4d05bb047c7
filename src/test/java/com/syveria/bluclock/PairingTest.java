package com.syveria.bluclock;

import static com.syveria.bluclock.BtSteps.dialogSaying;
import static com.syveria.bluclock.BtSteps.settle;
import static com.syveria.bluclock.BtSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.host.ClockStandIn;
import com.syveria.bluclock.view.MainActivity;
import com.syveria.bluclock.view.NewdeciveActivity;
import com.syveria.bluclock.view.OlddeviceActivity;

import app.ble.db.BleDevicesDao;
import bluetooth.protocol.BleDevice;
import util.WeatherTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** More → Add device lists unpaired clocks; tapping one pairs it by the password it reports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PairingTest {

	/** Waits until the pairing list shows the clock, taps its row and returns the screen the app starts (or null). */
	private static Activity tap(Activity pairing, ClockStandIn clock) throws Exception {
		ActivityController<? extends Activity> next = tapped(pairing, clock);
		return next == null ? null : next.get();
	}

	/** As tap, with the started screen's controller. */
	private static ActivityController<? extends Activity> tapped(Activity pairing, ClockStandIn clock) throws Exception {
		ListView list = pairing.findViewById(R.id.lv_pairing);
		// A one-element array lets the lambda write the found row.
		int[] row = { -1 };
		assertTrue(waitFor(() -> {
			// The adapter may still be null before the first scan result. If a MAC shows up twice,
			// the last row wins.
			for (int k = 0; list.getAdapter() != null && k < list.getAdapter().getCount(); k++) {
				if (clock.getMac().equals(((BleDevice) list.getAdapter().getItem(k)).getMac())) {
					row[0] = k;
				}
			}
			return row[0] >= 0;
		}));
		list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
		// The result is not asserted: a clock paired from the list itself starts no screen and
		// ends with 0x0B, so either outcome ends the wait.
		waitFor(() -> shadowOf(pairing).peekNextStartedActivity() != null || clock.getCommandLog().contains(0x0B));
		Intent next = shadowOf(pairing).getNextStartedActivity();
		// Robolectric records the intent but does not start the screen, so it is built here. The
		// result is null when the pairing ended in place.
		return next == null ? null : Robolectric.buildActivity(AppStart.classOf(next), next).setup();
	}

	/** The classes of the screens started since the last call, most recent first. */
	private static List<String> started(Activity any) {
		List<String> names = new ArrayList<>();
		for (Intent i; (i = shadowOf(any).getNextStartedActivity()) != null;) {
			// With the app package, the short name is ".view.MainActivity", which becomes
			// "MainActivity".
			names.add(i.getComponent().getShortClassName().replace(".view.", ""));
		}
		return names;
	}

	private static BleDevice stored(Activity a, ClockStandIn clock) {
		for (BleDevice d : new BleDevicesDao(a).getAllDevices()) {
			if (d.getMac().equals(clock.getMac())) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void pairsANewAFactoryAndAPasswordClock() throws Exception {
		ClockStandIn fresh = new ClockStandIn("C0:FF:EE:00:00:11", 1, "NewClock");
		ClockStandIn factory = new ClockStandIn("C0:FF:EE:00:00:12", 2, "Factory");
		factory.setPassword("123456");
		ClockStandIn locked = new ClockStandIn("C0:FF:EE:00:00:13", 1, "Locked");
		locked.setPassword("4321");
		AppStart.prepareDevice();
		MainActivity main = AppStart.launch();
		AppStart.answerPrompts();
		assertTrue(waitFor(() -> MyApplication.getInstance().weatherCache != null
				&& MyApplication.getInstance().weatherCache.get("forecast") != null));
		for (ClockStandIn c : Arrays.asList(fresh, factory, locked)) {
			c.startAdvertising(1000);
		}
		Activity pairing = BtSteps.openPairing(main);

		// No password: name it and set a password, checked as the screen checks them.
		Activity setup = tap(pairing, fresh);
		assertTrue(setup instanceof NewdeciveActivity);
		((EditText) setup.findViewById(R.id.et_name_newdevice)).setText("Kitchen");
		((EditText) setup.findViewById(R.id.et_pwd1_newdevcie)).setText("2468");
		setup.findViewById(R.id.btn_save_newdevice).performClick();
		// With only the first password field filled, saving shows toast_pwd1_setup and sends
		// nothing.
		dialogSaying(setup.getString(R.string.toast_pwd1_setup)).findViewById(R.id.bt_ok).performClick();
		((EditText) setup.findViewById(R.id.et_pwd2_newdevice)).setText("2468");
		setup.findViewById(R.id.btn_save_newdevice).performClick();
		Dialog another = dialogSaying(setup.getString(R.string.toast_newdevice));
		// A new type 1 clock gets 0x02 after the query. The type 2 clock below gets 0x0E in that
		// place.
		assertEquals(Arrays.asList(0x01, 0x02, 0x03, 0x06, 0x07, 0x08, 0x0B), fresh.getCommandLog());
		assertEquals("Kitchen", fresh.getName());
		assertEquals("2468", fresh.getPassword());
		assertEquals("Kitchen", stored(setup, fresh).getName());
		// A 4-digit password is stored padded with two NULs to six characters, while the clock
		// reports it unpadded. The 6-digit factory password is stored as is.
		assertEquals("2468\0\0", stored(setup, fresh).getPassword());
		another.findViewById(R.id.bt_yes_toast1).performClick();
		pairing = AppStart.next(setup);

		// Factory password 123456: stored and synced from the pairing screen itself.
		assertEquals(null, tap(pairing, factory));
		another = dialogSaying(pairing.getString(R.string.toast_newdevice));
		assertEquals(Arrays.asList(0x01, 0x0E, 0x03, 0x06, 0x07, 0x08, 0x0B), factory.getCommandLog());
		assertEquals("123456", stored(pairing, factory).getPassword());
		assertEquals(2, stored(pairing, factory).getType());
		another.findViewById(R.id.bt_yes_toast1).performClick();

		// Another password: the user must know it.
		Activity unlock = tap(pairing, locked);
		assertTrue(unlock instanceof OlddeviceActivity);
		((EditText) unlock.findViewById(R.id.et_pwd_olddevice)).setText("1111");
		unlock.findViewById(R.id.btn_confirm_olddevice).performClick();
		dialogSaying(unlock.getString(R.string.tip_error_old)).findViewById(R.id.bt_ok).performClick();
		// A wrong password stores nothing.
		assertEquals(null, stored(unlock, locked));
		((EditText) unlock.findViewById(R.id.et_pwd_olddevice)).setText("4321");
		unlock.findViewById(R.id.btn_confirm_olddevice).performClick();
		assertNotNull(dialogSaying(unlock.getString(R.string.toast_newdevice)));
		// An unlocked clock gets neither 0x02 nor 0x0E.
		assertEquals(Arrays.asList(0x01, 0x03, 0x06, 0x07, 0x08, 0x0B), locked.getCommandLog());
		assertEquals("4321\0\0", stored(unlock, locked).getPassword());
	}

	@Test
	public void withoutWeatherTheListIsOrderedBySignalAndKeepsTheTappedClockUntilAnswered() throws Exception {
		ClockStandIn near = new ClockStandIn("C0:FF:EE:00:00:14", 1, "Near");
		ClockStandIn far = new ClockStandIn("C0:FF:EE:00:00:15", 1, "Far");
		near.setRssi(-40);
		far.setRssi(-80);
		near.setPassword("123456");
		far.setPassword("123456");
		AppStart.prepareDevice();
		// Nothing listens on port 9, so the weather fetch fails.
		WeatherTool.BASE_URL = "http://127.0.0.1:9"; // no network, so no weather to send
		MainActivity main = AppStart.launch();
		AppStart.answerPrompts();
		Activity pairing = BtSteps.openPairing(main);
		ListView list = pairing.findViewById(R.id.lv_pairing);
		// Heard near first each round, listed in BleDevice order: by signal, the weaker first.
		assertTrue(waitFor(() -> {
			near.advertise();
			far.advertise();
			return list.getAdapter() != null && list.getAdapter().getCount() == 2;
		}));
		// The clock heard second but with the weaker signal comes first.
		assertEquals(far.getMac(), ((BleDevice) list.getAdapter().getItem(0)).getMac());

		long tapped = System.currentTimeMillis();
		assertEquals(null, tap(pairing, near));
		Dialog another = dialogSaying(pairing.getString(R.string.toast_newdevice));
		// Without weather, only the query, the time and the end of session are sent.
		assertEquals(Arrays.asList(0x01, 0x03, 0x0B), near.getCommandLog());
		// The screen goes off and on while the dialog asks; Yes then takes the paired clock off the list.
		AppStart.hide(pairing);
		AppStart.show(pairing);
		another.findViewById(R.id.bt_yes_toast1).performClick();
		AppStart.idle(1);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(far.getMac(), ((BleDevice) list.getAdapter().getItem(0)).getMac());
		// The pairing's 60 s guard ended with it: no connection failure is told a minute after the tap.
		while (System.currentTimeMillis() - tapped < 35_000) {
			settle();
		}
		assertNull(dialogSaying(pairing.getString(R.string.toast_disconnect_setup)));
	}

	@Test
	public void skippingASilentClockLeavesOnceAndThePairedClockStillOpens() throws Exception {
		ClockStandIn mine = new ClockStandIn("C0:FF:EE:00:00:16", 1, "Mine");
		mine.setPassword("2468");
		ClockStandIn silent = new ClockStandIn("C0:FF:EE:00:00:17", 1, "Silent");
		silent.setPassword("4321");
		AppStart.prepareDevice();
		BtSteps.storePaired(mine, "Mine", "2468");
		MainActivity main = AppStart.launch();
		AppStart.answerPrompts();
		mine.startAdvertising(1000);
		silent.startAdvertising(1000);
		((ViewPager) main.findViewById(R.id.ViewPager_main)).setCurrentItem(1, false);
		ListView devices = main.findViewById(R.id.lv_devices);
		// Waits until the stored clock is listed with a nonzero first outline, meaning its advert
		// was heard.
		assertTrue(waitFor(() -> devices.getAdapter() != null && devices.getAdapter().getCount() == 1
				&& ((BleDevice) devices.getAdapter().getItem(0)).getFirstOutline() != 0));
		Activity unlock = tap(BtSteps.openPairing(main), silent);
		assertTrue(unlock instanceof OlddeviceActivity);

		// The clock stops answering; Skip with no password leaves for the pairing screen at once.
		silent.setAnswering(false);
		started(main); // the screens started so far are set aside
		unlock.findViewById(R.id.ibtn_back_olddevice).performClick();
		// Skip starts the pairing screen exactly once.
		assertEquals(Arrays.asList("PairingActivity"), started(unlock));
		// Back on the device tab while that link still waits, the user taps the paired clock: it opens.
		AppStart.show(main);
		settle();
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		List<String> since = new ArrayList<>();
		assertTrue(waitFor(() -> {
			since.addAll(started(main));
			return since.contains("LivingroomActivity");
		}));
		// The paired clock's screen started once, and nothing else started.
		assertEquals(Arrays.asList("LivingroomActivity"), since);
	}

	@Test
	public void aNewClockThatRefusesTheTimeAfterSaveSaysSo() throws Exception {
		ClockStandIn fresh = new ClockStandIn("C0:FF:EE:00:00:18", 1, "NewClock");
		// The clock answers the time command 0x03 with status 1, a refusal.
		fresh.setReplyStatus(0x03, 1);
		AppStart.prepareDevice();
		MainActivity main = AppStart.launch();
		AppStart.answerPrompts();
		fresh.startAdvertising(1000);
		Activity setup = tap(BtSteps.openPairing(main), fresh);
		assertTrue(setup instanceof NewdeciveActivity);
		setup.findViewById(R.id.btn_save_newdevice).performClick();
		dialogSaying(setup.getString(R.string.toast_save_setup)).findViewById(R.id.bt_ok).performClick();
		// After the refused time, nothing more is sent: no weather and no end of session.
		assertEquals(Arrays.asList(0x01, 0x02, 0x03), fresh.getCommandLog());
		// The user gives up on it.
		setup.findViewById(R.id.ibtn_back_newdevice).performClick();
		dialogSaying(setup.getString(R.string.tip_abandon_old)).findViewById(R.id.bt_yes_toast1).performClick();
		// The fourth reply is the one to the end of session sent after the user gives up.
		assertTrue(waitFor(() -> fresh.getReplyLog().size() == 4));
	}

	@Test
	public void anUnlockedClockLeftForTheMainScreenDoesNotCallItBack() throws Exception {
		ClockStandIn locked = new ClockStandIn("C0:FF:EE:00:00:19", 1, "Locked");
		locked.setPassword("4321");
		AppStart.prepareDevice();
		MainActivity main = AppStart.launch();
		AppStart.answerPrompts();
		locked.startAdvertising(1000);
		ActivityController<? extends Activity> unlock = tapped(BtSteps.openPairing(main), locked);
		((EditText) unlock.get().findViewById(R.id.et_pwd_olddevice)).setText("4321");
		unlock.get().findViewById(R.id.btn_confirm_olddevice).performClick();
		Dialog another = dialogSaying(unlock.get().getString(R.string.toast_newdevice));
		started(main); // the screens started so far are set aside
		another.findViewById(R.id.bt_no_toast1).performClick();
		// No starts the main screen and nothing else.
		assertEquals(Arrays.asList("MainActivity"), started(main));
		// The user locks the phone as the screen closes; a minute later nothing pulls the pairing screen up.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The screen-off broadcast arrives before the unlock screen stops and is destroyed.
		unlock.pause().stop().destroy();
		AppStart.idle(4); // the check 3 s after the stop
		// 62 s in total, past the pairing's 60 s guard.
		AppStart.idle(58);
		assertEquals(Collections.emptyList(), started(main));
	}
}
