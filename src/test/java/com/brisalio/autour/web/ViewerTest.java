/*
 * Drives the ImageScroller viewer through viewer route requests and synthetic touches. It checks
 * the mapping from image to screen coordinates that screenX and screenY give after fitting, a
 * double-tap zoom and a drag. It then swaps the source for a full local-server URL and shows that
 * both visible=false and free detach the view.
 */
package com.brisalio.autour.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brisalio.autour.Hosts;
import com.brisalio.autour.web.ui.ImageScroller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The full-frame image viewer, from the app's start, through the local server's viewer calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest extends LocalApi.Case
{
	/**
	 * Down time and event time are both set to the caller's time, so the caller controls the
	 * spacing between events. Idling after each event lets the gesture handling run before the
	 * next event arrives.
	 */
	private void touch(View v, int action, long time, float x, float y)
	{
		v.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
		app.host.idle();
	}

	@Test
	public void viewerShowsAStoredImageFullFramePansZoomsAndHides() throws Exception
	{
		// init comes first; the second request then supplies the frame and an image path relative
		// to the content.
		assertEquals("200 ", app.get("viewer?init=true"));
		assertEquals("200 ", app.get("viewer?visible=true&x=0&y=0&width=320&height=470&src=./images/market.png"));
		ImageScroller viewer = LocalApi.find(app.web.getWindow().getDecorView(), ImageScroller.class);
		assertTrue(app.host.waitFor(() -> viewer.getDrawable() != null, 5000));
		// One step lets the fitted layout apply before any coordinates are read.
		app.host.step();
		// 4:3 fitted to the taller frame's width, centred
		float w = viewer.getDrawable().getIntrinsicWidth(), h = viewer.getDrawable().getIntrinsicHeight();
		// The image is fitted to the width, so image x 0 maps to 0 and x w maps to the view's
		// width. Centring makes top plus bottom equal the height. For example, a 4:3 image in
		// 320x470 is 240 high, so its top is 115 and its bottom 355, and 115 + 355 = 470.
		assertEquals(0f, viewer.screenX(0), 1f);
		assertEquals(viewer.getWidth(), viewer.screenX(w), 1f);
		assertEquals(viewer.getHeight(), viewer.screenY(0) + viewer.screenY(h), 2f);

		// a double tap zooms in, a drag pans
		long t = SystemClock.uptimeMillis();
		// Two taps at the frame's centre, 150 apart in time, form a double tap that zooms straight
		// to maxZoomScale.
		touch(viewer, MotionEvent.ACTION_DOWN, t, 160, 235);
		touch(viewer, MotionEvent.ACTION_UP, t + 50, 160, 235);
		touch(viewer, MotionEvent.ACTION_DOWN, t + 150, 160, 235);
		touch(viewer, MotionEvent.ACTION_UP, t + 200, 160, 235);
		assertEquals(viewer.maxZoomScale(), viewer.zoomScale(), 0.001f);
		float x = viewer.screenX(w / 2);
		// The drag moves 100 screen pixels left, from 200 to 100. The tolerance in the next check
		// is zoomScale because, zoomed in, one image pixel spans that many screen pixels.
		touch(viewer, MotionEvent.ACTION_DOWN, t + 1000, 200, 235);
		touch(viewer, MotionEvent.ACTION_MOVE, t + 1050, 150, 235);
		touch(viewer, MotionEvent.ACTION_MOVE, t + 1100, 100, 235);
		touch(viewer, MotionEvent.ACTION_UP, t + 1150, 100, 235);
		// the image moves by whole image pixels
		assertEquals(x - 100, viewer.screenX(w / 2), viewer.zoomScale());

		// an image at a full URL of the local server
		android.graphics.drawable.Drawable market = viewer.getDrawable();
		assertEquals("200 ", app.get("viewer?src=http://localhost:" + Hosts.http_local_port() + LocalApi.PREVIEW + "images/cheese.png"));
		assertTrue(app.host.waitFor(() -> viewer.getDrawable() != market, 5000));
		assertEquals(viewer.getDrawable().getIntrinsicWidth(), viewer.getDrawable().getIntrinsicHeight());
		// visible=false detaches the viewer outright, with a null parent, rather than only hiding
		// it. Showing it again and then freeing it detaches it again.
		assertEquals("200 ", app.get("viewer?visible=false"));
		assertNull(viewer.getParent());
		assertEquals("200 ", app.get("viewer?visible=true&x=0&y=0&width=320&height=470"));
		assertEquals("200 ", app.get("viewer?free=true"));
		assertNull(viewer.getParent());
	}
}
