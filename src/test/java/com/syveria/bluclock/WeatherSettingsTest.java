/*
 * Checks that Settings shows the unit and the located city, and that each tap on the switch flips
 * the background-update choice both in the "weather" preferences and in the application singleton.
 */
package com.syveria.bluclock;

import static com.syveria.bluclock.WeatherSteps.openSettings;
import static com.syveria.bluclock.WeatherSteps.prefs;
import static com.syveria.bluclock.WeatherSteps.startWithWeather;
import static com.syveria.bluclock.WeatherSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Settings screen shows unit and city and switches the background update. */
@RunWith(RobolectricTestRunner.class)
public class WeatherSettingsTest {

	@Test
	public void settingsShowUnitAndCityAndSwitchBackgroundUpdate() throws Exception {
		Activity settings = openSettings(startWithWeather());
		assertEquals("°C", text(settings, R.id.tv_unit_settings));
		assertEquals("London", text(settings, R.id.tv_city_settings));
		// The location icon is shown because London came from the device position.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.iv_location_settings).getVisibility());
		View slip = settings.findViewById(R.id.switch_settings);
		// A touch-up event at (5, 5) is what toggles this switch, so no click is used.
		slip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		// Each read uses the opposite default, so a missing key would fail and the value must have
		// been written.
		assertFalse(prefs().getBoolean("bgUpdate", true));
		assertFalse(MyApplication.getInstance().bgUpdate);
		slip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(prefs().getBoolean("bgUpdate", false));
		assertTrue(MyApplication.getInstance().bgUpdate);
	}
}
