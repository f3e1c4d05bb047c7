/*
 * Runs on Robolectric with native graphics: the alarm packet encoder and repeat-day text of
 * WeatherTool, the item text of ArrayWheelAdapter, and a real WheelView in an activity whose item
 * changes and scroll callbacks are recorded by listeners.
 */
package com.syveria.bluclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syveria.bluclock.customView.wheelview.WheelView;
import com.syveria.bluclock.host.AppStart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import util.WeatherTool;
import wheel.ArrayWheelAdapter;
import wheel.WheelScrollListener;

/** The rules the alarm jobs rest on: the 0x04 packet, the repeat-day text, the wheel's items and its item changes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmRulesTest {

	@Test
	public void alarmPacketKeepsDayKInBitKThenSnoozeMinuteHour() {
		// the argument order AlarmSettingsActivity's Save passes: state, Day1..Day6, Day0, snooze?1:0, snooze, minute, hour
		byte[] p = WeatherTool.encodeClockPacket(1, 0, 1, 0, 0, 0, 1, 1, 1, 15, 45, 6,
				0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 23);
		// The first byte traced: state bit 7 (0x80), Day0 bit 0 (0x01), Day2 bit 2 (0x04) and Day6
		// bit 6 (0x40) give 0xC5, then snooze 15, minute 45, hour 6; the second alarm, off with
		// all seven days set, gives 0x7F, 0, 0, 23.
		assertArrayEquals(new byte[]{(byte) 0xC5, 15, 45, 6, 0x7F, 0, 0, 23}, p);
	}

	@Test
	public void repeatTextIsOnceEveryDayOrTheDaysInBitOrder() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		TextView tv = new TextView(a);
		MyApplication app = MyApplication.getInstance();
		app.alarmDays = new ArrayList<>();
		// Arguments run Sat to Fri and fill alarmDays slots 1 to 7, so setting the first and the
		// last gives Sat and Fri; slot 0 holds "Every day" only when all seven are set.
		WeatherTool.setAlarmDaysText(a, tv, 1, 0, 0, 0, 0, 0, 1);
		assertEquals("Sat Fri", tv.getText().toString().trim());
		assertEquals(Arrays.asList(null, "Sat", null, null, null, null, null, "Fri"), app.alarmDays);
		assertEquals(false, app.isEveryDay || app.isOnlyAlarm);

		WeatherTool.setAlarmDaysText(a, tv, 0, 0, 0, 0, 0, 0, 0);
		assertEquals("Once", tv.getText().toString());
		assertEquals(Arrays.asList(null, null, null, null, null, null, null, null), app.alarmDays);
		assertEquals(true, app.isOnlyAlarm);

		WeatherTool.setAlarmDaysText(a, tv, 1, 1, 1, 1, 1, 1, 1);
		assertEquals("Every day", tv.getText().toString());
		assertEquals(Arrays.asList("Every day", "Sat", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri"), app.alarmDays);
		assertEquals(true, app.isEveryDay && !app.isOnlyAlarm);

		WeatherTool.setAlarmDaysText(a, tv, 0, 1, 0, 0, 1, 0, 0);
		assertEquals("Sun Wed", tv.getText().toString().trim());
		assertEquals(Arrays.asList(null, "Sun", null, null, "Wed", null, null), app.alarmDays.subList(1, 8));
	}

	@Test
	public void arrayAdapterPadsNumbersAndReportsItsDefault() {
		ArrayWheelAdapter<String> hours = new ArrayWheelAdapter<>(new String[]{"0", "7", "10", "23"});
		assertEquals(4, hours.getItemsCount());
		// Numeric text shorter than two characters is zero-padded; an index outside the array
		// gives null rather than throwing.
		assertEquals("00", hours.getItem(0));
		assertEquals("07", hours.getItem(1));
		assertEquals("10", hours.getItem(2));
		assertNull(hours.getItem(4));
		assertNull(hours.getItem(-1));
		// Without a default argument the default index is -1, which setAdapter treats as none.
		assertEquals(-1, hours.getDefaultIndex());
		assertEquals(2, new ArrayWheelAdapter<>(new Integer[]{1, 2, 3}, 2).getDefaultIndex());
	}

	@Test
	public void arrayAdapterShowsTextItemsAsTheyAre() {
		ArrayWheelAdapter<String> months = new ArrayWheelAdapter<>(new String[]{"Jan", "Feb"});
		assertEquals("Jan", months.getItem(0));
		assertEquals("Feb", months.getItem(1));
	}

	@Test
	public void wheelReportsEachItemChangeAndWrapsWhenCyclic() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		WheelView wheel = new WheelView(a, null);
		a.setContentView(wheel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		String[] mins = new String[60];
		for (int i = 0; i < 60; i++) {
			mins[i] = String.valueOf(i);
		}
		wheel.setAdapter(new ArrayWheelAdapter<>(mins));
		wheel.setVisibleItems(7);
		List<String> changes = new ArrayList<>();
		List<Integer> finished = new ArrayList<>();
		wheel.addChangingListener((w, oldValue, newValue) -> changes.add(oldValue + ">" + newValue));
		wheel.addScrollingListener(new WheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView w) {
				finished.add(-1);
			}

			@Override
			public void onScrollingFinished(WheelView w) {
				finished.add(w.getCurrentItem());
			}
		});
		wheel.setCurrentItem(5);
		// The repeated 5 reports nothing, and 75 is clamped to the last of 60 items, so only two
		// changes are logged.
		wheel.setCurrentItem(5);
		wheel.setCurrentItem(75);
		assertEquals(Arrays.asList("0>5", "5>59"), changes);
		assertEquals(59, wheel.getCurrentItem());

		wheel.setCyclic(true);
		// Now cycling, 61 wraps to 1 and -1 wraps to 59.
		wheel.setCurrentItem(61);
		wheel.setCurrentItem(-1);
		assertEquals(Arrays.asList("0>5", "5>59", "59>1", "1>59"), changes);
		AppStart.idle(1);

		// a finger drags the items up by 2.7 rows: the wheel turns two and settles on the nearest item, the third
		changes.clear();
		// Dragging up turns the wheel forward: 59 wraps to 0, then to 1 as the offset passes each
		// row; lifting at 2.7 rows leaves -0.7 rows, past half, so justify adds -0.3 rows and
		// steps to 2.
		AlarmSteps.drag(wheel, -(wheel.getHeight() / 7) * 27 / 10);
		AppStart.idle(1);
		assertEquals(Arrays.asList("59>0", "0>1", "1>2"), changes);
		// The scroll listener records -1 once at the first drag event and the settled item 2 once
		// at the end.
		assertEquals(Arrays.asList(-1, 2), finished);
	}
}
