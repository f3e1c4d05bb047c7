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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Steps the alarm tests share: the Alarm row of an opened clock, and moving between screens as Android does. */
final class AlarmSteps {

	private AlarmSteps() {
	}

	/**
	 * Holds the controllers of screens open() built, so later steps can pause, stop and restart
	 * them. Other screens go through AppStart.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
	/** The clock's menu screen the last openAlarms reached. */
	static LivingroomActivity room;

	/** Starts the app, opens the clock and taps its Alarm row (the app reads the settings, 0x09). */
	static AlarmSettingsActivity openAlarms(ClockStandIn clock) throws Exception {
		AppStart.prepareDevice();
		// Screens from an earlier test must not be driven again.
		controllers.clear();
		room = AppStart.openClock(AppStart.launch(), clock);
		return tapAlarmRow(room);
	}

	static AlarmSettingsActivity tapAlarmRow(LivingroomActivity room) throws Exception {
		ListView menu = room.findViewById(R.id.lv_clock);
		// Item 1 of the clock menu is the Alarm row.
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		return (AlarmSettingsActivity) open(room);
	}

	/** Waits for the screen that from starts, stops from and shows the new one (built from the app's Intent). */
	static Activity open(Activity from) throws Exception {
		assertTrue(BtSteps.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
		Intent next = shadowOf(from).getNextStartedActivity();
		if (controllers.containsKey(from)) {
			controllers.get(from).pause().stop();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(AppStart.classOf(next), next).setup();
		controllers.put(c.get(), c);
		AppStart.idle(1);
		return c.get();
	}

	/** Clicks a view of the screen and, once the screen has finished, shows the one below it again. */
	static void clickBack(Activity screen, int id, Activity below) throws Exception {
		screen.findViewById(id).performClick();
		assertTrue(BtSteps.waitFor(screen::isFinishing));
		// The screen must have been opened by open(); remove hands back its controller.
		controllers.remove(screen).pause().stop().destroy();
		if (controllers.containsKey(below)) {
			controllers.get(below).restart().resume();
		} else {
			AppStart.show(below);
		}
		AppStart.idle(1);
	}

	/** The screen goes off (SCREEN_OFF) over the shown screen, which stops. */
	static void screenOff(Activity shown) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		if (controllers.containsKey(shown)) {
			controllers.get(shown).pause().stop();
		} else {
			AppStart.hide(shown);
		}
		AppStart.idle(0);
	}

	/** The screen goes on again (SCREEN_ON) and the user is back on the screen open() started. */
	static void screenOn(Activity shown) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Needs a screen open() built, unlike screenOff, which falls back to AppStart.hide.
		controllers.get(shown).restart().resume();
		AppStart.idle(0);
	}

	/** Drags a view from its centre by dy pixels as a finger does (slowly, then a pause before lifting). */
	static void drag(View v, int dy) {
		long t = android.os.SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves 50 ms apart carry the finger dy pixels in even parts.
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 50, android.view.MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		}
		// Lets frames posted by the moves run before the lift.
		AppStart.idle(1);
		// Repeats the end point 1.1 s later, so the finger is still when it lifts.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1500, android.view.MotionEvent.ACTION_MOVE, x, y + dy, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1600, android.view.MotionEvent.ACTION_UP, x, y + dy, 0));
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
