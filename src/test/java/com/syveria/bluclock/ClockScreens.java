package com.syveria.bluclock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.host.ClockStandIn;
import com.syveria.bluclock.view.LivingroomActivity;
import com.syveria.bluclock.view.MainActivity;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Steps of the clock settings tests: open a clock, its menu rows and the screens beneath them. */
final class ClockScreens {

	private ClockScreens() {
	}

	/** Starts the app (weather shown) and opens the clock the app's own way. */
	static LivingroomActivity openClock(ClockStandIn clock) throws Exception {
		AppStart.prepareDevice();
		MainActivity main = AppStart.launch();
		// The forecast is waited for, not only the current weather.
		assertTrue(BtSteps.waitFor(() -> MyApplication.getInstance().weatherCache != null
				&& MyApplication.getInstance().weatherCache.get("forecast") != null));
		return AppStart.openClock(main, clock);
	}

	/** Taps a row of the clock's menu and starts the screen it opens. */
	static ActivityController<Activity> openRow(Activity room, int row) {
		ListView menu = room.findViewById(R.id.lv_clock);
		// The row is passed as both position and id.
		menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
		return started(room);
	}

	/** Starts the activity the given one started, as Android does. */
	@SuppressWarnings("unchecked")
	static ActivityController<Activity> started(Activity from) {
		// The start is recorded only once the looper has run.
		AppStart.idle(1);
		Intent next = shadowOf(from).getNextStartedActivity();
		// The cast goes through a wildcard, because the started class is known only at run time.
		ActivityController<Activity> c = (ActivityController<Activity>) (ActivityController<?>)
				Robolectric.buildActivity(AppStart.classOf(next), next).setup();
		AppStart.idle(1);
		return c;
	}

	/** The screen goes off over the shown screen and on again 5 s later; the clock's commands in the idle minute after, once the session has ended. */
	static List<Integer> screenOffAndOnThenIdle(ClockStandIn clock, ActivityController<Activity> shown) throws Exception {
		clock.clearLogs();
		clock.setReplyDelayMs(1000);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The shown screen pauses and stops as it would behind the off screen.
		shown.pause().stop();
		AppStart.idle(5);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shown.restart().resume();
		// A minute of idling, then the wait for the session to end, so the log holds all of it.
		AppStart.idle(60);
		assertTrue(BtSteps.waitFor(() -> !clock.isConnected()));
		return clock.getCommandLog();
	}

	/** Taps a row of a parent screen: the parent pauses and the child it starts is returned. */
	static Activity child(ActivityController<Activity> parent, int rowId) {
		parent.get().findViewById(rowId).performClick();
		// The parent pauses before its child is set up, as the platform orders it.
		parent.pause();
		return started(parent.get()).get();
	}

	/** Taps the child's back button: it finishes and the parent is shown again. */
	static void back(ActivityController<Activity> parent, Activity child, int backId) {
		child.findViewById(backId).performClick();
		returned(parent, child);
	}

	/** The child has finished: the parent is shown again. */
	static void returned(ActivityController<Activity> parent, Activity child) {
		assertTrue(child.isFinishing());
		// The parent resumes only after the child is finishing.
		parent.resume();
		AppStart.idle(1);
	}
}
