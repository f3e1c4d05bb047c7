/*
 * Exercises the city list that opens from settings or from the weather tab's city row.
 * openCityList waits until row 0 holds the located city, search types into the input box, and pick
 * taps a row and expects the settings screen next. Picking a searched city turns autoLocation off
 * and makes the weather tab show that city, while picking row 0 turns it back on. networkOff
 * clears the active network and broadcasts the change so the app sees it. openAndLeave counts
 * location listeners while the screen is open and again after it is left.
 */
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import util.WeatherTool;

/** Search a city, pick it, then pick the located city (row 0) again; the screen without a fix or a network. */
@RunWith(RobolectricTestRunner.class)
public class CitySearchTest {

	/**
	 * Row 0 reading London,England shows that the list is filled and the located city is in place,
	 * and every test here starts from that city.
	 */
	private static ListView openCityList(Activity from, int id) throws InterruptedException {
		from.findViewById(id).performClick();
		Activity location = AppStart.next(from);
		assertTrue(location instanceof LocationActivity);
		ListView list = location.findViewById(R.id.lv_citys);
		assertTrue(waitFor(() -> "London,England".equals(city(list, 0))));
		return list;
	}

	private static Activity pick(ListView list, int row) {
		// The click goes to a row view made fresh by the adapter, so it fires the click listener
		// the adapter sets on that row.
		list.getAdapter().getView(row, null, list).performClick();
		Activity settings = AppStart.next((Activity) list.getContext());
		assertTrue(settings instanceof SettingsActivity);
		return settings;
	}

	private static void search(ListView list, String text) {
		((EditText) ((Activity) list.getContext()).findViewById(R.id.et_input_location)).setText(text);
	}

	/** The phone loses its network connection, as Android reports it. */
	private static void networkOff() {
		Application app = RuntimeEnvironment.getApplication();
		// A null active network info is how the shadow reports that there is no connection. The
		// CONNECTIVITY_ACTION broadcast lets the app's receivers notice, and idle(0) runs them
		// now.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppStart.idle(0);
	}

	/** Settings → the location screen; after the screen's first location check (1.5 s) it is left with Back. */
	private static void openAndLeave(Activity settings, LocationManager locations, boolean registers) throws Exception {
		settings.findViewById(R.id.rl_location_settings).performClick();
		ActivityController<Activity> location = ClockScreens.started(settings);
		// The wait uses the wall clock, not the looper, so listeners are only counted after the
		// screen's first check has had time to run.
		long checked = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > checked);
		// When registers is true, at least one location update listener must exist; when it is
		// false, there must be none.
		assertEquals(registers, !shadowOf(locations).getLocationUpdateListeners().isEmpty());
		location.get().findViewById(R.id.ibtn_back_location).performClick();
		assertTrue(location.get().isFinishing());
		// After Back, the controller takes the screen through pause, stop and destroy by hand, and
		// no listener may be left once that is done.
		location.pause().stop().destroy();
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	/** Without a fix the screen asks for location updates only when a provider is on, and stops them when left. */
	@Test
	public void locationScreenWithoutAFixAsksForUpdatesOnlyWithAProviderAndStopsOnLeaving() throws Exception {
		Activity settings = openSettings(startWithWeather());
		LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// Both visits have no last known network location, so the screen has no fix, and only the
		// enabled flag differs between them.
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		shadowOf(locations).setLocationEnabled(false);
		openAndLeave(settings, locations, false);
		shadowOf(locations).setLocationEnabled(true);
		openAndLeave(settings, locations, true);
	}

	/** Rows bound while online keep no click once the list shows the offline row. */
	@Test
	public void theOfflineRowIgnoresTaps() throws Exception {
		ListView list = openCityList(openSettings(startWithWeather()), R.id.rl_location_settings);
		Activity location = (Activity) list.getContext();
		search(list, "par");
		// Waiting for two child views as well as two adapter rows makes sure the rows were bound
		// while the phone was still online.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2));
		networkOff();
		search(list, "pari");
		String offline = location.getString(R.string.network_state_location);
		// The later search runs offline, so the list collapses to one row carrying the offline
		// text.
		assertTrue(waitFor(() -> offline.equals(city(list, 0)) && list.getChildCount() == 1));
		// Tapping that row must start nothing, keep the screen open and leave city 0 stored as
		// London,England.
		list.getChildAt(0).performClick();
		AppStart.idle(2);
		assertNull(shadowOf(location).getNextStartedActivity());
		assertFalse(location.isFinishing());
		assertEquals("London,England", WeatherTool.loadCityName(prefs(), 0));
	}

	/** A city picked before the network drops: the tab's refresh for it tips that there is no network. */
	@Test
	public void pickedCityWithTheNetworkDownTipsNoNetwork() throws Exception {
		ListView list = openCityList(openSettings(startWithWeather()), R.id.rl_location_settings);
		search(list, "par");
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
		// Row 1 is the searched city, while row 0 would be the located one.
		Activity settings = pick(list, 1);
		networkOff();
		// Toasts are reset only after the network is off, so the toast checked next must come from
		// the main screen's refresh after returning.
		ShadowToast.reset();
		MainActivity main = backToMain(settings);
		assertTrue(waitFor(() -> ShadowToast.showedToast(main.getString(R.string.tip_network_weather))));
	}

	@Test
	public void searchPicksACityAndRowZeroPicksTheLocatedCity() throws Exception {
		MainActivity main = startWithWeather();
		ListView list = openCityList(openSettings(main), R.id.rl_location_settings);
		((EditText) ((Activity) list.getContext()).findViewById(R.id.et_input_location)).setText("par");
		// Row 1 must already read Paris before it is picked, not merely exist.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2 && String.valueOf(city(list, 1)).startsWith("Paris,")));
		Activity settings = pick(list, 1);
		assertEquals("Paris", text(settings, R.id.tv_city_settings));
		// A searched city hides the location marker in settings and on the weather tab, and stores
		// autoLocation as false.
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.iv_location_settings).getVisibility());
		assertFalse(prefs().getBoolean("autoLocation", true));
		MainActivity paris = backToMain(settings);
		waitForTab(paris, "Paris", "17°");
		assertEquals("17°", text(paris, R.id.tv_curTemp_weather));
		assertEquals("61%", text(paris, R.id.tv_details2_weather));
		assertEquals(View.INVISIBLE, paris.findViewById(R.id.iv_locationcity_weather).getVisibility());

		// This time the list is opened from the weather tab's city row. Row 0 brings back London
		// with its marker and autoLocation true.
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
