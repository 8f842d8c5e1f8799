/*
 * Tests the audio player bar through player route requests, reading the Player view, the JSON that
 * action=status returns, and the listener events recorded as page scripts. The first test
 * registers a listener and then walks through load, play, pause, seek, play to the end, free and
 * unregister, in that order. The second test loads a name the content lacks and then a file that
 * is not stored on the device.
 */
package com.brisalio.autour.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.autour.web.ui.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The audio player bar, from the app's start, through the local server's player calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalApi.PageScripts.class)
public class PlayerTest extends LocalApi.Case
{
	/**
	 * Asserts the "200 " prefix, using the whole answer as the failure message, and then parses
	 * the rest as JSON. Its position is in the same units that seek's position parameter takes,
	 * since seeking to 900 reads back as 900.
	 */
	private JSONObject status() throws Exception
	{
		String answer = app.get("player?action=status");
		assertTrue(answer, answer.startsWith("200 "));
		return new JSONObject(answer.substring(4));
	}

	@Test
	public void playerLoadsPlaysPausesSeeksAndTellsThePage() throws Exception
	{
		Player player = app.web.getPlayer();
		// theme=orange shows in the text colour of the time label, which is child 0 of the
		// player's third child. y=400 becomes the top margin inside the FrameLayout parent.
		assertEquals("200 ", app.get("player?theme=orange&showDuration=true&visible=true&x=0&y=400&width=320&height=40&listener=true&action=register"));
		assertTrue(player.getParent() instanceof FrameLayout);
		assertEquals(400, ((FrameLayout.LayoutParams) player.getLayoutParams()).topMargin);
		TextView time = (TextView) ((LinearLayout) player.getChildAt(2)).getChildAt(0);
		assertEquals(0xFFFCA500, time.getCurrentTextColor());

		assertEquals("200 ", app.get("player?action=load&src=" + LocalApi.PREVIEW + "media/welcome_en.mp3"));
		assertTrue(app.host.waitFor(player::isLoaded, 5000));
		assertEquals(1224, status().getInt("duration"));
		// With showDuration=true, child 1 of that same row becomes visible once a file is loaded.
		assertEquals(View.VISIBLE, ((LinearLayout) player.getChildAt(2)).getChildAt(1).getVisibility());

		assertEquals("200 ", app.get("player?action=play"));
		assertTrue(status().getBoolean("playing"));
		// listener=true with action=register is what routes events to the page through
		// window.__player_listener_internal.
		assertEquals(1, LocalApi.scripts("window.__player_listener_internal({'event':'start'});").size());
		assertEquals("200 ", app.get("player?action=pause"));
		JSONObject paused = status();
		assertFalse(paused.getBoolean("playing"));
		assertTrue(paused.getInt("position") > 0);
		assertEquals(1, LocalApi.scripts("{'event':'pause'}").size());
		// After the pause, at least one 'update' event has a time that begins with "0.", so it was
		// sent while under one unit of time.
		assertFalse(LocalApi.scripts("{'event':'update', 'time':0.").isEmpty());

		// Unlike play and pause, seek answers with a JSON body.
		assertTrue(app.get("player?action=seek&position=900").startsWith("200 {"));
		assertEquals(900, status().getInt("position"));
		assertEquals("200 ", app.get("player?action=play"));
		// Playing from 900 runs to the end of the file, which sends a 'stop' event; after that,
		// status reports not playing.
		assertTrue(app.host.waitFor(() -> !LocalApi.scripts("{'event':'stop'}").isEmpty(), 5000));
		assertFalse(status().getBoolean("playing"));

		// free unloads the file and detaches the view. Unregistering the listener still answers
		// 200 after free.
		assertEquals("200 ", app.get("player?action=free"));
		assertFalse(player.isLoaded());
		assertEquals(null, player.getParent());
		assertEquals("200 ", app.get("player?listener=true&action=unregister"));
	}

	@Test
	public void fileNotOnTheDeviceStreamsThroughTheLocalServer() throws Exception
	{
		Player player = app.web.getPlayer();
		// A name the content lacks: the local server answers 404, the player reports an error.
		assertEquals("200 ", app.get("player?action=load&src=media/none.mp3&visible=true"));
		// A fixed pass replaces a wait here because a failed load never makes isLoaded true, and
		// the duration stays 0.
		app.host.pass(500);
		assertFalse(player.isLoaded());
		assertEquals(0, status().getInt("duration"));

		// French content, not stored in English: played from the local server's URL.
		assertEquals("200 ", app.get("player?action=load&src=media/welcome_fr.mp3"));
		assertTrue(app.host.waitFor(player::isLoaded, 5000));
		assertEquals(1224, status().getInt("duration"));
		assertEquals("200 ", app.get("player?action=play"));
		// The position advancing after a short pass shows that playback from the local server's
		// URL really runs.
		app.host.pass(300);
		assertTrue(status().getInt("position") > 0);
	}
}
