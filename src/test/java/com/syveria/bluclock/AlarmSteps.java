package com.syveria.bluclock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.host.ClockStandIn;
import com.syveria.bluclock.view.AlarmSettingsActivity;
import com.syveria.bluclock.view.LivingroomActivity;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Steps the alarm tests share: the Alarm row of an opened clock, and moving between screens as Android does. */
final class AlarmSteps {

	private AlarmSteps() {
	}

	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	/** Starts the app, opens the clock and taps its Alarm row (the app reads the settings, 0x09). */
	static AlarmSettingsActivity openAlarms(ClockStandIn clock) throws Exception {
		AppStart.prepareDevice();
		LivingroomActivity room = AppStart.openClock(AppStart.launch(), clock);
		return tapAlarmRow(room);
	}

	static AlarmSettingsActivity tapAlarmRow(LivingroomActivity room) throws Exception {
		ListView menu = room.findViewById(R.id.lv_clock);
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		return (AlarmSettingsActivity) open(room);
	}

	/** Waits for the screen that from starts, stops from and shows the new one (built from the app's Intent). */
	static Activity open(Activity from) throws Exception {
		Intent[] next = new Intent[1];
		BtSteps.waitFor(() -> (next[0] = shadowOf(from).peekNextStartedActivity()) != null);
		System.err.println("DBG next=" + next[0] + " ctx=" + MyApplication.getInstance().currentContext + " from=" + from + " started=" + shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		assertTrue(BtSteps.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null));
		if (controllers.containsKey(from)) {
			controllers.get(from).pause().stop();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(AppStart.classOf(next[0]), next[0]).setup();
		controllers.put(c.get(), c);
		AppStart.idle(1);
		return c.get();
	}

	/** Clicks a view of the screen and, once the screen has finished, shows the one below it again. */
	static void clickBack(Activity screen, int id, Activity below) throws Exception {
		screen.findViewById(id).performClick();
		assertTrue(BtSteps.waitFor(screen::isFinishing));
		controllers.remove(screen).pause().stop().destroy();
		controllers.get(below).restart().resume();
		AppStart.idle(1);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString().trim();
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		AppStart.idle(0);
	}
}
