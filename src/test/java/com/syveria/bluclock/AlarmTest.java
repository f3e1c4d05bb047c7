package com.syveria.bluclock;

import static com.syveria.bluclock.AlarmSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syveria.bluclock.customView.MySlipSwitch;
import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.host.ClockStandIn;
import com.syveria.bluclock.view.AlarmSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Alarm jobs: the Alarm row of an opened clock shows and edits the two alarms the clock holds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmTest {

	@Test
	public void showsBothAlarmsAsTheClockHoldsThem() throws Exception {
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:00:21", 2, "BluClock");
		// alarm 1: on, day bits 0 and 2, snooze 10, 07:30; alarm 2: off, every day, no snooze, 22:05
		clock.setAlarmBytes(new byte[]{(byte) 0x85, 10, 30, 7, 0x7F, 0, 5, 22});
		AlarmSettingsActivity alarms; try { alarms = AlarmSteps.openAlarms(clock);} finally { System.err.println("DBG log=" + clock.getCommandLog()); }
		AppStart.save(alarms.getWindow().getDecorView(), "alarm-list.png");
		assertEquals("07:30", text(alarms, R.id.tv_time1_alarm));
		assertEquals("Sat Mon", text(alarms, R.id.tv_weeks1_alarm));
		assertTrue(((MySlipSwitch) alarms.findViewById(R.id.switch_alarm1_alarm)).isSwitchOn());
		assertEquals("22:05", text(alarms, R.id.tv_time2_alarm));
		assertEquals("Every day", text(alarms, R.id.tv_weeks2_alarm));
		assertTrue(!((MySlipSwitch) alarms.findViewById(R.id.switch_alarm2_alarm)).isSwitchOn());
	}
}
