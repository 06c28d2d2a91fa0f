/*
 * Checks TouchImageView's taps together with a LockableViewPager. A double tap zooms from the
 * fitted scale to the maximum and locks paging, a second double tap zooms back and unlocks it, and
 * a lone tap is reported as a single click only after time passes. Each tap is a down/up pair
 * dispatched to the view, followed by advancing the main looper so the view's timed handling runs.
 */
package com.caltefen.snoxter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

	/**
	 * Arrays let the anonymous pager and listener write them. paging holds the last value passed
	 * to setPagingEnabled, clicks[0] counts single clicks and clicks[1] counts double clicks.
	 */
	private final boolean[] paging = {false};
	private final int[] clicks = {0, 0};

	private void tap(TouchImageView v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		// Two taps in a row therefore fall 100 ms of looper time apart, close enough to count as
		// one double tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private float scale(TouchImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		// m[0] is MSCALE_X, the horizontal scale. The assertions take it as the image's zoom.
		return m[0];
	}

	@Test
	public void doubleTapZoomsToTheMaxAndLocksThePagerUntilZoomedBack() {
		Activity act = Robolectric.setupActivity(Activity.class);
		// as from XML: paging starts off
		LockableViewPager pager = new LockableViewPager(act, Robolectric.buildAttributeSet().build()) {
			@Override
			public void setPagingEnabled(boolean enable) {
				paging[0] = enable;
				super.setPagingEnabled(enable);
			}
		};
		TouchImageView v = new TouchImageView(act, Robolectric.buildAttributeSet().build());
		v.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
		// A 200 by 200 view for a 100 by 50 bitmap: fitting the width gives scale 2 (200 / 100),
		// so the fitted image is 200 by 100.
		v.layout(0, 0, 200, 200);
		// The 8 asserted after the double tap is the fitted 2 times this 4.
		v.setMaxZoom(4f);
		v.setPager(pager);
		v.setInterface(new TouchImageView.DoubleClickInterface() {
			public void singleClick() { clicks[0]++; }
			public void doubleClick() { clicks[1]++; }
		});
		// Setting the pager has already switched paging on.
		assertTrue(paging[0]);
		assertEquals(2f, scale(v), 0.01f);

		tap(v);
		tap(v);
		assertFalse(paging[0]);
		assertEquals(8f, scale(v), 0.01f);
		assertEquals(1, clicks[1]);

		tap(v);
		tap(v);
		assertTrue(paging[0]);
		assertEquals(2f, scale(v), 0.01f);
		assertEquals(0, clicks[0]);

		tap(v);
		// A full second of looper time lets the lone tap resolve as a single click rather than
		// wait for a second tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, clicks[0]);
		assertEquals(2, clicks[1]);
	}
}
