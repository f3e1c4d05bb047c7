package com.syveria.bluclock;

import static com.syveria.bluclock.BtSteps.dialogSaying;
import static com.syveria.bluclock.BtSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.host.ClockStandIn;
import com.syveria.bluclock.view.MainActivity;
import com.syveria.bluclock.view.NewdeciveActivity;
import com.syveria.bluclock.view.OlddeviceActivity;

import app.ble.db.BleDevicesDao;
import bluetooth.protocol.BleDevice;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job A: More → Add device lists unpaired clocks; tapping one pairs it by the password it reports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PairingTest {

	/** Waits until the pairing list shows the clock, taps its row and returns the screen the app starts (or null). */
	private static Activity tap(Activity pairing, ClockStandIn clock) throws Exception {
		ListView list = pairing.findViewById(R.id.lv_pairing);
		int[] row = { -1 };
		assertTrue(waitFor(() -> {
			for (int k = 0; list.getAdapter() != null && k < list.getAdapter().getCount(); k++) {
				if (clock.getMac().equals(((BleDevice) list.getAdapter().getItem(k)).getMac())) {
					row[0] = k;
				}
			}
			return row[0] >= 0;
		}));
		list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
		waitFor(() -> shadowOf(pairing).peekNextStartedActivity() != null || clock.getCommandLog().contains(0x0B));
		Intent next = shadowOf(pairing).getNextStartedActivity();
		return next == null ? null : Robolectric.buildActivity(AppStart.classOf(next), next).setup().get();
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
		dialogSaying(setup.getString(R.string.toast_pwd1_setup)).findViewById(R.id.bt_ok).performClick();
		((EditText) setup.findViewById(R.id.et_pwd2_newdevice)).setText("2468");
		setup.findViewById(R.id.btn_save_newdevice).performClick();
		Dialog another = dialogSaying(setup.getString(R.string.toast_newdevice));
		assertEquals(Arrays.asList(0x01, 0x02, 0x03, 0x06, 0x07, 0x08, 0x0B), fresh.getCommandLog());
		assertEquals("Kitchen", fresh.getName());
		assertEquals("2468", fresh.getPassword());
		assertEquals("Kitchen", stored(setup, fresh).getName());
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
		assertEquals(null, stored(unlock, locked));
		((EditText) unlock.findViewById(R.id.et_pwd_olddevice)).setText("4321");
		unlock.findViewById(R.id.btn_confirm_olddevice).performClick();
		assertNotNull(dialogSaying(unlock.getString(R.string.toast_newdevice)));
		assertEquals(Arrays.asList(0x01, 0x03, 0x06, 0x07, 0x08, 0x0B), locked.getCommandLog());
		assertEquals("4321\0\0", stored(unlock, locked).getPassword());
	}
}
