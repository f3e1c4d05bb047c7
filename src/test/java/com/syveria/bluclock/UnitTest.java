/*
 * Checks that choosing imperial on the unit screen changes the Settings label and redraws the
 * weather tab in °F, miles, mph and inHg, and that the unit screen passes keys other than back
 * through. AppStart.next builds each screen from the Intent that the previous screen started.
 */
package com.syveria.bluclock;

import static com.syveria.bluclock.WeatherSteps.backToMain;
import static com.syveria.bluclock.WeatherSteps.openSettings;
import static com.syveria.bluclock.WeatherSteps.startWithWeather;
import static com.syveria.bluclock.WeatherSteps.text;
import static com.syveria.bluclock.WeatherSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.RadioButton;

import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings → Unit → °F/mi, and the weather tab redraws in it. */
@RunWith(RobolectricTestRunner.class)
public class UnitTest {

	@Test
	public void imperialUnitRedrawsTheTab() throws Exception {
		MainActivity main = startWithWeather();
		Activity settings = openSettings(main);
		// A fresh start shows metric, so the later °F shows the choice was applied.
		assertEquals("°C", text(settings, R.id.tv_unit_settings));
		settings.findViewById(R.id.rl_unit_settings).performClick();
		Activity unit = AppStart.next(settings);
		assertTrue(((RadioButton) unit.findViewById(R.id.rbtn_me_unit)).isChecked());
		unit.findViewById(R.id.rbtn_im_unit).performClick();
		unit.findViewById(R.id.ibtn_back_unit).performClick();
		settings = AppStart.next(unit);
		assertEquals("°F", text(settings, R.id.tv_unit_settings));
		MainActivity tab = backToMain(settings);
		// The redraw comes after the return to the tab, hence the wait. London's 14 °C is 57.2 °F,
		// shown as 57, and 16 °C gives 60.8, shown as 60, so fractions are cut off.
		assertTrue(waitFor(() -> "57°".equals(text(tab, R.id.tv_curTemp_weather))));
		assertEquals("60°", text(tab, R.id.tv_currentMax_weather));
		assertEquals("48°", text(tab, R.id.tv_currentMin_weather));
		assertEquals("50°～62°", text(tab, R.id.tv_forecastTemp1_weather));
		assertEquals("46°～59°", text(tab, R.id.tv_forecastTemp3_weather));
		assertEquals("10.0mi", text(tab, R.id.tv_details3_weather));
		// 18.5 km/h is about 11.49 mph, shown as 11.4, and 1012.4 hPa is about 29.896 inHg, shown
		// as 29.89.
		assertEquals("11.4mph WSW Level 3", text(tab, R.id.tv_details4_weather));
		assertEquals("29.89inHg", text(tab, R.id.tv_details5_weather));
	}

	@Test
	public void keysOtherThanBackAreLeftToTheSystem() throws Exception {
		Activity settings = openSettings(startWithWeather());
		settings.findViewById(R.id.rl_unit_settings).performClick();
		Activity unit = AppStart.next(settings);
		// A false return means the key was not consumed, and the screen stays open.
		assertFalse(unit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(unit.isFinishing());
	}
}
