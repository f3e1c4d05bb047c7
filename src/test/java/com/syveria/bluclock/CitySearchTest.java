package com.syveria.bluclock;

import static com.syveria.bluclock.WeatherSteps.backToMain;
import static com.syveria.bluclock.WeatherSteps.city;
import static com.syveria.bluclock.WeatherSteps.openSettings;
import static com.syveria.bluclock.WeatherSteps.prefs;
import static com.syveria.bluclock.WeatherSteps.startWithWeather;
import static com.syveria.bluclock.WeatherSteps.text;
import static com.syveria.bluclock.WeatherSteps.waitFor;
import static com.syveria.bluclock.WeatherSteps.waitForTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.view.LocationActivity;
import com.syveria.bluclock.view.MainActivity;
import com.syveria.bluclock.view.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue weather 3: search a city, pick it, then pick the located city (row 0) again. */
@RunWith(RobolectricTestRunner.class)
public class CitySearchTest {

	private static ListView openCityList(Activity from, int id) throws InterruptedException {
		from.findViewById(id).performClick();
		Activity location = AppStart.next(from);
		assertTrue(location instanceof LocationActivity);
		ListView list = location.findViewById(R.id.lv_citys);
		assertTrue(waitFor(() -> "London,England".equals(city(list, 0))));
		return list;
	}

	private static Activity pick(ListView list, int row) {
		list.getAdapter().getView(row, null, list).performClick();
		Activity settings = AppStart.next((Activity) list.getContext());
		assertTrue(settings instanceof SettingsActivity);
		return settings;
	}

	@Test
	public void searchPicksACityAndRowZeroPicksTheLocatedCity() throws Exception {
		MainActivity main = startWithWeather();
		ListView list = openCityList(openSettings(main), R.id.rl_location_settings);
		((EditText) ((Activity) list.getContext()).findViewById(R.id.et_input_location)).setText("par");
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2 && String.valueOf(city(list, 1)).startsWith("Paris,")));
		Activity settings = pick(list, 1);
		assertEquals("Paris", text(settings, R.id.tv_city_settings));
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.iv_location_settings).getVisibility());
		assertFalse(prefs().getBoolean("autoLocation", true));
		MainActivity paris = backToMain(settings);
		waitForTab(paris, "Paris", "17°");
		assertEquals("17°", text(paris, R.id.tv_curTemp_weather));
		assertEquals("61%", text(paris, R.id.tv_details2_weather));
		assertEquals(View.INVISIBLE, paris.findViewById(R.id.iv_locationcity_weather).getVisibility());

		settings = pick(openCityList(paris, R.id.ll_city), 0);
		assertEquals("London", text(settings, R.id.tv_city_settings));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.iv_location_settings).getVisibility());
		assertTrue(prefs().getBoolean("autoLocation", false));
		MainActivity london = backToMain(settings);
		waitForTab(london, "London", "14°");
		assertEquals("14°", text(london, R.id.tv_curTemp_weather));
		assertEquals(View.VISIBLE, london.findViewById(R.id.iv_locationcity_weather).getVisibility());
	}
}
