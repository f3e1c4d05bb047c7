package com.syveria.bluclock;

import static com.syveria.bluclock.BtSteps.dialogSaying;
import static com.syveria.bluclock.BtSteps.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syveria.bluclock.customView.MySlipSwitch;
import com.syveria.bluclock.customView.sortlistview.SortModel;
import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.host.ClockStandIn;
import com.syveria.bluclock.view.LivingroomActivity;
import com.syveria.bluclock.view.MainActivity;
import com.syveria.bluclock.view.TimeZoneSelectActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import util.WeatherTool;

/** A type-2 clock's time zone (LivingroomActivity → Time zone), saved as 0x0D + 0x03, read as 0x0E. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeZoneTest {

	private TimeZone phoneZone;

	@Before
	public void phoneInSaoPaulo() {
		phoneZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
	}

	@After
	public void phoneZoneBack() {
		TimeZone.setDefault(phoneZone);
	}

	/** Index of a city in R.array.timezome_tz (the number the clock keeps). */
	private static int city(String name) {
		// An unknown name gives -1, which clock() would then pack as 0xFF and 0xFF.
		return Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.timezome_tz)).indexOf(name);
	}

	/** A type-2 clock holding zone byte 0 (bit0 auto, bit1 flag) and a city index. */
	private static ClockStandIn clock(String mac, int modeAndFlag, int index) {
		ClockStandIn clock = new ClockStandIn(mac, 2, "Travel");
		// Byte 1 is the low part of the index and byte 2 the high part; for example, index 0x123
		// gives 0x23 and 0x01. Byte 3 is 0.
		clock.setZoneBytes(new byte[] { (byte) modeAndFlag, (byte) index, (byte) (index >> 8), 0 });
		return clock;
	}

	private static ActivityController<Activity> openZone(ClockStandIn clock) throws Exception {
		// Row 3 of the clock's menu opens the time-zone screen.
		return ClockScreens.openRow(ClockScreens.openClock(clock), 3);
	}

	private static String cityShown(Activity a) {
		return ((TextView) a.findViewById(R.id.tv_city_setting_tz)).getText().toString();
	}

	private static boolean auto(Activity a) {
		return ((MySlipSwitch) a.findViewById(R.id.switch_auto_settings_tz)).isSwitchOn();
	}

	/** How far (ms) the clock's last 0x03 time is from now read in the given zone. */
	private static long offBy(ClockStandIn clock, String zone) {
		byte[] t = clock.getTimeBytes();
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone(zone));
		// Same layout as the 0x03 payload: t[1] is seconds up to t[6], the year minus 2000, with
		// the month made 0-based for Calendar.
		c.set(2000 + t[6], t[5] - 1, t[4], t[3], t[2], t[1]);
		return Math.abs(c.getTimeInMillis() - System.currentTimeMillis());
	}

	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((SortModel) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	@Test
	public void showsTheChosenCity() throws Exception {
		Activity zone = openZone(clock("C0:FF:EE:00:07:01", 0x00, city("Sydney"))).get();
		AppStart.save(zone.getWindow().getDecorView(), "clockset-time-zone.png");
		// Mode byte 0x00 is manual: the stored city is shown and the arrow to choose another is
		// visible.
		assertFalse(auto(zone));
		assertEquals("Sydney", cityShown(zone));
		assertEquals(View.VISIBLE, zone.findViewById(R.id.next_setting_tz).getVisibility());
	}

	@Test
	public void autoSwitchShowsThePhoneZoneOrTheCity() throws Exception {
		Activity zone = openZone(clock("C0:FF:EE:00:07:02", 0x01, city("Sydney"))).get();
		assertTrue(auto(zone));
		// With bit0 set, the screen shows the city part of the phone's zone ID and hides the
		// arrow.
		assertEquals("Sao_Paulo", cityShown(zone));
		assertEquals(View.GONE, zone.findViewById(R.id.next_setting_tz).getVisibility());
		zone.findViewById(R.id.switch_auto_settings_tz).performClick();
		// idle(0) runs the UI update the switch queued before the label is read.
		AppStart.idle(0);
		assertEquals("Sydney", cityShown(zone));
		assertEquals(View.VISIBLE, zone.findViewById(R.id.next_setting_tz).getVisibility());
		zone.findViewById(R.id.switch_auto_settings_tz).performClick();
		AppStart.idle(0);
		assertEquals("Sao_Paulo", cityShown(zone));
	}

	@Test
	public void picksACityFromTheSortedJumpedAndFilteredList() throws Exception {
		ActivityController<Activity> settings = openZone(clock("C0:FF:EE:00:07:03", 0x00, 0));
		Activity select = ClockScreens.child(settings, R.id.rl_select_settings_tz);
		ListView list = select.findViewById(R.id.country_select_tz);
		// Cities are listed alphabetically.
		assertEquals(Arrays.asList("Adelaide", "Amsterdam", "Anchorage", "Athens", "Auckland", "Bangkok"),
				rows(list).subList(0, 6));
		AppStart.save(select.getWindow().getDecorView(), "clockset-cities.png");
		View bar = select.findViewById(R.id.sidrbar_select_tz);
		// The side bar is split into 27 equal letter slots, and y is the middle of slot 3. For a
		// 540 px bar, 540 * 3.5 / 27 = 70.
		float y = bar.getHeight() * (3 + 0.5f) / 27; // "D"
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		assertEquals("D", ((TextView) select.findViewById(R.id.dialog_select_tz)).getText().toString());
		AppStart.save(select.getWindow().getDecorView(), "clockset-cities-d.png");
		// Touching a letter scrolls the list so the first city under it, Denver, is the first
		// visible row.
		assertEquals("Denver", rows(list).get(list.getFirstVisiblePosition()));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, y, 0));

		((EditText) select.findViewById(R.id.filter_edit_select_tz)).setText("To");
		// Filtering by "To" leaves only Tokyo and Toronto, so row 0 is Tokyo.
		assertEquals(Arrays.asList("Tokyo", "Toronto"), rows(list));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ClockScreens.returned(settings, select);
		assertEquals("Tokyo", cityShown(settings.get()));
	}

	@Test
	public void saveSendsTheZoneAndTheTimeInItAndAFailedSaveSaysSo() throws Exception {
		ClockStandIn clock = clock("C0:FF:EE:00:07:04", 0x03, city("Tokyo"));
		Activity zone = openZone(clock).get();
		// Starting from 0x03 (auto and flag set), the click turns auto off, so there is a change
		// to save.
		zone.findViewById(R.id.switch_auto_settings_tz).performClick();
		clock.clearLogs();
		// The first save's 0x0D is refused: the failure dialog shows and the screen stays open.
		clock.setReplyStatus(0x0D, 1);
		zone.findViewById(R.id.btn_save_setting_tz).performClick();
		assertNotNull(dialogSaying(zone.getString(R.string.toast_save_setup)));
		assertFalse(zone.isFinishing());

		clock.setReplyStatus(0x0D, 0);
		zone.findViewById(R.id.btn_save_setting_tz).performClick();
		assertTrue(waitFor(zone::isFinishing));
		// The log holds the refused 0x0D, then the accepted 0x0D followed by 0x03, which sets the
		// time in the new zone.
		assertEquals(Arrays.asList(0x0D, 0x0D, 0x03), clock.getCommandLog());
		// 0x02 keeps the flag with auto cleared. The high index byte is 0 because Tokyo's index
		// fits in one byte.
		assertArrayEquals(new byte[] { 0x02, (byte) city("Tokyo"), 0, 0 }, clock.getZoneBytes());
		assertTrue(clock.getTimeString(), offBy(clock, "Asia/Tokyo") < 120_000);
	}

	@Test
	public void aFailedTimeSyncAfterTheZoneSaysSo() throws Exception {
		ClockStandIn clock = clock("C0:FF:EE:00:07:08", 0x00, city("Sydney"));
		Activity zone = openZone(clock).get();
		zone.findViewById(R.id.switch_auto_settings_tz).performClick();
		// Here 0x0D is accepted but the following 0x03 is refused, and that too must show the
		// failure dialog and keep the screen open.
		clock.setReplyStatus(0x03, 1);
		zone.findViewById(R.id.btn_save_setting_tz).performClick();
		assertNotNull(dialogSaying(zone.getString(R.string.toast_save_setup)));
		assertFalse(zone.isFinishing());
	}

	@Test
	public void aZoneScreenLeftWithBackStaysQuietWhenTheScreenGoesOff() throws Exception {
		ClockStandIn clock = clock("C0:FF:EE:00:07:09", 0x00, city("Sydney"));
		LivingroomActivity room = ClockScreens.openClock(clock);
		ActivityController<Activity> zone = ClockScreens.openRow(room, 3);
		// The zone screen is left with Back while the clock's screen is hidden, and the clock's
		// screen is shown again before the zone screen is destroyed.
		AppStart.hide(room);
		AppStart.idle(3);
		zone.get().findViewById(R.id.ibtn_back_settings_tz).performClick();
		zone.pause();
		AppStart.show(room);
		zone.stop().destroy();
		// The screen goes off over the clock's screen: only that one ends the session at its idle minute.
		clock.clearLogs();
		// A one-second reply delay keeps the end-of-session exchange running long enough for a
		// second one to reach the log.
		clock.setReplyDelayMs(1000);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppStart.hide(room);
		AppStart.idle(61);
		assertTrue(waitFor(() -> !clock.isConnected()));
		assertEquals(Collections.singletonList(0x0B), clock.getCommandLog());
	}

	@Test
	public void leavingWithUnsavedChangesAsksFirst() throws Exception {
		ClockStandIn clock = clock("C0:FF:EE:00:07:05", 0x00, city("Sydney"));
		Activity zone = openZone(clock).get();
		// Toggling auto is an unsaved change, so Back asks before leaving.
		zone.findViewById(R.id.switch_auto_settings_tz).performClick();
		zone.findViewById(R.id.ibtn_back_settings_tz).performClick();
		dialogSaying(zone.getString(R.string.toast_exit_setup)).findViewById(R.id.bt_no_toast1).performClick();
		assertFalse(zone.isFinishing());
		assertTrue(auto(zone));
		zone.findViewById(R.id.ibtn_back_settings_tz).performClick();
		dialogSaying(zone.getString(R.string.toast_exit_setup)).findViewById(R.id.bt_yes_toast1).performClick();
		assertTrue(zone.isFinishing());
		// Leaving without saving resets timeZoneMode to 0 and sends nothing, so the clock's bytes
		// are unchanged.
		assertEquals(0, MyApplication.getInstance().timeZoneMode);
		assertArrayEquals(new byte[] { 0x00, (byte) city("Sydney"), 0, 0 }, clock.getZoneBytes());
	}

	@Test
	public void pairingAndOpeningReadTheZoneAndSetTheClocksTimeInIt() throws Exception {
		ClockStandIn clock = clock("C0:FF:EE:00:07:06", 0x00, city("Tokyo"));
		// The factory password 123456 lets the pairing screen sync the clock itself, without a
		// setup screen.
		clock.setPassword("123456");
		AppStart.prepareDevice();
		MainActivity main = AppStart.launch();
		AppStart.answerPrompts();
		assertTrue(waitFor(() -> MyApplication.getInstance().weatherCache != null
				&& MyApplication.getInstance().weatherCache.get("forecast") != null));
		clock.startAdvertising(1000);
		Activity pairing = BtSteps.openPairing(main);
		ListView found = pairing.findViewById(R.id.lv_pairing);
		assertTrue(waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0));
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		dialogSaying(pairing.getString(R.string.toast_newdevice)).findViewById(R.id.bt_no_toast1).performClick();
		// Pairing reads the zone with 0x0E before setting the time with 0x03, so the time is set
		// in the clock's manual city, Tokyo.
		assertEquals(Arrays.asList(0x01, 0x0E, 0x03), clock.getCommandLog().subList(0, 3));
		assertTrue(clock.getTimeString(), offBy(clock, "Asia/Tokyo") < 120_000);

		// Switched to auto, the next opening must set the time in the phone's zone instead.
		clock.setZoneBytes(new byte[] { 0x01, 0, 0, 0 });
		clock.clearLogs();
		AppStart.openClock((MainActivity) AppStart.next(pairing), clock);
		assertEquals(Arrays.asList(0x01, 0x0E, 0x03), clock.getCommandLog().subList(0, 3));
		assertTrue(clock.getTimeString(), offBy(clock, "America/Sao_Paulo") < 120_000);
	}

	@Test
	public void zonePacketAndTheDecodeOf0x0E() throws Exception {
		// 0x0D payload: bit0 auto, bit1 flag, 12-bit city index low byte first, 0.
		assertArrayEquals(new byte[] { 0x03, 0x23, 0x01, 0 }, WeatherTool.encodeStatusPacket(1, 1, 0x123));
		// 4095 is the largest 12-bit index, giving 0xFF and 0x0F.
		assertArrayEquals(new byte[] { 0x00, (byte) 0xFF, 0x0F, 0 }, WeatherTool.encodeStatusPacket(0, 0, 4095));
		// 0x0E reply: the flag is kept as 0/1 and only 12 bits make the index.
		Activity zone = openZone(clock("C0:FF:EE:00:07:07", 0x02, 0xF000 | city("Auckland"))).get();
		assertEquals("Auckland", cityShown(zone));
		assertEquals(1, MyApplication.getInstance().timeZoneFlag);
		assertEquals(city("Auckland"), MyApplication.getInstance().timeZoneCityIndex);
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void citiesSortAndFilterByPinyin() {
		Activity select = Robolectric.buildActivity(TimeZoneSelectActivity.class).setup().get();
		ListView list = select.findViewById(R.id.country_select_tz);
		List<String> sorted = rows(list);
		// All 59 cities are listed, the same count the list returns to once the filter is cleared.
		assertEquals(59, sorted.size());
		assertEquals("beijing", TimeZoneSelectActivity.toPinyin(sorted.get(sorted.indexOf("北京"))));
		// Starting at A means the first initial is checked too; the pinyin initials must never go
		// down the list.
		String last = "A";
		for (String name : sorted) {
			String letter = TimeZoneSelectActivity.toPinyin(name).substring(0, 1).toUpperCase();
			assertTrue(name, letter.compareTo(last) >= 0);
			last = letter;
		}
		EditText filter = select.findViewById(R.id.filter_edit_select_tz);
		filter.setText("bei");
		// Latin text is matched against the pinyin of each name.
		assertEquals(Arrays.asList("北京"), rows(list));
		filter.setText("北");
		// Chinese text matches anywhere in the name, not only at its start.
		assertEquals(Arrays.asList("北京", "台北"), rows(list));
		filter.setText("x");
		assertEquals(4, rows(list).size());
		filter.setText("");
		assertEquals(59, rows(list).size());
	}
}
