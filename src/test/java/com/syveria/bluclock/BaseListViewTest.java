/*
 * Drives a BaseListView with an empty adapter through one pull gesture made of raw touch events,
 * then checks its scroll offset while it is pulled and again after release.
 */
package com.syveria.bluclock;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import com.syveria.bluclock.customView.BaseListView;
import com.syveria.bluclock.host.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shared pull-to-rebound list: pulled past its top by half the finger's way, then springing back. */
@RunWith(RobolectricTestRunner.class)
public class BaseListViewTest {

	@Test
	public void anEmptyListIsPulledDownAndSpringsBack() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		BaseListView list = new BaseListView(a);
		list.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1));
		a.setContentView(list);
		AppStart.idle(1);
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
		// The finger moves 200 px down, from y=100 to y=300. Half of that, 100, shows up as a
		// scroll of -100, which is negative because the content is pulled below its top.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 300, 0));
		assertEquals(-100, list.getScrollY());
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 300, 0));
		// One idle second after the finger lifts gives the rebound time to settle back at scroll
		// 0.
		AppStart.idle(1);
		assertEquals(0, list.getScrollY());
	}
}
