package com.syveria.bluclock;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.host.ClockStandIn;

import androidx.viewpager.widget.ViewPager;

import app.ble.db.BleDevicesDao;
import bluetooth.protocol.BleDevice;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Steps the Bluetooth tests share: waits for the app's real-time threads and reads its dialogs. */
final class BtSteps {

	private BtSteps() {
	}

	/** The bytes of the given unsigned values, as the clock's frames and packets are written in the tests. */
	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			// Only the low 8 bits are kept, so 0xFF becomes -1.
			b[i] = (byte) v[i];
		}
		return b;
	}

	/** Stores the clock as paired before, under the given name and password, as the database holds it. */
	static void storePaired(ClockStandIn clock, String name, String password) {
		BleDevice paired = new BleDevice();
		paired.setMac(clock.getMac());
		paired.setName(name);
		paired.setPassword(password);
		paired.setType(1);
		new BleDevicesDao(RuntimeEnvironment.getApplication()).saveDevice(paired);
	}

	/** Goes the user's way to the pairing screen: device tab, More, Add device. */
	static Activity openPairing(Activity main) {
		((ViewPager) main.findViewById(R.id.ViewPager_main)).setCurrentItem(1, false);
		AppStart.idle(1);
		main.findViewById(R.id.ibtn_more_mydecive).performClick();
		Activity more = AppStart.next(main);
		ListView menu = more.findViewById(R.id.lv_more);
		// Row 0 is Add device.
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		return AppStart.next(more);
	}

	/** Lets the main looper run while the app's timers and the clock work, until done (at most 30 s real time). */
	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// 600 rounds of 50 ms give 30 s.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			AppStart.idle(0);
		}
		// The condition is checked again, so one met during the last idle still counts.
		return done.getAsBoolean();
	}

	/** Lets the app run on for two seconds of real time. */
	static void settle() throws InterruptedException {
		// 40 rounds of 50 ms give 2 s.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			AppStart.idle(0);
		}
	}

	/** The showing dialog whose text view (tv_toast or tv_toast1) says text, after waiting for it; else null. */
	static Dialog dialogSaying(String text) throws InterruptedException {
		// An array, so that the lambda can set the result.
		Dialog[] found = new Dialog[1];
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				TextView tv = d.findViewById(R.id.tv_toast) != null ? d.findViewById(R.id.tv_toast) : d.findViewById(R.id.tv_toast1);
				// Shown dialogs include ones dismissed since, so only one still showing counts.
				// The last match wins.
				if (d.isShowing() && tv != null && text.contentEquals(tv.getText())) {
					found[0] = d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}
}
