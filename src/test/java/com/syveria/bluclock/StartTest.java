/*
 * Checks start-up under Robolectric. LogoActivity shows the consent dialog until it is accepted,
 * records the consent as "privacy" in the "weather" preferences, and then moves on to
 * MainActivity. MainActivity leaves volume keys unhandled and sends Back to the home screen.
 */
package com.syveria.bluclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.view.LogoActivity;
import com.syveria.bluclock.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The first launch asks for consent once; later launches go straight to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void consentOnFirstLaunchOnly() throws Exception {
		AppStart.prepareDevice();
		Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		Dialog consent = ShadowDialog.getLatestDialog();
		assertTrue(consent.isShowing());
		TextView text = consent.getWindow().findViewById(R.id.tv_toast1);
		assertTrue(text.getText().toString(), text.getText().toString()
				.contains("read our User Agreement and Privacy Policy."));
		consent.getWindow().findViewById(R.id.bt_yes_toast1).performClick();
		assertFalse(consent.isShowing());
		// Accepting stores privacy=true, which is what makes the second launch below skip the
		// dialog.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("weather", 0)
				.getBoolean("privacy", false));
		assertTrue(AppStart.next(logo) instanceof MainActivity);

		// Reset so the null check below sees only dialogs raised by the second launch.
		ShadowDialog.reset();
		Activity again = Robolectric.buildActivity(LogoActivity.class).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(MainActivity.class, AppStart.next(again).getClass());
	}

	@Test
	public void mainScreenLeavesVolumeKeysToTheSystemAndBackGoesHome() throws Exception {
		AppStart.prepareDevice();
		MainActivity main = AppStart.launch();
		// false means the activity did not consume the key, so the system still handles the
		// volume.
		assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Back is consumed and starts an intent in the HOME category.
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
