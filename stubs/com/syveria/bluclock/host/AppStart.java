/*
 * The start: a stand-in for the Android device that runs BluClock. It boots the app in Robolectric the way
 * Android does (MyApplication from the manifest, then the manifest's launcher activity), answers the first-run
 * consent dialog with Agree, opens MainActivity and saves what each screen shows as a PNG under target/.
 * The device's part is played by Robolectric's shadows: Bluetooth on, permissions granted, a network position
 * (London), the weather server stand-in (WeatherServer on 127.0.0.1) and one clock stand-in advertising.
 * Run it with: mvn -q test-compile exec:exec@start
 * The tests use prepareDevice() and launch() to start the app the same way.
 */
package com.syveria.bluclock.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.syveria.bluclock.R;
import com.syveria.bluclock.view.LogoActivity;
import com.syveria.bluclock.view.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import util.PrefsUtil;
import util.WeatherTool;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppStart.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The weather server stand-in, started once per JVM by prepareDevice(). */
	public static WeatherServer weatherServer;

	@Test
	public void start() throws IOException {
		prepareDevice();
		ClockStandIn clock = new ClockStandIn("C0:FF:EE:00:00:01", 2, "BluClock");
		clock.startAdvertising(3000);
		Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		Dialog consent = ShadowDialog.getLatestDialog();
		if (consent != null && consent.isShowing()) {
			save(consent.getWindow().getDecorView(), "start-1-consent.png");
			consent.getWindow().findViewById(R.id.bt_yes_toast1).performClick();
		}
		Activity main = next(logo);
		save(main.getWindow().getDecorView(), "start-2-weather.png");
		((ViewPager) main.findViewById(R.id.ViewPager_main)).setCurrentItem(1, false);
		idle(1);
		save(main.getWindow().getDecorView(), "start-3-devices.png");
		System.out.println("BluClock started: " + main.getClass().getSimpleName() + "; screens saved under target/");
	}

	/**
	 * Plays the device's part: Bluetooth on, the app's permissions granted, GPS and network location on with
	 * a position in London, and the weather server stand-in answering on 127.0.0.1 in place of the real host.
	 */
	public static void prepareDevice() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location london = new Location(LocationManager.NETWORK_PROVIDER);
		london.setLatitude(51.5072);
		london.setLongitude(-0.1276);
		london.setTime(System.currentTimeMillis());
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, london);
		if (weatherServer == null) {
			weatherServer = WeatherServer.start(0);
		}
		WeatherTool.BASE_URL = weatherServer.baseUrl();
	}

	/** Starts the launcher activity as Android does and returns MainActivity (consent given before). */
	public static MainActivity launch() {
		PrefsUtil.putBoolean(RuntimeEnvironment.getApplication(), "privacy", true);
		return (MainActivity) next(Robolectric.buildActivity(LogoActivity.class).setup().get());
	}

	/** Lets the main looper run for the given seconds of device time. */
	public static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Waits two seconds, then builds and starts the activity that the given one started. */
	public static Activity next(Activity from) {
		idle(2);
		Intent next = shadowOf(from).getNextStartedActivity();
		Activity started = Robolectric.buildActivity(classOf(next), next).setup().get();
		idle(3);
		return started;
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Draws a view as the screen shows it (1080x1920) into target/NAME. */
	static void save(View view, String name) throws IOException {
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
