/*
 * Drives the alarm screens end to end against a clock that starts out holding HELD. Each test
 * opens the Alarm screen through AlarmSteps and works its switches, wheels, radio buttons and back
 * buttons. It then checks the shown text, the eight bytes the clock holds after Save, the dialogs,
 * the wake lock, or which screen gets started after idle time. save waits for the 0x04 command,
 * and open and clickBack move each screen through the lifecycle Android gives it.
 */
package com.syveria.bluclock;

import static com.syveria.bluclock.AlarmSteps.click;
import static com.syveria.bluclock.AlarmSteps.clickBack;
import static com.syveria.bluclock.AlarmSteps.open;
import static com.syveria.bluclock.AlarmSteps.text;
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
import android.app.Dialog;
import android.os.PowerManager;
import android.widget.RadioButton;

import com.syveria.bluclock.customView.MySlipSwitch;
import com.syveria.bluclock.customView.wheelview.WheelView;
import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.host.ClockStandIn;
import com.syveria.bluclock.view.AlarmSettingsActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

/** Alarm jobs: the Alarm row of an opened clock shows, edits and saves the two alarms the clock holds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmTest {

	/** alarm 1: on, day bits 0 and 2 (Sat, Mon), snooze 10, 07:30; alarm 2: off, every day, no snooze, 22:05. */
	private static final byte[] HELD = {(byte) 0x85, 10, 30, 7, 0x7F, 0, 5, 22};

	private static ClockStandIn clock() {
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:00:21", 2, "BluClock");
		clock.setAlarmBytes(HELD);
		return clock;
	}

	private static MySlipSwitch switchOf(Activity a, int id) {
		return a.findViewById(id);
	}

	/** Taps Save and waits for the clock's answer: the screen closes (0) or shows its tip. */
	private static void save(AlarmSettingsActivity alarms, ClockStandIn clock) throws Exception {
		// Clearing first makes the wait below see only the 0x04 sent by this Save, not one from an
		// earlier save in the same test.
		clock.clearLogs();
		click(alarms, R.id.btn_save_alarm);
		assertTrue(waitFor(() -> clock.getCommandLog().contains(0x04)));
		BtSteps.settle();
	}

	@Test
	public void showsBothAlarmsAsTheClockHoldsThem() throws Exception {
		AlarmSettingsActivity alarms = AlarmSteps.openAlarms(clock());
		AppStart.save(alarms.getWindow().getDecorView(), "alarm-list.png");
		assertEquals("07:30", text(alarms, R.id.tv_time1_alarm));
		assertEquals("Sat Mon", text(alarms, R.id.tv_weeks1_alarm));
		assertTrue(switchOf(alarms, R.id.switch_alarm1_alarm).isSwitchOn());
		assertEquals("22:05", text(alarms, R.id.tv_time2_alarm));
		assertEquals("Every day", text(alarms, R.id.tv_weeks2_alarm));
		assertFalse(switchOf(alarms, R.id.switch_alarm2_alarm).isSwitchOn());
	}

	@Test
	public void switchesTurnAlarmsOffAndOn() throws Exception {
		ClockStandIn clock = clock();
		AlarmSettingsActivity alarms = AlarmSteps.openAlarms(clock);
		click(alarms, R.id.switch_alarm1_alarm);
		click(alarms, R.id.switch_alarm2_alarm);
		assertFalse(switchOf(alarms, R.id.switch_alarm1_alarm).isSwitchOn());
		assertTrue(switchOf(alarms, R.id.switch_alarm2_alarm).isSwitchOn());
		save(alarms, clock);
		// Only the top bit of each first byte changes: turning alarm 1 off makes 0x85 into 0x05,
		// and turning alarm 2 on makes 0x7F into 0xFF.
		assertArrayEquals(new byte[]{0x05, 10, 30, 7, (byte) 0xFF, 0, 5, 22}, clock.getAlarmBytes());
	}

	@Test
	public void wheelsSetTheTime() throws Exception {
		ClockStandIn clock = clock();
		AlarmSettingsActivity alarms = AlarmSteps.openAlarms(clock);
		click(alarms, R.id.ll_alrm1_alarm);
		Activity edit = open(alarms);
		WheelView hour = edit.findViewById(R.id.wheelview_hour_editAlarm);
		WheelView min = edit.findViewById(R.id.wheelview_min_editAlarm);
		assertEquals(7, hour.getCurrentItem());
		assertEquals(30, min.getCurrentItem());
		// One row is taken as a seventh of the wheel's height.
		int item = hour.getHeight() / 7;
		// Up 2.3 rows turns the hour two forward, 7 to 9, and the leftover 0.3 row snaps back;
		// down 2.8 rows turns the minute two back, and the leftover 0.8 row is past half, so it
		// snaps on to a third, 30 to 27.
		AlarmSteps.drag(hour, -item * 23 / 10);
		AlarmSteps.drag(min, item * 28 / 10);
		AppStart.save(edit.getWindow().getDecorView(), "alarm-edit.png");
		assertEquals(9, hour.getCurrentItem());
		assertEquals(27, min.getCurrentItem());
		clickBack(edit, R.id.btn_ok_editAlarm, alarms);
		assertEquals("09:27", text(alarms, R.id.tv_time1_alarm));
		save(alarms, clock);
		// Only the minute and hour of alarm 1 change, to 27 and 9.
		assertArrayEquals(new byte[]{(byte) 0x85, 10, 27, 9, 0x7F, 0, 5, 22}, clock.getAlarmBytes());
	}

	@Test
	public void repeatDaysEveryDaySingleDaysAndNone() throws Exception {
		ClockStandIn clock = clock();
		AlarmSettingsActivity alarms = AlarmSteps.openAlarms(clock);
		click(alarms, R.id.ll_alrm1_alarm);
		Activity edit = open(alarms);
		assertTrue(waitFor(() -> "Sat Mon".equals(text(edit, R.id.tv_Repest_editAlarm))));
		click(edit, R.id.rl_repeat_editAlarm);
		Activity repeat = open(edit);
		AppStart.save(repeat.getWindow().getDecorView(), "alarm-repeat.png");
		// The ids are named one day later than the labels they show, as the text check below
		// proves: rbtn_sunday_repeat reads Saturday and rbtn_monday_repeat reads Sunday.
		int[] radios = {R.id.rbtn_everyday_repeat, R.id.rbtn_sunday_repeat, R.id.rbtn_monday_repeat, R.id.rbtn_tuesday_repeat,
				R.id.rbtn_wednessday_repeat, R.id.rbtn_thursday_repeat, R.id.rbtn_friday_repeat, R.id.rbtn_saturday_repeat};
		String[] shown = new String[8];
		boolean[] checked = new boolean[8];
		for (int i = 0; i < 8; i++) {
			shown[i] = ((RadioButton) repeat.findViewById(radios[i])).getText().toString();
			checked[i] = ((RadioButton) repeat.findViewById(radios[i])).isChecked();
		}
		assertEquals(Arrays.asList("Every day", "Saturday", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday"),
				Arrays.asList(shown));
		// Slots 1 and 3 are the Saturday and Monday labels, matching the Sat Mon of HELD.
		assertEquals("[false, true, false, true, false, false, false, false]", Arrays.toString(checked));

		click(repeat, R.id.rbtn_everyday_repeat);
		clickBack(repeat, R.id.ibtn_back_repeat, edit);
		assertTrue(waitFor(() -> "Every day".equals(text(edit, R.id.tv_Repest_editAlarm))));

		click(edit, R.id.rl_repeat_editAlarm);
		repeat = open(edit);
		// Tapping Every day when it is already on clears every day, friday's id included, so the
		// text falls back to Once.
		click(repeat, R.id.rbtn_everyday_repeat);
		assertFalse(((RadioButton) repeat.findViewById(R.id.rbtn_friday_repeat)).isChecked());
		clickBack(repeat, R.id.ibtn_back_repeat, edit);
		assertTrue(waitFor(() -> "Once".equals(text(edit, R.id.tv_Repest_editAlarm))));

		click(edit, R.id.rl_repeat_editAlarm);
		repeat = open(edit);
		// By the label shift these ids pick Sunday and Thursday, hence Sun Thu.
		click(repeat, R.id.rbtn_monday_repeat);
		click(repeat, R.id.rbtn_friday_repeat);
		clickBack(repeat, R.id.ibtn_back_repeat, edit);
		assertTrue(waitFor(() -> "Sun Thu".equals(text(edit, R.id.tv_Repest_editAlarm))));
		clickBack(edit, R.id.btn_ok_editAlarm, alarms);
		assertEquals("Sun Thu", text(alarms, R.id.tv_weeks1_alarm));
		save(alarms, clock);
		// Sun is bit 1 (0x02) and Thu bit 5 (0x20), by the day order of setAlarmDaysText; adding
		// the on bit 0x80 gives 0xA2.
		assertEquals((byte) 0xA2, clock.getAlarmBytes()[0]);
	}

	@Test
	public void snoozeChoices() throws Exception {
		ClockStandIn clock = clock();
		AlarmSettingsActivity alarms = AlarmSteps.openAlarms(clock);
		click(alarms, R.id.ll_alarm2_alarm);
		Activity edit = open(alarms);
		// Alarm 2 holds snooze 0, shown as No snooze.
		assertEquals("No snooze", text(edit, R.id.tv_duration_editAlarm));
		click(edit, R.id.rl_snooze_editAlarm);
		Activity snooze = open(edit);
		assertTrue(((RadioButton) snooze.findViewById(R.id.rb_nosnooze)).isChecked());
		click(snooze, R.id.rb_25min_snooze);
		clickBack(snooze, R.id.ibtn_back_snooze, edit);
		assertEquals("25 minutes", text(edit, R.id.tv_duration_editAlarm));
		clickBack(edit, R.id.btn_ok_editAlarm, alarms);
		save(alarms, clock);
		// Only the snooze byte of alarm 2 moves, from 0 to 25.
		assertArrayEquals(new byte[]{(byte) 0x85, 10, 30, 7, 0x7F, 25, 5, 22}, clock.getAlarmBytes());
	}

	@Test
	public void saveIsReadBackAndAFailedSaveShowsItsTip() throws Exception {
		ClockStandIn clock = clock();
		AlarmSettingsActivity alarms = AlarmSteps.openAlarms(clock);
		// A status of 1 for command 0x04 makes this Save fail; the screen then shows the save tip
		// and stays open.
		clock.setReplyStatus(0x04, 1);
		click(alarms, R.id.switch_alarm2_alarm);
		save(alarms, clock);
		assertNotNull(dialogSaying(alarms.getString(R.string.toast_save_setup)));
		assertFalse(alarms.isFinishing());

		clock.setReplyStatus(0x04, 0);
		save(alarms, clock);
		assertTrue(alarms.isFinishing());
		assertArrayEquals(new byte[]{(byte) 0x85, 10, 30, 7, (byte) 0xFF, 0, 5, 22}, clock.getAlarmBytes());
		clock.clearLogs();
		// Reopening the Alarm row sends only the read command 0x09, and the screen shows what the
		// clock now holds, with alarm 2 on.
		AlarmSettingsActivity again = AlarmSteps.tapAlarmRow(AlarmSteps.room);
		assertEquals(Arrays.asList(0x09), clock.getCommandLog());
		assertEquals("22:05", text(again, R.id.tv_time2_alarm));
		assertTrue(switchOf(again, R.id.switch_alarm2_alarm).isSwitchOn());
	}

	@Test
	public void leavingWithUnsavedChangesAsks() throws Exception {
		ClockStandIn clock = clock();
		AlarmSettingsActivity alarms = AlarmSteps.openAlarms(clock);
		click(alarms, R.id.ll_alrm1_alarm);
		Activity edit = open(alarms);
		// A small upward drag of the hour wheel is enough to count as an unsaved change.
		AlarmSteps.drag(edit.findViewById(R.id.wheelview_hour_editAlarm), -50);
		click(edit, R.id.ibtn_back_editAlarm);
		Dialog ask = dialogSaying(edit.getString(R.string.tip_edit_alarm));
		ask.findViewById(R.id.bt_no_toast1).performClick();
		assertFalse(ask.isShowing() || edit.isFinishing());
		click(edit, R.id.ibtn_back_editAlarm);
		ask = dialogSaying(edit.getString(R.string.tip_edit_alarm));
		ask.findViewById(R.id.bt_yes_toast1).performClick();
		assertTrue(edit.isFinishing());

		click(alarms, R.id.switch_alarm1_alarm);
		click(alarms, R.id.ibtn_back_alarm);
		ask = dialogSaying(alarms.getString(R.string.toast_exit_setup));
		ask.findViewById(R.id.bt_no_toast1).performClick();
		assertFalse(ask.isShowing() || alarms.isFinishing());
		// After No, the switched-off alarm 1 is still held as 0 in MyApplication; Yes puts back
		// the clock's values, state 1 and hour 7, and the clock's bytes stay HELD.
		assertEquals(0, MyApplication.getInstance().alarm1State);
		click(alarms, R.id.ibtn_back_alarm);
		ask = dialogSaying(alarms.getString(R.string.toast_exit_setup));
		ask.findViewById(R.id.bt_yes_toast1).performClick();
		assertTrue(alarms.isFinishing());
		assertEquals(1, MyApplication.getInstance().alarm1State);
		assertEquals(7, MyApplication.getInstance().alarm1Hour);
		assertArrayEquals(HELD, clock.getAlarmBytes());
	}

	@Test
	public void eachScreenTakesOverTheOneWakeLock() throws Exception {
		AlarmSettingsActivity alarms = AlarmSteps.openAlarms(clock());
		PowerManager.WakeLock alarmsLock = ShadowPowerManager.getLatestWakeLock();
		// Opening the edit screen releases the Alarm screen's lock, and the newest lock, the edit
		// screen's, is held.
		assertTrue(alarmsLock.isHeld());
		click(alarms, R.id.ll_alrm1_alarm);
		open(alarms);
		assertFalse(alarmsLock.isHeld());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** The clock's menu stops once covered, as Android stops it (its idle check then finds the screen on). */
	private static AlarmSettingsActivity openAlarmsOverStoppedMenu() throws Exception {
		AlarmSettingsActivity alarms = AlarmSteps.openAlarms(clock());
		// open() only stops screens it built, and the menu came from AppStart.openClock, so it is
		// hidden here by hand.
		AppStart.hide(AlarmSteps.room);
		AppStart.idle(3);
		return alarms;
	}

	@Test
	public void repeatScreenLeftJustBeforeTheScreenGoesOffStartsNothing() throws Exception {
		AlarmSettingsActivity alarms = openAlarmsOverStoppedMenu();
		click(alarms, R.id.ll_alrm1_alarm);
		Activity edit = open(alarms);
		click(edit, R.id.rl_repeat_editAlarm);
		Activity repeat = open(edit);
		// The repeat screen has finished before the screen goes off over the edit screen; 9 and
		// then 51 idle units later it must start nothing.
		clickBack(repeat, R.id.ibtn_back_repeat, edit);
		AlarmSteps.screenOff(edit);
		AppStart.idle(9);
		AlarmSteps.screenOn(edit);
		AppStart.idle(51);
		BtSteps.settle();
		assertNull(shadowOf(repeat).peekNextStartedActivity());
	}

	@Test
	public void alarmScreenLeftJustBeforeTheScreenGoesOffStartsNothing() throws Exception {
		AlarmSettingsActivity alarms = openAlarmsOverStoppedMenu();
		// The Alarm screen, left for the menu just before screen-off, starts nothing 59 idle units
		// later.
		clickBack(alarms, R.id.ibtn_back_alarm, AlarmSteps.room);
		AlarmSteps.screenOff(AlarmSteps.room);
		AppStart.idle(59);
		BtSteps.settle();
		assertNull(shadowOf(alarms).peekNextStartedActivity());
	}

	@Test
	public void snoozeScreenBackFromScreenOffWaitsTheWholeIdleTime() throws Exception {
		AlarmSettingsActivity alarms = openAlarmsOverStoppedMenu();
		click(alarms, R.id.ll_alarm2_alarm);
		Activity edit = open(alarms);
		click(edit, R.id.rl_snooze_editAlarm);
		Activity snooze = open(edit);
		AppStart.idle(3);
		// The idle time counts again from screen-on: after it, 55 units bring nothing and 3 more
		// bring the next screen, though 63 units have passed on the snooze screen in all.
		AlarmSteps.screenOff(snooze);
		AppStart.idle(5);
		AlarmSteps.screenOn(snooze);
		AppStart.idle(55);
		BtSteps.settle();
		assertNull(shadowOf(snooze).peekNextStartedActivity());
		AppStart.idle(3);
		assertTrue(waitFor(() -> shadowOf(snooze).peekNextStartedActivity() != null));
	}
}
