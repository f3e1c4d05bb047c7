package com.syveria.bluclock;

import static com.syveria.bluclock.BtSteps.dialogSaying;
import static com.syveria.bluclock.BtSteps.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syveria.bluclock.bluetoothTool.BluetoothLeController;
import com.syveria.bluclock.customView.MySlipSwitch;
import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.host.ClockStandIn;
import com.syveria.bluclock.view.CustomSettingsActivity;
import com.syveria.bluclock.view.LivingroomActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import util.WeatherTool;

/** LivingroomActivity → Custom settings: the clock's display settings, edited and saved (0x05). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockSettingsTest {

	/** Opens a clock holding the given settings bytes and taps its Custom settings row. */
	private static ActivityController<Activity> openSettings(ClockStandIn clock, int flags, int brightness, int duration) throws Exception {
		// The bytes are set before the clock is opened, so the settings screen reads them when it
		// opens; the bit layout is the one given in settingsPacketAndItsDecodeFrom0x09.
		clock.setSettingsBytes(new byte[] { (byte) flags, (byte) brightness, (byte) duration });
		// Row 2 of the clock's list is Custom settings; the returned controller belongs to the
		// settings screen, not the living room.
		return ClockScreens.openRow(ClockScreens.openClock(clock), 2);
	}

	/** Opens the clock's settings and, unless rowId is 0, the screen that row opens; each covered screen is stopped, as Android does. */
	private static ActivityController<Activity> shown(ClockStandIn clock, int rowId) throws Exception {
		LivingroomActivity room = ClockScreens.openClock(clock);
		ActivityController<Activity> shown = ClockScreens.openRow(room, 2);
		// The living room is hidden once covered, so only the settings screen and any child are
		// showing during the screen-off checks.
		AppStart.hide(room);
		if (rowId != 0) {
			// Tapping the row starts the child; the settings screen is paused and stopped as when
			// a screen is covered, and the child's controller replaces it as the result.
			shown.get().findViewById(rowId).performClick();
			shown.pause().stop();
			shown = ClockScreens.started(shown.get());
		}
		// Lets pending main-thread work settle before the caller turns the screen off.
		AppStart.idle(3);
		return shown;
	}

	/** Opens the settings' child screen of rowId and leaves it with its back button, then the screen goes off and on. */
	private static List<Integer> leftWithBackThenIdle(ClockStandIn clock, ActivityController<Activity> settings, int rowId, int backId) throws Exception {
		settings.get().findViewById(rowId).performClick();
		settings.pause().stop();
		ActivityController<Activity> child = ClockScreens.started(settings.get());
		child.get().findViewById(backId).performClick();
		// The order follows Android's return to a screen: the child pauses, the settings screen
		// restarts and resumes, and only then is the child stopped and destroyed.
		child.pause();
		settings.restart().resume();
		child.stop().destroy();
		// Returns the commands the clock logged across screen off, screen on and the idle that
		// follows.
		return ClockScreens.screenOffAndOnThenIdle(clock, settings);
	}

	private static boolean on(Activity a, int id) {
		// The id must name a MySlipSwitch or the cast throws.
		return ((MySlipSwitch) a.findViewById(id)).isSwitchOn();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheSettingsTheClockHolds() throws Exception {
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:06:01", 1, "Bedroom");
		// Flags 0x01 | 0x04 | 0x40 set unit, 24-hour and key tone and leave date format and auto
		// clear; brightness 60 / 0.8 gives 75%, and duration 0 shows as Always on.
		Activity s = openSettings(clock, 0x01 | 0x04 | 0x40, 60, 0).get();
		// The NATIVE graphics mode lets the decor view render, so the saved image shows the real
		// layout.
		AppStart.save(s.getWindow().getDecorView(), "clockset-custom-settings.png");
		assertEquals(s.getString(R.string.unit2_device), text(s, R.id.tv1_unit_customSettings));
		assertEquals(s.getString(R.string.item1_dateformat), text(s, R.id.tv1_dateformat_customSettings));
		assertTrue(on(s, R.id.switch_24_customSettings));
		assertFalse(on(s, R.id.switch_auto_customSettings));
		assertTrue(on(s, R.id.switch_key_tone));
		assertEquals("75%", text(s, R.id.tv1_backlight_brightness_customsettings));
		assertEquals("Always on", text(s, R.id.tv1_backlight_duration_customsettings));
	}

	@Test
	public void switchesToggle24HourAutoAndKeyTone() throws Exception {
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:06:02", 1, "Bedroom");
		// Starts with only 24-hour on (0x04), brightness 80 (100%) and 10 s.
		Activity s = openSettings(clock, 0x04, 80, 10).get();
		s.findViewById(R.id.switch_24_customSettings).performClick();
		s.findViewById(R.id.switch_auto_customSettings).performClick();
		s.findViewById(R.id.switch_key_tone).performClick();
		assertFalse(on(s, R.id.switch_24_customSettings));
		assertTrue(on(s, R.id.switch_auto_customSettings));
		assertTrue(on(s, R.id.switch_key_tone));
		// Turning 24-hour off and auto and key tone on changes 0x04 into 0x08 | 0x40, with 80 and
		// 10 unchanged; the screen only finishes once the clock accepts the save, so it is waited
		// for.
		s.findViewById(R.id.btn_save_customSettings).performClick();
		assertTrue(waitFor(s::isFinishing));
		assertArrayEquals(new byte[] { 0x08 | 0x40, 80, 10 }, clock.getSettingsBytes());
	}

	@Test
	public void childScreensChooseUnitDateFormatBrightnessAndDuration() throws Exception {
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:06:03", 1, "Bedroom");
		// Flags 0x00 leave the unit bit clear, so the metric button starts checked; 80 checks the
		// 100% button and 10 the 10 s one.
		ActivityController<Activity> settings = openSettings(clock, 0x00, 80, 10);
		Activity s = settings.get();
		// ClockScreens.child opens the row's screen and ClockScreens.back leaves it by its back
		// button; each choice must then show on the settings screen.
		Activity unit = ClockScreens.child(settings, R.id.rl_unit_customSettings);
		assertTrue(((RadioButton) unit.findViewById(R.id.rbtn_me_customunit)).isChecked());
		unit.findViewById(R.id.rbtn_im_customunit).performClick();
		ClockScreens.back(settings, unit, R.id.ibtn_back_customunit);
		assertEquals(s.getString(R.string.unit2_device), text(s, R.id.tv1_unit_customSettings));

		Activity date = ClockScreens.child(settings, R.id.rl_dateformat_customSettings);
		date.findViewById(R.id.rbtn_dm_dateformat).performClick();
		ClockScreens.back(settings, date, R.id.ibtn_back_dateformat);
		assertEquals(s.getString(R.string.item2_dateformat), text(s, R.id.tv1_dateformat_customSettings));

		Activity light = ClockScreens.child(settings, R.id.rl_backlight_brightness_customsettings);
		assertTrue(((RadioButton) light.findViewById(R.id.rbtn_100_backlight)).isChecked());
		light.findViewById(R.id.rbtn_25_backlight).performClick();
		// The brightness buttons are exclusive: checking 25% clears 100%.
		assertFalse(((RadioButton) light.findViewById(R.id.rbtn_100_backlight)).isChecked());
		// The brightness and duration screens share the back button id ibtn_back_repeat.
		ClockScreens.back(settings, light, R.id.ibtn_back_repeat);
		assertEquals("25%", text(s, R.id.tv1_backlight_brightness_customsettings));

		Activity time = ClockScreens.child(settings, R.id.rl_backlight_duration_customsettings);
		assertTrue(((RadioButton) time.findViewById(R.id.rbtn_10s_backlight)).isChecked());
		time.findViewById(R.id.rbtn_20s_backlight).performClick();
		ClockScreens.back(settings, time, R.id.ibtn_back_repeat);
		assertEquals("20 s", text(s, R.id.tv1_backlight_duration_customsettings));
	}

	@Test
	public void saveLeavesTheClockHoldingWhatTheScreenShowedAndAFailedSaveSaysSo() throws Exception {
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:06:04", 1, "Bedroom");
		// Starts from flags 0x00, 80 and 10; the edits that follow set the date format bit and
		// choose a duration saved as 0.
		clock.setSettingsBytes(new byte[] { 0x00, 80, 10 });
		LivingroomActivity room = ClockScreens.openClock(clock);
		ActivityController<Activity> settings = ClockScreens.openRow(room, 2);
		Activity s = settings.get();
		Activity date = ClockScreens.child(settings, R.id.rl_dateformat_customSettings);
		date.findViewById(R.id.rbtn_dm_dateformat).performClick();
		ClockScreens.back(settings, date, R.id.ibtn_back_dateformat);
		Activity time = ClockScreens.child(settings, R.id.rl_backlight_duration_customsettings);
		time.findViewById(R.id.rbtn_changliang_backlight).performClick();
		ClockScreens.back(settings, time, R.id.ibtn_back_repeat);

		// A status of 1 in the clock's reply to 0x05 makes the save fail: the toast_save_setup
		// dialog shows and the screen stays open with the edits.
		clock.setReplyStatus(0x05, 1);
		s.findViewById(R.id.btn_save_customSettings).performClick();
		assertNotNull(dialogSaying(s.getString(R.string.toast_save_setup)));
		assertFalse(s.isFinishing());

		// With status 0 the same tap succeeds: 0x00 gains the date format bit to give 0x02,
		// brightness stays 80 and the duration becomes 0.
		clock.setReplyStatus(0x05, 0);
		s.findViewById(R.id.btn_save_customSettings).performClick();
		assertTrue(waitFor(s::isFinishing));
		assertArrayEquals(new byte[] { 0x02, 80, 0 }, clock.getSettingsBytes());
		// Read back with 0x09: the settings screen opened again shows what was saved.
		MyApplication.getInstance().dateFormat = 0;
		MyApplication.getInstance().backlightDuration = 10;
		ListView rows = room.findViewById(R.id.lv_clock);
		// Clearing the log leaves only the commands sent by the next tap.
		clock.clearLogs();
		// Tapping row 1 must start a screen and send 0x09 alone; that started intent is taken off
		// the queue before row 2 is opened.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		assertTrue(waitFor(() -> shadowOf(room).peekNextStartedActivity() != null));
		shadowOf(room).getNextStartedActivity();
		assertEquals(Arrays.asList(0x09), clock.getCommandLog());
		Activity again = ClockScreens.openRow(room, 2).get();
		assertEquals(s.getString(R.string.item2_dateformat), text(again, R.id.tv1_dateformat_customSettings));
		assertEquals("Always on", text(again, R.id.tv1_backlight_duration_customsettings));
	}

	@Test
	public void leavingWithUnsavedChangesAsksFirst() throws Exception {
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:06:05", 1, "Bedroom");
		Activity s = openSettings(clock, 0x00, 80, 10).get();
		s.findViewById(R.id.switch_key_tone).performClick();
		s.findViewById(R.id.ibtn_back_customSettings).performClick();
		// Answering no keeps the screen open and keeps the unsaved key tone edit.
		dialogSaying(s.getString(R.string.toast_exit_setup)).findViewById(R.id.bt_no_toast1).performClick();
		assertFalse(s.isFinishing());
		assertTrue(on(s, R.id.switch_key_tone));
		s.findViewById(R.id.ibtn_back_customSettings).performClick();
		// Answering yes leaves without saving: keyTone goes back to 0, the value from the clock's
		// flags, and the clock's bytes are unchanged.
		dialogSaying(s.getString(R.string.toast_exit_setup)).findViewById(R.id.bt_yes_toast1).performClick();
		assertTrue(s.isFinishing());
		assertEquals(0, MyApplication.getInstance().keyTone);
		assertArrayEquals(new byte[] { 0x00, 80, 10 }, clock.getSettingsBytes());
	}

	@Test
	public void settingsPacketAndItsDecodeFrom0x09() throws Exception {
		// 0x05 payload: unit bit0, date format bit1, 24-hour bit2, auto bit3, key tone bit6, brightness*0.8, seconds.
		assertArrayEquals(new byte[] { 0x4F, 20, 0 }, WeatherTool.encodeWeatherPacket(1, 1, 1, 1, 1, 25, 0));
		// Only the date format flag gives 0x02; 50 × 0.8 = 40.
		assertArrayEquals(new byte[] { 0x02, 40, 2 }, WeatherTool.encodeWeatherPacket(0, 1, 0, 0, 0, 50, 2));
		// Only key tone gives 0x40; 75 × 0.8 = 60.
		assertArrayEquals(new byte[] { 0x40, 60, 20 }, WeatherTool.encodeWeatherPacket(0, 0, 0, 0, 1, 75, 20));
		// 0x09 reply on opening: bits 4, 5 and 7 are not settings; 20 is 25 %.
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:06:06", 1, "Bedroom");
		// 0xB8 sets bits 3, 4, 5 and 7, and of these only bit 3 (auto) is a setting, so unit1,
		// item1, 24-hour off and key tone off are expected; 20 / 0.8 = 25%, and 5 shows as 5 s.
		Activity s = openSettings(clock, 0xB8, 20, 5).get();
		assertEquals(s.getString(R.string.unit1_device), text(s, R.id.tv1_unit_customSettings));
		assertEquals(s.getString(R.string.item1_dateformat), text(s, R.id.tv1_dateformat_customSettings));
		assertFalse(on(s, R.id.switch_24_customSettings));
		assertTrue(on(s, R.id.switch_auto_customSettings));
		assertFalse(on(s, R.id.switch_key_tone));
		assertEquals("25%", text(s, R.id.tv1_backlight_brightness_customsettings));
		assertEquals("5 s", text(s, R.id.tv1_backlight_duration_customsettings));
	}

	@Test
	public void theScreenOffAndOnAgainEndsTheSessionOnceAfterTheIdleMinute() throws Exception {
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:06:07", 1, "Bedroom");
		// With only the settings screen open, exactly one command, 0x0B, is logged after screen
		// off, screen on and the idle.
		assertEquals(Collections.singletonList(0x0B), ClockScreens.screenOffAndOnThenIdle(clock, shown(clock, 0)));
	}

	@Test
	public void onTheBrightnessScreenTheScreenOffAndOnAgainEndsTheSessionOnce() throws Exception {
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:06:08", 1, "Bedroom");
		// The brightness screen covers the stopped settings screen, and the two together must
		// still send 0x0B only once.
		ActivityController<Activity> light = shown(clock, R.id.rl_backlight_brightness_customsettings);
		assertEquals(Collections.singletonList(0x0B), ClockScreens.screenOffAndOnThenIdle(clock, light));
	}

	@Test
	public void onTheDateFormatScreenTheScreenOffAndOnAgainEndsTheSessionOnce() throws Exception {
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:06:09", 1, "Bedroom");
		ActivityController<Activity> date = shown(clock, R.id.rl_dateformat_customSettings);
		assertEquals(Collections.singletonList(0x0B), ClockScreens.screenOffAndOnThenIdle(clock, date));
	}

	@Test
	public void aDateFormatScreenLeftWithBackStaysQuietWhenTheScreenGoesOff() throws Exception {
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:06:0A", 1, "Bedroom");
		// The date format screen is opened and closed with back first; the closed child must add
		// no command of its own, so the single 0x0B is all that is logged.
		assertEquals(Collections.singletonList(0x0B), leftWithBackThenIdle(clock, shown(clock, 0),
				R.id.rl_dateformat_customSettings, R.id.ibtn_back_dateformat));
	}

	@Test
	public void aDurationScreenLeftWithBackStaysQuietWhenTheScreenGoesOff() throws Exception {
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:06:0B", 1, "Bedroom");
		// The same check for the duration screen, whose back button is ibtn_back_repeat.
		assertEquals(Collections.singletonList(0x0B), leftWithBackThenIdle(clock, shown(clock, 0),
				R.id.rl_backlight_duration_customsettings, R.id.ibtn_back_repeat));
	}

	@Test
	public void theIdleExitPutsBackUnsavedEditsWhenTheClockDoesNotAnswer() throws Exception {
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:06:0C", 1, "Bedroom");
		// Key tone starts off (flags 0x00), so undoing the edit means keyTone returns to 0.
		clock.setSettingsBytes(new byte[] { 0x00, 80, 10 });
		Activity s = shown(clock, 0).get();
		s.findViewById(R.id.switch_key_tone).performClick();
		// With the clock silent, the idle exit must still finish the screen and undo the key tone
		// edit.
		clock.setAnswering(false);
		AppStart.idle(60);
		assertTrue(waitFor(s::isFinishing));
		assertEquals(0, MyApplication.getInstance().keyTone);
	}

	@Test
	public void theIdleExitPutsBackUnsavedEditsWhenTheClockIsGone() throws Exception {
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:06:0D", 1, "Bedroom");
		clock.setSettingsBytes(new byte[] { 0x00, 80, 10 });
		Activity s = shown(clock, 0).get();
		s.findViewById(R.id.switch_key_tone).performClick();
		clock.setReachable(false);
		// The controller must report the connection lost before the idle starts, so the exit runs
		// with no clock connected.
		assertTrue(waitFor(() -> !BluetoothLeController.getInstance().connected));
		AppStart.idle(60);
		// Checked without waitFor, so the screen must already be finishing when the idle returns.
		assertTrue(s.isFinishing());
		assertEquals(0, MyApplication.getInstance().keyTone);
	}

	@Test
	public void aLateAnswerToTheIdleExitDoesNotLeaveASecondTime() throws Exception {
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:06:0E", 1, "Bedroom");
		Activity s = shown(clock, 0).get();
		// Every reply now comes 7000 ms late, after the 6 s wait for the exit's reply has ended.
		clock.setReplyDelayMs(7000);
		AppStart.idle(60);
		// The 6 s timer ends the wait and the clock answers at 7 s, before the main thread runs again.
		Thread.sleep(8000);
		AppStart.idle(0);
		// Exactly one screen was started: the first poll finds it and the second finds none, so
		// the late reply did not start a second exit.
		assertNotNull(shadowOf(s).getNextStartedActivity());
		assertNull(shadowOf(s).getNextStartedActivity());
	}
}
