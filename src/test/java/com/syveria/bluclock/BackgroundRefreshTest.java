package com.syveria.bluclock;

import static com.syveria.bluclock.WeatherSteps.prefs;
import static com.syveria.bluclock.WeatherSteps.startWithWeather;
import static com.syveria.bluclock.WeatherSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.service.DataUpdateService;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service's TIME_TICK receiver refreshes old weather while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest {

	private Application app;

	/** Starts the app and its DataUpdateService; the stored weather is then 31 min old, pressure 1000.0. */
	private void startAndAge() throws Exception {
		startWithWeather();
		app = RuntimeEnvironment.getApplication();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DataUpdateService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(DataUpdateService.class, service).create();
		// The year 2000 marks the old entry, so that the refresh can be seen when it is gone.
		String old = prefs().getString("currentWeather", null).replaceFirst("DateTime\":\"\\d{4}", "DateTime\":\"2000");
		// 31 minutes is just past the 30-minute limit. The pressure 1000.0 lets the test see that
		// a refresh rewrote it.
		prefs().edit().putLong("time", prefs().getLong("time", 0) - 31 * 60000L).putString("pressure", "1000.0")
				.putString("currentWeather", old).commit();
	}

	/** The task on top shows an activity of the given package. */
	private void onTop(String pkg) {
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		// The app is in the background when another package's activity is on top.
		top.topActivity = new ComponentName(pkg, pkg + ".Home");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
	}

	private boolean tickRefreshes() throws InterruptedException {
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		// A nonzero bgtime is what a background refresh leaves behind.
		return waitFor(() -> prefs().getLong("bgtime", 0) != 0);
	}

	/** A tick, then one second for a refresh that should not come. */
	private void tick() throws InterruptedException {
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		// Idling and then sleeping one second gives a refresh the time to show up if one were
		// made.
		AppStart.idle(0);
		Thread.sleep(1000);
	}

	@Test
	public void timeTickRefreshesTheStoredWeatherInTheBackground() throws Exception {
		startAndAge();
		onTop("com.android.launcher");
		assertTrue(tickRefreshes());
		// The pressure rose from 1000.0 to 1012.4, so rise is written as "1".
		assertEquals("1012.4", prefs().getString("pressure", null));
		assertEquals("1", prefs().getString("rise", null));
		assertFalse(prefs().getString("currentWeather", null).contains("DateTime\":\"2000"));
	}

	/** No refresh in the foreground, with background update off, or when the data is under 30 min old. */
	@Test
	public void noRefreshInForegroundWhenSwitchedOffOrFresh() throws Exception {
		startAndAge();
		onTop(app.getPackageName());
		tick();
		onTop("com.android.launcher");
		prefs().edit().putBoolean("bgUpdate", false).commit();
		tick();
		long time = prefs().getLong("time", 0);
		// Moving time 2 minutes on makes the data 29 minutes old, which is under the limit.
		prefs().edit().putBoolean("bgUpdate", true).putLong("time", time + 2 * 60000L).commit();
		tick();
		// The data is 31 minutes old again. But bgtime is now only 29 minutes back, so it also
		// counts as fresh.
		prefs().edit().putLong("time", time).putLong("bgtime", time + 2 * 60000L).commit();
		tick();
		// An unchanged bgtime and pressure show that none of the four ticks refreshed.
		assertEquals(time + 2 * 60000L, prefs().getLong("bgtime", 0));
		assertEquals("1000.0", prefs().getString("pressure", null));
		// With bgtime cleared, the 31-minute-old data is refreshed again.
		prefs().edit().putLong("bgtime", 0).commit();
		assertTrue(tickRefreshes());
	}
}
