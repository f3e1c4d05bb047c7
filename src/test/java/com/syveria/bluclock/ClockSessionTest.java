package com.syveria.bluclock;

import static com.syveria.bluclock.BtSteps.dialogSaying;
import static com.syveria.bluclock.BtSteps.settle;
import static com.syveria.bluclock.BtSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.host.ClockStandIn;
import com.syveria.bluclock.view.DeleteDeviceActivity;
import com.syveria.bluclock.view.LivingroomActivity;
import com.syveria.bluclock.view.MainActivity;
import com.syveria.bluclock.view.SetupDevicesActivity;

import app.ble.db.BleDevicesDao;
import bluetooth.protocol.BleDevice;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** On an open clock: rename it and change its password, delete it, leave it by the idle timeout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockSessionTest {

	/** The screen the given one started, waited for in real time (the clock answers on its own thread). */
	private static Intent startedBy(Activity from) throws InterruptedException {
		Intent[] next = new Intent[1];
		// The assignment inside the lambda keeps whatever the last poll found. A one-element array
		// is used because a lambda can capture only effectively final locals.
		assertTrue(waitFor(() -> (next[0] = shadowOf(from).peekNextStartedActivity()) != null));
		return next[0];
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void renameAndNewPasswordReachTheClockAndSqliteThenTheClockIsDeleted() throws Exception {
		AppStart.prepareDevice();
		MainActivity main = AppStart.launch();
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:00:51", 1, "Hall");
		LivingroomActivity room = AppStart.openClock(main, clock);

		Activity setup = ClockScreens.openRow(room, 0).get();
		assertTrue(setup instanceof SetupDevicesActivity);
		assertEquals("Hall", ((TextView) setup.findViewById(R.id.et_name_setup)).getText().toString());
		type(setup, R.id.et_name_setup, "Kitchen");
		// A three-digit password is refused first: the toast_pwd_setup dialog must appear and be
		// dismissed before a four-digit one is typed.
		type(setup, R.id.et_enter_setup, "135");
		type(setup, R.id.et_verify_setup, "135");
		// The logs are cleared just before saving, so only the commands sent by the save are
		// checked.
		clock.clearLogs();
		setup.findViewById(R.id.btn_save_setup).performClick();
		dialogSaying(setup.getString(R.string.toast_pwd_setup)).findViewById(R.id.bt_ok).performClick();
		type(setup, R.id.et_enter_setup, "1357");
		type(setup, R.id.et_verify_setup, "1357");
		setup.findViewById(R.id.btn_save_setup).performClick();
		assertEquals(LivingroomActivity.class.getName(), startedBy(setup).getComponent().getClassName());
		assertEquals(Collections.singletonList(0x02), clock.getCommandLog());
		assertEquals("Kitchen", clock.getName());
		assertEquals("1357", clock.getPassword());
		BleDevice stored = new BleDevicesDao(main).getAllDevices().get(0);
		assertEquals("Kitchen", stored.getName());
		assertEquals("1357", stored.getPassword());
		// The intent that startedBy only peeked at is still queued, so started launches the
		// clock's page again, and its title shows the new name.
		room = (LivingroomActivity) ClockScreens.started(setup).get();
		assertEquals("Kitchen", ((TextView) room.findViewById(R.id.tv_title_clock)).getText().toString());

		Activity delete = ClockScreens.openRow(room, 3).get();
		assertTrue(delete instanceof DeleteDeviceActivity);
		delete.findViewById(R.id.btn_confirm_delete).performClick();
		assertEquals(MainActivity.class.getName(), startedBy(delete).getComponent().getClassName());
		// Deleting appends 0x0B after the earlier 0x02, since the logs were not cleared, and it
		// removes the only stored row.
		assertEquals(Arrays.asList(0x02, 0x0B), clock.getCommandLog());
		assertEquals(0, new BleDevicesDao(main).getAllDevices().size());
		AppStart.show(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_nodata_devices).getVisibility());
	}

	@Test
	public void idleTimeoutEndsTheSessionAndReturnsToTheMainScreen() throws Exception {
		AppStart.prepareDevice();
		MainActivity main = AppStart.launch();
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:00:52", 2, "Study");
		LivingroomActivity room = AppStart.openClock(main, clock);
		clock.clearLogs();
		// Fifty idle seconds send nothing. Seven more, 57 in all, pass the idle limit, so the
		// session is ended with 0x0B and the main screen is started.
		AppStart.idle(50);
		assertEquals(Collections.emptyList(), clock.getCommandLog());
		AppStart.idle(7);
		assertEquals(MainActivity.class.getName(), startedBy(room).getComponent().getClassName());
		assertEquals(Collections.singletonList(0x0B), clock.getCommandLog());
		assertTrue(room.isFinishing());
		assertTrue(waitFor(() -> !clock.isConnected()));
	}

	@Test
	public void deletingAClockThatKeepsTheLinkDisconnectsIt() throws Exception {
		AppStart.prepareDevice();
		MainActivity main = AppStart.launch();
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:00:53", 1, "Porch");
		LivingroomActivity room = AppStart.openClock(main, clock);
		clock.setHangUpAfterEnd(false);
		Activity delete = ClockScreens.openRow(room, 3).get();
		delete.findViewById(R.id.btn_confirm_delete).performClick();
		assertEquals(MainActivity.class.getName(), startedBy(delete).getComponent().getClassName());
		assertTrue(waitFor(() -> !clock.isConnected()));
	}

	@Test
	public void theDeletePageLockedAndUnlockedEndsTheSessionOnce() throws Exception {
		AppStart.prepareDevice();
		MainActivity main = AppStart.launch();
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:00:54", 1, "Loft");
		LivingroomActivity room = AppStart.openClock(main, clock);
		ActivityController<Activity> delete = ClockScreens.openRow(room, 3);
		// The clock's page is hidden behind the delete page, and 4 s pass before the screen goes
		// off and on. Exactly one 0x0B must follow in the idle minute after that.
		AppStart.hide(room);
		AppStart.idle(4);
		assertEquals(Collections.singletonList(0x0B), ClockScreens.screenOffAndOnThenIdle(clock, delete));
	}

	@Test
	public void aDeletePageLeftBeforeThePhoneIsLockedDoesNotEndTheSessionLater() throws Exception {
		AppStart.prepareDevice();
		MainActivity main = AppStart.launch();
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:00:55", 1, "Shed");
		LivingroomActivity room = AppStart.openClock(main, clock);
		ActivityController<Activity> delete = ClockScreens.openRow(room, 3);
		AppStart.hide(room);
		AppStart.idle(4);
		// Back to the clock's page, then the phone is locked: both pages stop.
		delete.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		delete.pause();
		AppStart.show(room);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The delete page is stopped and destroyed only after SCREEN_OFF is sent, so it is already
		// gone when the phone is unlocked.
		delete.stop().destroy();
		AppStart.hide(room);
		AppStart.idle(4);
		// Unlocked, the clock's page is used half a minute later: the idle minute starts again from there.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		AppStart.show(room);
		clock.clearLogs();
		AppStart.idle(30);
		// A touch on the clock's page 30 s after unlocking starts the idle minute again. The 35 s
		// that follow stay under a minute from that touch, so the log must still be empty after
		// settle lets the background threads run.
		room.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		AppStart.idle(35);
		settle();
		assertEquals(Collections.emptyList(), clock.getCommandLog());
	}
}
