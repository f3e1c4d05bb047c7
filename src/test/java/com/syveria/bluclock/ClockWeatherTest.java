package com.syveria.bluclock;

import static com.syveria.bluclock.BtSteps.bytes;
import static com.syveria.bluclock.WeatherSteps.prefs;
import static com.syveria.bluclock.WeatherSteps.startWithWeather;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.WeatherTool;

/**
 * The packets the app sends a clock (built as MainActivity and PairingActivity build them,
 * from the weather cache and the stored pressure and trend) carry the weather fetched at start (London, cities.csv).
 */
@RunWith(RobolectricTestRunner.class)
public class ClockWeatherTest {

	@Test
	public void clockPacketsCarryTheFetchedWeather() throws Exception {
		startWithWeather();
		MyApplication state = MyApplication.getInstance();
		// icon 30 (cloudy), 14°, 72%, 1012.4 hPa with trend 0, wind WSW (5) level 3 at 18.5 km/h, 16.1 km, no sun times
		assertArrayEquals(bytes(30, 14, 72, 0xF4, 0x03, 40, 5 << 5 | 3, 18, 0, 50, 16, 10, 0xff, 0xff, 0xff, 0xff),
				WeatherTool.buildCurrentWeatherBytes(state.weatherCache, prefs().getString("pressure", null),
						prefs().getString("rise", null)));
		// today and 4 days: app icon, max, min
		assertArrayEquals(bytes(30, 16, 9, 14, 17, 10, 26, 18, 11, 15, 15, 8, 28, 16, 9),
				WeatherTool.buildForecastBytes(state.weatherCache));
	}
}
