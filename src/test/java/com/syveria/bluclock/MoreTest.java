/*
 * Robolectric tests start the app and open the More screen from the ⋯ button. They check its five
 * rows, the screens the rows start, and where its back controls lead. They also check the About,
 * Help and Privacy screens' content and the consent dialog's two links to the privacy screen.
 * openFromMore reaches the screen of one More row, and nextStarted turns the next started intent
 * into a class so screens are compared by class.
 */
package com.syveria.bluclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.syveria.bluclock.host.AppStart;
import com.syveria.bluclock.view.AboutActivity;
import com.syveria.bluclock.view.HelpActivity;
import com.syveria.bluclock.view.LogoActivity;
import com.syveria.bluclock.view.MainActivity;
import com.syveria.bluclock.view.MoreActivity;
import com.syveria.bluclock.view.PairingActivity;
import com.syveria.bluclock.view.PrivacyActivity;
import com.syveria.bluclock.view.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The More menu (⋯ on both tabs) and the About, Help and Privacy screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/** Starts the app, taps ⋯ on the weather tab and taps the given row of the More menu. */
	private static Activity openFromMore(int row) throws Exception {
		AppStart.prepareDevice();
		MainActivity main = AppStart.launch();
		main.findViewById(R.id.ibtn_more_weather).performClick();
		Activity more = AppStart.next(main);
		ListView list = more.findViewById(R.id.lv_more);
		// Rows follow the labels' order: 2 is About, 3 Help and 4 Privacy policy.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return AppStart.next(more);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Class<?> nextStarted(Activity a) {
		// Idles first so a start posted to the main thread is queued; each call consumes one
		// started intent.
		AppStart.idle(1);
		return classOf(shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private static Class<?> classOf(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Class.forName's checked exception becomes an AssertionError, so an unknown class
			// fails the test.
			throw new AssertionError(e);
		}
	}

	@Test
	public void moreMenuOpensEachScreenAndBackReturnsToMain() throws Exception {
		AppStart.prepareDevice();
		MainActivity main = AppStart.launch();
		main.findViewById(R.id.ibtn_more_weather).performClick();
		Activity more = AppStart.next(main);
		assertTrue(more instanceof MoreActivity);
		ListView list = more.findViewById(R.id.lv_more);
		String[] labels = { "Add device", "Settings", "About", "Help", "Privacy policy" };
		Class<?>[] screens = { PairingActivity.class, SettingsActivity.class, AboutActivity.class,
				HelpActivity.class, PrivacyActivity.class };
		assertEquals(labels.length, list.getAdapter().getCount());
		for (int row = 0; row < labels.length; row++) {
			View item = list.getAdapter().getView(row, null, list);
			assertEquals(labels[row], ((TextView) item.findViewById(R.id.tv_item_more)).getText().toString());
			// Each tap is matched against the next started screen, consumed one at a time, so a
			// row that starts an extra screen fails the next check.
			list.performItemClick(item, row, row);
			assertEquals(screens[row], nextStarted(more));
		}
		// Both the back button and the back key start MainActivity rather than only finishing.
		more.findViewById(R.id.ibtn_back_more).performClick();
		assertEquals(MainActivity.class, nextStarted(more));
		more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class, nextStarted(more));

		((ViewPager) main.findViewById(R.id.ViewPager_main)).setCurrentItem(1, false);
		AppStart.idle(1);
		// The device tab's own ⋯ button (id ibtn_more_mydecive) opens More as well.
		main.findViewById(R.id.ibtn_more_mydecive).performClick();
		assertEquals(MoreActivity.class, nextStarted(main));
	}

	@Test
	public void aboutShowsVersionAndText() throws Exception {
		Activity about = openFromMore(2);
		assertTrue(about instanceof AboutActivity);
		assertEquals("1.0", text(about, R.id.tv_version_about));
		assertEquals(about.getString(R.string.content_about), text(about, R.id.tv_content_about));
		about.findViewById(R.id.ibtn_back_about).performClick();
		assertTrue(about.isFinishing());
		assertEquals(MoreActivity.class, nextStarted(about));
	}

	@Test
	public void helpShowsTheSevenQuestionsAndAnswers() throws Exception {
		Activity help = openFromMore(3);
		String[] q = help.getResources().getStringArray(R.array.question);
		String[] a = help.getResources().getStringArray(R.array.answer);
		int[] qIds = { R.id.tv_q1, R.id.tv_q2, R.id.tv_q3, R.id.tv_q4, R.id.tv_q5, R.id.tv_q6, R.id.tv_q7 };
		int[] aIds = { R.id.tv_a1, R.id.tv_a2, R.id.tv_a3, R.id.tv_a4, R.id.tv_a5, R.id.tv_a6, R.id.tv_a7 };
		// Only the answers' count is asserted; a shorter question array would fail on its index in
		// the loop.
		assertEquals(7, a.length);
		for (int i = 0; i < 7; i++) {
			assertEquals(q[i], text(help, qIds[i]));
			assertEquals(a[i], text(help, aIds[i]));
		}
		help.findViewById(R.id.ibtn_back_help).performClick();
		assertTrue(help.isFinishing());
		assertEquals(MoreActivity.class, nextStarted(help));
	}

	@Test
	public void privacyPageFromConsentLinksAndFromMore() throws Exception {
		AppStart.prepareDevice();
		// setup runs LogoActivity's lifecycle, which shows the consent dialog; its tv_toast1 holds
		// the text with the links.
		Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		TextView consent = ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.tv_toast1);
		Spanned text = (Spanned) consent.getText();
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		// Exactly two clickable spans, in text order: User Agreement, then Privacy Policy.
		assertEquals(2, links.length);
		assertEquals("User Agreement", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
		assertEquals("Privacy Policy", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
		for (ClickableSpan link : links) {
			link.onClick(consent);
			// Each link must start PrivacyActivity; nextStarted consumes that intent, so the
			// second link is checked on its own.
			assertEquals(PrivacyActivity.class, nextStarted(logo));
		}

		Activity privacy = openFromMore(4);
		WebView web = privacy.findViewById(R.id.privacy_web);
		// The page the web view last loaded must be the expected privacy address.
		assertEquals("https://www.vendor.example/privacy/content?privacyType=BluClock",
				shadowOf(web).getLastLoadedUrl());
		View bar = privacy.findViewById(R.id.loading_privacy);
		// The loading bar shows while progress is below 100 and hides once it reaches 100.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		privacy.findViewById(R.id.ibtn_back_privacy).performClick();
		// The back button finishes the privacy screen.
		assertTrue(privacy.isFinishing());
	}
}
