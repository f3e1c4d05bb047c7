package com.syveria.bluclock;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.view.MainActivity;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Steps the weather tests share: the app's start, its screens and waits for its background threads. */
final class WeatherSteps {

	private WeatherSteps() {
	}

	/** Lets the main looper run while background threads work, until done (at most 10 s real time). */
	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms give 10 s. idle(0) runs what background threads posted to the main
		// looper, so their results reach the views.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			AppStart.idle(0);
		}
		// The condition is checked once more, so a last-round success still counts.
		return done.getAsBoolean();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("weather", 0);
	}

	/** Starts the app and waits until the weather tab shows what the weather server stand-in sent. */
	static MainActivity startWithWeather() throws Exception {
		AppStart.prepareDevice();
		MainActivity main = AppStart.launch();
		// "--" is the tab's text before any weather arrives.
		assertTrue("no weather shown", waitFor(() -> !"--".equals(text(main, R.id.tv_curTemp_weather))));
		return main;
	}

	/** Waits until the tab shows the given city and current temperature. */
	static void waitForTab(Activity main, String city, String temp) throws InterruptedException {
		waitFor(() -> city.equals(text(main, R.id.tv_city_weather)) && temp.equals(text(main, R.id.tv_curTemp_weather)));
	}

	/** The weather server stops; the next prepareDevice() starts a new one. */
	static void stopServer() {
		AppStart.weatherServer.stop();
		AppStart.weatherServer = null;
	}

	/** Weather tab → ⋯ → Settings. */
	static Activity openSettings(Activity main) {
		main.findViewById(R.id.ibtn_more_weather).performClick();
		Activity more = AppStart.next(main);
		ListView list = more.findViewById(R.id.lv_more);
		// Row 1 of More is Settings.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		return AppStart.next(more);
	}

	/** Settings → back → More → back → the weather tab. */
	static MainActivity backToMain(Activity settings) {
		settings.findViewById(R.id.ibtn_back_settings).performClick();
		Activity more = AppStart.next(settings);
		more.findViewById(R.id.ibtn_back_more).performClick();
		return (MainActivity) AppStart.next(more);
	}

	@SuppressWarnings("unchecked")
	static String city(ListView list, int row) {
		// Null past the last row, so callers can probe beyond the list.
		return row < list.getAdapter().getCount() ? (String) ((HashMap<String, Object>) list.getAdapter().getItem(row)).get("city") : null;
	}
}
