/*
 * Plays a clip full screen twice through the video route with listener=true and reads the event
 * the page gets through __video_listener_internal. The first run ends on its own and reports
 * 'finish'. The second run is left with back part of the way in and reports the time reached,
 * after which the video activity is destroyed.
 */
package com.brisalio.autour.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brisalio.autour.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The video player, from the app's start, through the local server's video call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalApi.PageScripts.class)
public class VideoTest extends LocalApi.Case
{
	@Test
	public void videoPlaysFullScreenAndThePageHearsItsEndOrWhereItWasLeft() throws Exception
	{
		assertEquals("200 ", app.get("video?src=media/kitchen.mp4&listener=true"));
		assertTrue(app.host.top() instanceof VideoPlayerActivity);
		assertTrue(app.host.waitForActivity(AutourWebActivity.class, 5000));
		// Once the clip finishes, both time and duration read 1.000000.
		assertEquals(1, LocalApi.scripts("__video_listener_internal({ 'event' : 'finish', 'time' : 1.000000, 'duration' : 1.000000})").size());

		assertEquals("200 ", app.get("video?src=media/kitchen.mp4&listener=true"));
		VideoPlayerActivity video = (VideoPlayerActivity) app.host.top();
		app.host.pass(300);
		app.host.back();
		assertTrue(app.host.top() instanceof AutourWebActivity);
		// Index 1 is the second listener call, the one from the back press. The regex extracts its
		// time, which must lie strictly between 0.1 and 0.9 of the 1.0 duration.
		String back = LocalApi.scripts("__video_listener_internal").get(1);
		float left = Float.parseFloat(back.replaceAll(".*'time' : ([0-9.]+),.*", "$1"));
		assertTrue(back, left > 0.1f && left < 0.9f && back.endsWith("'duration' : 1.000000})"));
		assertTrue(video.isDestroyed());
	}
}
