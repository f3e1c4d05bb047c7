/*
 * Checks what the weather tab shows for London after a start and that a later launch shows the
 * stored weather with the server gone. It also checks that refresh fetches again and, on failure,
 * keeps the old weather with a tip, and how the stored fetch time sets the label and the automatic
 * refetch. The fetch time lives in the "weather" preferences under "time", so tests move it back
 * to make a fetch look older.
 */
package com.syveria.bluclock;

import static com.syveria.bluclock.WeatherSteps.prefs;
import static com.syveria.bluclock.WeatherSteps.startWithWeather;
import static com.syveria.bluclock.WeatherSteps.stopServer;
import static com.syveria.bluclock.WeatherSteps.text;
import static com.syveria.bluclock.WeatherSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.view.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The weather tab (London from the weather server stand-in), its cache and refresh. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTabTest {

	private static int resId(View v) {
		// Robolectric's shadow gives the resource id a drawable was made from. Image views are
		// checked by their image, other views by their background.
		return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void tabShowsLocatedCityWeatherAndTheCacheAtNextStart() throws Exception {
		MainActivity main = startWithWeather();
		assertEquals("London", text(main, R.id.tv_city_weather));
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_locationcity_weather).getVisibility());
		assertEquals("Updated just now", text(main, R.id.tv_updateTime));
		List<String> weeks = Arrays.asList(main.getResources().getStringArray(R.array.weeks));
		int today = weeks.indexOf(text(main, R.id.tv_week_weather));
		assertTrue(today >= 0);
		int[] dayViews = { R.id.tv_forecastWeek1_weather, R.id.tv_forecastWeek2_weather, R.id.tv_forecastWeek3_weather,
				R.id.tv_forecastWeek4_weather };
		int[] tempViews = { R.id.tv_forecastTemp1_weather, R.id.tv_forecastTemp2_weather, R.id.tv_forecastTemp3_weather,
				R.id.tv_forecastTemp4_weather };
		int[] iconViews = { R.id.iv_forecastPic1_weather, R.id.iv_forecastPic2_weather, R.id.iv_forecastPic3_weather,
				R.id.iv_forecastPic4_weather };
		String[] temps = { "10°～17°", "11°～18°", "8°～15°", "9°～16°" };
		// cities.csv London: days 1-4 have AccuWeather icons 12, 3, 18, 6 = app codes 14, 26, 15, 28
		int[] icons = { R.mipmap.forecast14, R.mipmap.forecast26, R.mipmap.forecast15, R.mipmap.forecast28 };
		for (int d = 0; d < 4; d++) {
			// Forecast rows start tomorrow, so row d holds weekday (today+d+1) mod 7, wrapping
			// past the end of the week.
			assertEquals(weeks.get((today + d + 1) % 7), text(main, dayViews[d]));
			assertEquals(temps[d], text(main, tempViews[d]));
			assertEquals(icons[d], resId(main.findViewById(iconViews[d])));
		}
		assertEquals("14°", text(main, R.id.tv_curTemp_weather));
		assertEquals("16°", text(main, R.id.tv_currentMax_weather));
		assertEquals("9°", text(main, R.id.tv_currentMin_weather));
		assertEquals("72%", text(main, R.id.tv_details2_weather));
		assertEquals("16.1km", text(main, R.id.tv_details3_weather));
		assertEquals("18.5km/h WSW Level 3", text(main, R.id.tv_details4_weather));
		assertEquals("1012.4hPa", text(main, R.id.tv_details5_weather));
		// today: AccuWeather 7 (cloudy) = app code 30, in the cloudy row of bg_code
		assertEquals(R.mipmap.w30, resId(main.findViewById(R.id.iv_weatherPic_weather)));
		assertEquals(R.mipmap.cloudy, resId(main.findViewById(R.id.rl_main)));

		// The server is stopped and not replaced, and launch() does not call prepareDevice(), so
		// this start can only show the stored weather.
		stopServer();
		MainActivity again = AppStart.launch();
		assertTrue(waitFor(() -> "14°".equals(text(again, R.id.tv_curTemp_weather))));
		assertEquals("London", text(again, R.id.tv_city_weather));
		assertEquals("1012.4hPa", text(again, R.id.tv_details5_weather));
	}

	@Test
	public void refreshFetchesAgainAndWithTheServerDownTipsAndKeepsTheWeather() throws Exception {
		MainActivity main = startWithWeather();
		long fetched = prefs().getLong("time", 0);
		// Moving the stored time back an hour makes the old fetch stale, and any new save then
		// writes a time at or after the original one.
		prefs().edit().putLong("time", fetched - 60 * 60000L).commit();
		View refresh = main.findViewById(R.id.ibtn_refresh_weather);
		refresh.performClick();
		// the fetch is saved first and shown after, so both are waited for before the next tap
		assertTrue(waitFor(() -> prefs().getLong("time", 0) >= fetched && refresh.getAnimation() == null));
		assertEquals("Updated just now", text(main, R.id.tv_updateTime));

		stopServer();
		ShadowToast.reset();
		refresh.performClick();
		// The animation is the spinning refresh icon, and it is cleared once the failed fetch
		// ends.
		assertNotNull(refresh.getAnimation());
		assertTrue(waitFor(() -> ShadowToast.showedToast(main.getString(R.string.tip_location_weather))));
		assertNull(refresh.getAnimation());
		assertEquals("London", text(main, R.id.tv_city_weather));
		assertEquals("14°", text(main, R.id.tv_curTemp_weather));
		assertEquals("10°～17°", text(main, R.id.tv_forecastTemp1_weather));
		// The failed fetch leaves the stored current weather in place.
		assertNotNull(prefs().getString("currentWeather", null));
	}

	/** The age of the stored weather: "updated N ago" and whether the tab fetches again (after 29 min). */
	@Test
	public void storedWeatherAgeSetsTheLabelAndTheRefetch() throws Exception {
		startWithWeather();
		stopServer();
		long fetched = prefs().getLong("time", 0);
		// 130 min is shown as 2 h, with whole hours cut down. 4320 min is 72 h, but the label
		// stops at 24 h. Only the 20 min case is under the 29 min limit, so only it starts no
		// refetch.
		String[][] cases = { { "20", "Updated 20 min ago", "no" }, { "130", "Updated 2 h ago", "yes" },
				{ "4320", "Updated 24 h ago", "yes" } };
		for (String[] c : cases) {
			prefs().edit().putLong("time", fetched - Long.parseLong(c[0]) * 60000L).commit();
			MainActivity main = AppStart.launch();
			assertTrue(c[1], waitFor(() -> c[1].equals(text(main, R.id.tv_updateTime))));
			assertEquals(c[0], "yes".equals(c[2]), main.findViewById(R.id.ibtn_refresh_weather).getAnimation() != null);
			// With the server down, the cached 14° stays shown whatever the age.
			assertEquals("14°", text(main, R.id.tv_curTemp_weather));
		}
	}
}
