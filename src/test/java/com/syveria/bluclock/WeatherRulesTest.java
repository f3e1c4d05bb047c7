/*
 * Tests the WeatherTool rules without screens: parsing current and forecast JSON into a map under
 * "current" and "forecast", icon mapping, unit and wind conversions, and the clock packets built
 * from such a map. current() and forecast() produce the JSON inputs. weather() builds the map by
 * hand and also puts it into the application singleton.
 */
package com.syveria.bluclock;

import static com.syveria.bluclock.BtSteps.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.weather.model.CurrentWeather;
import app.weather.model.ForecastDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.WeatherTool;

/** The weather rules the jobs rest on: parsing, icon mapping, unit conversions and the clock packets. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {

	private static String current(String temp, String pressure) {
		return "[{\"LocalObservationDateTime\":\"2024-05-01T10:15:00+02:00\",\"WeatherIcon\":3,"
				+ "\"Temperature\":{\"Metric\":{\"Value\":" + temp + "}},\"RelativeHumidity\":65,"
				+ "\"Wind\":{\"Direction\":{\"Degrees\":225},\"Speed\":{\"Metric\":{\"Value\":11.1}}},"
				+ "\"Visibility\":{\"Metric\":{\"Value\":16.1}}" + pressure + "}]";
	}

	/** Five days from 2024-05-01 (a Wednesday) 07:00 device time; day d has icon d+1. */
	private static String forecast() {
		String[] mins = { "-2.6", "-1.6", "-0.6", "1.4", "2.9" };
		String[] maxs = { "-0.2", "0.0", "1.5", "2.0", "3.9" };
		// clear() then set() give 07:00 in the device's own time zone, so each EpochDate converts
		// back to the 2024-05-0N date in whatever zone the test runs.
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2024, Calendar.MAY, 1, 7, 0);
		StringBuilder sb = new StringBuilder("{\"DailyForecasts\":[");
		for (int d = 0; d < 5; d++) {
			sb.append(d > 0 ? "," : "").append("{\"EpochDate\":").append(day.getTimeInMillis() / 1000)
					.append(",\"Temperature\":{\"Minimum\":{\"Value\":").append(mins[d]).append("},\"Maximum\":{\"Value\":")
					.append(maxs[d]).append("}},\"Day\":{\"Icon\":").append(d + 1).append("}}");
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return sb.append("]}").toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void parsesConditionsAndForecast() {
		String pressure = ",\"Pressure\":{\"Metric\":{\"Value\":1013.2}}";
		HashMap<String, Object> map = WeatherTool.buildWeatherMap(current("-0.4", pressure), forecast());
		CurrentWeather cw = (CurrentWeather) map.get("current");
		assertEquals("2024-05-01 10:15", cw.getLastTime());
		assertEquals("2024-05-01", cw.getDate());
		// Weekdays count Sunday as 1, so Wednesday 2024-05-01 is 4.
		assertEquals("4", cw.getWeek());
		// Fractions are cut toward zero: -0.4 gives "0" here and -4.8 gives "-4" below.
		assertEquals("0", cw.getTemp());
		assertEquals("65", cw.getHumidity());
		assertEquals("225", cw.getDirection());
		assertEquals("11.1", cw.getWindSpeed());
		assertEquals("16.1", cw.getVisibility());
		assertEquals("1013.2", cw.getPressure());
		assertEquals("-4", ((CurrentWeather) WeatherTool.buildWeatherMap(current("-4.8", pressure), forecast()).get("current")).getTemp());
		// Without a Pressure field the whole current entry is null.
		assertNull(WeatherTool.buildWeatherMap(current("21.4", ""), forecast()).get("current"));
		assertNull(WeatherTool.buildWeatherMap("[]", "{}").get("current"));
		assertNull(WeatherTool.buildWeatherMap("[]", "{}").get("forecast"));

		List<ForecastDay> days = (List<ForecastDay>) map.get("forecast");
		assertEquals(5, days.size());
		String[] mins = { "-2", "-1", "0", "1", "2" };
		String[] maxs = { "0", "0", "1", "2", "3" };
		for (int d = 0; d < 5; d++) {
			// Day 0 is Wednesday, so (3+0)%7+1 = 4, and day 4 is Sunday, so (3+4)%7+1 = 1.
			assertEquals(String.valueOf((3 + d) % 7 + 1), days.get(d).getWeekIndex());
			assertEquals("2024-05-0" + (d + 1), days.get(d).getDate());
			// Forecast temperatures are cut the same way: -2.6 becomes -2, -0.6 becomes 0 and 2.9
			// becomes 2.
			assertEquals(mins[d], days.get(d).getMinTemp());
			assertEquals(maxs[d], days.get(d).getMaxTemp());
			assertEquals(String.valueOf(d + 1), days.get(d).getIconCode());
		}
		assertEquals("1", WeatherTool.findTodayIcon(cw, days));
		cw.setDate("2024-04-30");
		// With no forecast day on the observation date, the icon falls back to 31 and no today
		// forecast is found, whereas the match on day 0 gave its code 1.
		assertEquals("31", WeatherTool.findTodayIcon(cw, days));
		assertNull(WeatherTool.findTodayForecast(cw, days));
	}

	@Test
	public void observationWeekdayIsTheGregorianOneOnAPhoneSetToThai() {
		java.util.Locale phone = java.util.Locale.getDefault();
		// In Java a th_TH default locale makes Calendar.getInstance() return a Buddhist calendar,
		// yet the weekday must still come out as Wednesday, 4.
		java.util.Locale.setDefault(new java.util.Locale("th", "TH"));
		try {
			String pressure = ",\"Pressure\":{\"Metric\":{\"Value\":1013.2}}";
			assertEquals("4", ((CurrentWeather) WeatherTool.buildWeatherMap(current("9", pressure), forecast()).get("current")).getWeek());
		} finally {
			// The default locale is JVM-wide, so it is restored for the tests that follow.
			java.util.Locale.setDefault(phone);
		}
	}

	@Test
	public void mapsAccuWeatherIconsToAppIcons() {
		// AccuWeather icon 1..44 -> app icon code (w1..w31 / forecast1..31)
		int[] app = { 24, 24, 26, 26, 26, 28, 30, 4, 7, 7, 5, 14, 14, 14, 9, 9, 9, 15, 18, 18, 18, 19, 19, 19, 21, 22, 7, 7,
				21, 1, 2, 6, 25, 25, 27, 27, 29, 29, 14, 14, 9, 9, 18, 19 };
		// All 44 codes are checked against the table, and codes outside it, such as 0 and 45, give
		// 7.
		for (int accu = 1; accu <= 44; accu++) {
			assertEquals("AccuWeather " + accu, app[accu - 1], WeatherTool.getIconCode(String.valueOf(accu)));
		}
		assertEquals(7, WeatherTool.getIconCode("0"));
		assertEquals(7, WeatherTool.getIconCode("45"));
	}

	@Test
	public void convertsUnitsAndWind() {
		// 14 °C is 57.2 °F and -0.5 °C is 31.1 °F, both cut to whole degrees. 16.1 km is about
		// 10.004 mi and keeps one decimal, and 1013 hPa is about 29.91 inHg and keeps two.
		assertEquals("57", WeatherTool.celsiusToFahrenheit("14"));
		assertEquals("31", WeatherTool.celsiusToFahrenheit("-0.5"));
		assertEquals("-40", WeatherTool.celsiusToFahrenheit("-40"));
		assertEquals("6.2", WeatherTool.kmToMiles("10"));
		assertEquals("10.0", WeatherTool.kmToMiles("16.1"));
		assertEquals("29.91", WeatherTool.convertPressureToInHg("1013"));
		// 16.19 becomes 16.1, so the second decimal is dropped, not rounded.
		assertEquals("16.1", WeatherTool.roundToOneDecimal("16.19"));
		String[] dirs = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW" };
		for (int i = 0; i < 16; i++) {
			// There are sixteen sectors of 22.5°. Integer i*45/2 gives 0, 22, 45, 67 and so on,
			// each inside sector i.
			assertEquals(dirs[i], WeatherTool.windDirectionName(dirs, String.valueOf(i * 45 / 2)));
		}
		// N starts at 348.75°, so 349 is N and 348 is NNW. 372 counts as 12°, just past the N–NNE
		// line at 11.25°.
		assertEquals("N", WeatherTool.windDirectionName(dirs, "349"));
		assertEquals("NNW", WeatherTool.windDirectionName(dirs, "348"));
		assertEquals("NNE", WeatherTool.windDirectionName(dirs, "372"));
		int[][] levels = { { 0, 0 }, { 1, 1 }, { 6, 2 }, { 12, 3 }, { 20, 4 }, { 29, 5 }, { 39, 6 }, { 50, 7 }, { 62, 8 },
				{ 75, 9 }, { 89, 10 }, { 103, 11 }, { 118, 12 }, { 134, 13 }, { 150, 14 }, { 167, 15 }, { 184, 16 }, { 202, 17 } };
		for (int[] l : levels) {
			// Each pair is the lowest speed of a level. A speed 0.1 lower must give the level
			// below, and Math.max keeps -0.1 at level 0.
			assertEquals(l[1], WeatherTool.windSpeedLevel(l[0] + ".0"));
			assertEquals(Math.max(0, l[1] - 1), WeatherTool.windSpeedLevel((l[0] - 0.1) + ""));
		}
		int[][] sectors = { { 0, 0 }, { 22, 0 }, { 23, 1 }, { 90, 2 }, { 135, 3 }, { 180, 4 }, { 240, 5 }, { 270, 6 },
				{ 337, 7 }, { 338, 0 } };
		for (int[] s : sectors) {
			// There are eight 45° sectors centred on north: 22 is 0, 23 is 1, and 338 wraps back
			// to 0.
			assertEquals(s[1], WeatherTool.windDirectionIndex(String.valueOf(s[0])));
		}
	}

	private static HashMap<String, Object> weather(String temp, String humidity, String wind, List<ForecastDay> days) {
		CurrentWeather cw = new CurrentWeather();
		cw.setLastTime("2024-05-01 10:15");
		cw.setTemp(temp);
		cw.setHumidity(humidity);
		cw.setWindSpeed(wind);
		cw.setDirection("240");
		cw.setVisibility("9.05");
		HashMap<String, Object> map = new HashMap<>();
		map.put("current", cw);
		map.put("forecast", days);
		MyApplication.getInstance().weatherCache = map;
		MyApplication.getInstance().todayIcon = "7";
		return map;
	}

	@Test
	public void buildsTheClockPackets() {
		assertArrayEquals(bytes(30, 0x85, 99, 0xF5, 0x43, 20, 5 << 5 | 17, 0x2C, 1, 50, 9, 5, 0xff, 0xff, 0xff, 0xff),
				WeatherTool.buildCurrentWeatherBytes(weather("-5", "100", "300.5", null), "1013.2", "1"));
		assertArrayEquals(bytes(30, 127, 40, 0xF5, 0x83, 5, 0xff, 0, 0, 0, 9, 5, 0xff, 0xff, 0xff, 0xff),
				WeatherTool.buildCurrentWeatherBytes(weather("130", "40", "0.0", null), "1013.05", "2"));
		// Empty wind and null pressure leave their bytes at 0xff, and a null map below gives all
		// 16 bytes as 0xff.
		assertArrayEquals(bytes(30, 226, 40, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 9, 5, 0xff, 0xff, 0xff, 0xff),
				WeatherTool.buildCurrentWeatherBytes(weather("-120", "40", "", null), null, "0"));
		byte[] none = bytes(0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff);
		assertArrayEquals(none, WeatherTool.buildCurrentWeatherBytes(null, "1013.2", "0"));

		// today first: five slots of icon, max, min; negative temperatures in sign-magnitude
		List<ForecastDay> days = new ArrayList<>();
		for (int d = 0; d < 5; d++) {
			ForecastDay day = new ForecastDay();
			day.setDate("2024-05-0" + (d + 1));
			day.setWeatherIcon(String.valueOf(d + 1));
			day.setMaxTemperature(String.valueOf(d - 1));
			day.setMinTemperature(String.valueOf(d - 3));
			days.add(day);
		}
		// In the second day's slot, icon 2 maps to 24 as in the icon table, max is 0, and min -2
		// becomes 0x82 in sign-magnitude.
		assertArrayEquals(bytes(24, 0x81, 0x83, 24, 0, 0x82, 26, 1, 0x81, 26, 2, 0, 26, 3, 1),
				WeatherTool.buildForecastBytes(weather("1", "1", "1", days)));
		// the list starts tomorrow: slot 0 stays empty and the fifth day is dropped
		days.remove(0);
		// Re-adding the last day keeps five entries, so the check shows that the extra entry past
		// the fifth slot is ignored.
		days.add(days.get(3));
		assertArrayEquals(bytes(0xff, 0xff, 0xff, 24, 0, 0x82, 26, 1, 0x81, 26, 2, 0, 26, 3, 1),
				WeatherTool.buildForecastBytes(weather("1", "1", "1", days)));
	}
}
