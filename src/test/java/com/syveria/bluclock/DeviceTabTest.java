package com.syveria.bluclock;

import static com.syveria.bluclock.BtSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.host.ClockStandIn;
import com.syveria.bluclock.view.MainActivity;
import com.syveria.bluclock.view.OfflineActivity;

import app.ble.db.BleDevicesDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The device tab lists paired clocks online or offline; an offline clock opens its page and is deleted there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTabTest {

	/** What row 0 of the device list says: name and state. */
	private static String row(ListView list) {
		// Returns an empty string before the adapter is set or while the list is empty, so polled
		// predicates can run from the start without throwing.
		if (list.getAdapter() == null || list.getAdapter().getCount() == 0) {
			return "";
		}
		View v = list.getAdapter().getView(0, null, list);
		return ((TextView) v.findViewById(R.id.tv_name_item_device)).getText() + " "
				+ ((TextView) v.findViewById(R.id.tv_state_item_device)).getText();
	}

	/** BtSteps.waitFor with a 60 s bound: a clock that stops stays in the scan results up to 5 ticks, then 3 rounds. */
	private static boolean waitLong(java.util.function.BooleanSupplier done) throws InterruptedException {
		// The second waitFor runs only when the first times out, doubling the bound; the result is
		// true as soon as either succeeds.
		return waitFor(done) || waitFor(done);
	}

	@Test
	public void pairedClockGoesOnlineAndOfflineAndIsDeletedFromItsOfflinePage() throws Exception {
		AppStart.prepareDevice();
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:00:41", 1, "Bedroom");
		clock.setPassword("2468");
		// Stored before launch, so the list loads the clock from the database and shows it offline
		// until it is heard.
		BtSteps.storePaired(clock, "Bedroom", "2468");
		BleDevicesDao db = new BleDevicesDao(RuntimeEnvironment.getApplication());
		MainActivity main = AppStart.launch();
		AppStart.answerPrompts();
		((ViewPager) main.findViewById(R.id.ViewPager_main)).setCurrentItem(1, false);
		// Lets the tab switch and the list load run before the first row is read.
		AppStart.idle(1);
		ListView list = main.findViewById(R.id.lv_devices);
		assertEquals("Bedroom Offline", row(list));

		clock.startAdvertising(1000);
		assertTrue(waitFor(() -> row(list).equals("Bedroom Online")));
		clock.stopAdvertising();
		// After advertising stops, the clock only drops to Offline once the scan stops reporting
		// it and the missed rounds pass, hence the longer wait.
		assertTrue(waitLong(() -> row(list).equals("Bedroom Offline")));

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity offline = AppStart.next(main);
		assertTrue(offline instanceof OfflineActivity);
		assertEquals("Bedroom", ((TextView) offline.findViewById(R.id.tv_title_offline)).getText().toString().trim());
		// This row opens the delete screen, where confirming removes the stored clock and starts
		// MainActivity.
		offline.findViewById(R.id.tv_item2_offline).performClick();
		Activity delete = AppStart.next(offline);
		delete.findViewById(R.id.btn_confirm_delete).performClick();
		Intent[] back = new Intent[1];
		// The intent is captured inside the poll because it may be started after the click
		// returns.
		assertTrue(waitFor(() -> (back[0] = shadowOf(delete).peekNextStartedActivity()) != null));
		assertEquals(MainActivity.class.getName(), back[0].getComponent().getClassName());
		assertEquals(0, db.getAllDevices().size());
		AppStart.show(main);
		// With no clocks left, the no-data text shows and the list is made INVISIBLE, not GONE.
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_nodata_devices).getVisibility());
		assertEquals(View.INVISIBLE, list.getVisibility());
	}

	@Test
	public void theBackKeyOnAnOfflineClocksPageScansAgain() throws Exception {
		AppStart.prepareDevice();
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:00:42", 1, "Study");
		clock.setPassword("2468");
		BtSteps.storePaired(clock, "Study", "2468");
		MainActivity main = AppStart.launch();
		AppStart.answerPrompts();
		((ViewPager) main.findViewById(R.id.ViewPager_main)).setCurrentItem(1, false);
		AppStart.idle(1);
		ListView list = main.findViewById(R.id.lv_devices);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity offline = AppStart.next(main);
		// The back key on the offline page must finish it.
		offline.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(offline.isFinishing());
		AppStart.show(main);
		// Advertising starts only after main is showing again, so the row turning Online shows the
		// scan was started again.
		clock.startAdvertising(1000);
		assertTrue(waitFor(() -> row(list).equals("Study Online")));
	}
}
