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
		// The weather arrives on background threads: wait (at most 10 s, real time) until the tab shows it.
		android.widget.TextView temp = main.findViewById(R.id.tv_curTemp_weather);
		for (int i = 0; i < 200 && main.getString(R.string.noData).contentEquals(temp.getText()); i++) {
			try { Thread.sleep(50); } catch (InterruptedException e) { break; }
			idle(0);
		}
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
		newProcess();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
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

	/**
	 * Android starts each run of the app in a new process, but Robolectric keeps one class loader for all the
	 * tests of a JVM, so the app's Bluetooth singletons would carry the last test's scan, link, adapter and
	 * database handle into the next one. This puts them back as a new process has them.
	 */
	private static void newProcess() {
		try {
			bluetooth.scan.BeaconScanner.getInstance().stopScan();
			bluetooth.scan.BeaconScanner.getInstance().results.clear();
			com.syveria.bluclock.bluetoothTool.BluetoothLeController ble =
					com.syveria.bluclock.bluetoothTool.BluetoothLeController.getInstance();
			ble.cancelConnectTimeout();
			ble.gatt = null;
			ble.connected = false;
			ble.failureCount = 0;
			for (String name : new String[] { "initialized", "adapter", "bluetoothManager", "appContext" }) {
				java.lang.reflect.Field f = ble.getClass().getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, "initialized".equals(name) ? Boolean.FALSE : null);
			}
			Class<?> holder = Class.forName("bluetooth.device.DeviceManager$InstanceHolder");
			java.lang.reflect.Field instance = holder.getDeclaredField("INSTANCE");
			instance.setAccessible(true);
			java.lang.reflect.Constructor<bluetooth.device.DeviceManager> make =
					bluetooth.device.DeviceManager.class.getDeclaredConstructor();
			make.setAccessible(true);
			instance.set(null, make.newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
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
		org.robolectric.android.controller.ActivityController<? extends Activity> controller =
				Robolectric.buildActivity(classOf(next), next).setup();
		Activity started = controller.get();
		controllers.put(started, controller);
		idle(3);
		return started;
	}

	/** The controller of each activity next() started (to pause and resume it as Android does). */
	static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> controllers =
			new java.util.WeakHashMap<>();

	@SuppressWarnings("unchecked")
	public static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Draws a view as the screen shows it (1080x1920) into target/NAME. */
	public static void save(View view, String name) throws IOException {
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

	/**
	 * Opens a paired clock the app's own way and returns the LivingroomActivity the app started, built
	 * from the app's own Intent: tapClock(main, clock), then waits (at most 30 s of real time) for the
	 * app to check the password, sync time and weather, read the settings (0x09) and start the screen.
	 */
	public static com.syveria.bluclock.view.LivingroomActivity openClock(MainActivity main, ClockStandIn clock) {
		tapClock(main, clock);
		for (int i = 0; i < 600; i++) {
			waitReal();
			Intent started = shadowOf(main).getNextStartedActivity();
			if (started != null && classOf(started) == com.syveria.bluclock.view.LivingroomActivity.class) {
				org.robolectric.android.controller.ActivityController<com.syveria.bluclock.view.LivingroomActivity> shown =
						Robolectric.buildActivity(com.syveria.bluclock.view.LivingroomActivity.class, started).setup();
				com.syveria.bluclock.view.LivingroomActivity room = shown.get();
				controllers.put(room, shown);
				idle(1);
				return room;
			}
		}
		throw new IllegalStateException("LivingroomActivity not started; the clock saw " + clock.getCommandLog());
	}

	/**
	 * Taps a paired clock on the device tab: answers the start's permission prompts with Yes so the app
	 * scans, stores the clock as pairing does unless it is stored (DeviceManager.addDevice with its
	 * advertised name, password and type; a clock without a password first gets the factory 123456),
	 * lets it advertise, shows the device tab as on a return to it (paused and resumed), waits (at most
	 * 30 s of real time) until the clock is listed online and taps its row.
	 */
	public static void tapClock(MainActivity main, ClockStandIn clock) {
		answerPrompts();
		if (!clock.hasPassword()) {
			clock.setPassword("123456");
		}
		if (new app.ble.db.BleDevicesDao(main).getPassword(clock.getMac()) == null) {
			bluetooth.protocol.BleDevice paired = new bluetooth.protocol.BleDevice();
			paired.setPassword(clock.getPassword());
			paired.setType(clock.getType());
			paired.setError(0);
			paired.setName(new String(clock.getNameBytes(), java.nio.charset.Charset.defaultCharset()));
			paired.setMac(clock.getMac());
			bluetooth.device.DeviceManager.getInstance().addDevice(paired);
		}
		clock.startAdvertising(1000);
		((ViewPager) main.findViewById(R.id.ViewPager_main)).setCurrentItem(1, false);
		if (controllers.containsKey(main)) {
			controllers.get(main).pause().resume();
		}
		android.widget.ListView list = main.findViewById(R.id.lv_devices);
		for (int i = 0; i < 600; i++) {
			waitReal();
			for (int row = 0; list.getAdapter() != null && row < list.getAdapter().getCount(); row++) {
				bluetooth.protocol.BleDevice d = (bluetooth.protocol.BleDevice) list.getAdapter().getItem(row);
				if (clock.getMac().equals(d.getMac()) && d.getDevice() != null && d.getFirstOutline() != 0) {
					list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
					return;
				}
			}
		}
		throw new IllegalStateException("clock not listed online on the device tab");
	}

	/** The user comes back to an activity next() or openClock() started: stopped (unless hide() did), restarted, resumed. */
	public static void show(Activity activity) {
		org.robolectric.android.controller.ActivityController<? extends Activity> c = controllers.get(activity);
		if (((androidx.lifecycle.LifecycleOwner) activity).getLifecycle().getCurrentState()
				.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) {
			c.pause().stop();
		}
		c.restart().resume();
		idle(1);
	}

	/** The user leaves an activity next() or openClock() started for another app or the lock screen (paused, stopped). */
	public static void hide(Activity activity) {
		controllers.get(activity).pause().stop();
		idle(0);
	}

	/** Answers the permission prompts MainActivity shows on its start (location, GPS, Bluetooth) with Yes. */
	public static void answerPrompts() {
		for (int i = 0; i < 5; i++) {
			Dialog prompt = ShadowDialog.getLatestDialog();
			if (prompt == null || !prompt.isShowing() || prompt.findViewById(R.id.bt_yes_toast1) == null) {
				return;
			}
			prompt.findViewById(R.id.bt_yes_toast1).performClick();
			idle(1);
		}
	}

	/** 50 ms of real time (the app's timers and scanner run on real threads), then the main looper. */
	private static void waitReal() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		idle(0);
	}
}
