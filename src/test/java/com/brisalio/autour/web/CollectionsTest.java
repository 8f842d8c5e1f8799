/*
 * Exercises the app's embedded favorites, recents, list and language-change routes through
 * LocalApi, which starts the app on the shipped content and returns each answer as the status, a
 * space and the body. start kills any leftover process, launches the app and reads the uids of the
 * cheese and bakery stops, which the calls pass as ids. restart does what stop and start do in the
 * middle of a test, so what is checked after it must have been stored.
 */
package com.brisalio.autour.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.brisalio.autour.S;
import com.brisalio.autour.db.CollectionHandler;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.Platform;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.HostProcess;

/**
 * Favorites, recents, list and changing language from a page: the embedded routes of
 * the running app's local server, as the page calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest
{
	private LocalApi app;
	private long cheese, bakery;

	@Before
	public void start() throws Exception
	{
		HostProcess.kill();
		app = new LocalApi();
		// Read after LocalApi reached the web page, when the shipped content is stored.
		cheese = Datastore.getVersionByName("cheese", Stop.class).uid;
		bakery = Datastore.getVersionByName("bakery", Stop.class).uid;
	}

	@After
	public void stop()
	{
		app.stop();
		HostProcess.kill();
	}

	@Test
	public void favoritesAddQueryRemoveClearAndLastAcrossRestart() throws Exception
	{
		// Changes are answered with 200 and an empty body; only queries answer true or false.
		assertEquals("200 ", app.get("favorites?action=add&id=" + cheese));
		assertEquals("200 true", app.get("favorites?action=query&id=" + cheese));
		assertEquals("200 false", app.get("favorites?action=query&id=" + bakery));
		restart();
		assertEquals("200 true", app.get("favorites?action=query&id=" + cheese));
		assertEquals("200 ", app.get("favorites?action=remove&id=" + cheese));
		assertEquals("200 false", app.get("favorites?action=query&id=" + cheese));
		app.get("favorites?action=add&id=" + bakery);
		assertEquals("200 ", app.get("favorites?action=clear&id=0"));
		assertEquals("200 false", app.get("favorites?action=query&id=" + bakery));
		// An add with id 0 is refused with 400, while a clear accepts id 0 or no id at all.
		assertEquals(400, status(app.get("favorites?action=add&id=0")));
		// a clear without an id
		app.get("favorites?action=add&id=" + bakery);
		assertEquals("200 ", app.get("favorites?action=clear"));
		assertEquals("200 false", app.get("favorites?action=query&id=" + bakery));
	}

	@Test
	public void recentsAddAndClearAndLastAcrossRestart() throws Exception
	{
		assertEquals("200 ", app.get("recents?action=add&id=" + cheese));
		restart();
		// Each recents entry holds the stop's id as first.
		assertEquals(1, CollectionHandler.get_recents().size());
		assertEquals(cheese, (long) CollectionHandler.get_recents().get(0).first);
		assertEquals("200 ", app.get("recents?action=clear&id=0"));
		assertTrue(CollectionHandler.get_recents().isEmpty());
	}

	@Test
	public void listGivesFavoritesOrRecentsByOffsetAndLength() throws Exception
	{
		app.get("favorites?action=add&id=" + cheese);
		app.get("favorites?action=add&id=" + bakery);
		assertEquals(2, list("filter=favorites").length());
		// Favorites keep the order they were added in, so offset 1 with length 1 gives the bakery.
		JSONArray second = list("filter=favorites&offset=1&length=1");
		assertEquals(1, second.length());
		assertEquals("bakery", second.getJSONObject(0).getString("name"));

		app.get("recents?action=add&id=" + bakery);
		JSONArray recents = list("filter=recents&offset=0&length=5");
		assertEquals(1, recents.length());
		assertEquals(bakery, recents.getJSONObject(0).getLong("id"));
		// last_viewed is a date and time with seconds, separated by a space.
		assertTrue(recents.getJSONObject(0).getString("last_viewed").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// Only favorites and recents are accepted as filters.
		assertEquals(400, status(app.get("list?filter=stops")));
	}

	@Test
	public void changingLanguageAsksThenRestartsIntoLanguageSelection()
	{
		// The route answers at once and only then shows its question.
		assertEquals(200, status(app.get("i18n/change")));
		assertTrue(app.host.waitForDialog(5000));
		assertEquals(S.TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART(), shadowOf((AlertDialog) Host.dialog()).getMessage().toString());
		app.host.tapButton(S.NO());
		// NO just closes the question and the page stays.
		assertNull(Host.dialog());
		assertTrue(app.host.top() instanceof AutourWebActivity);

		app.get("i18n/change");
		assertTrue(app.host.waitForDialog(5000));
		app.host.tapButton(S.YES());
		// YES restarts the app into the language list, and French is then downloaded and becomes
		// the active language.
		assertTrue(app.host.waitFor(() -> Host.dialog() instanceof AlertDialog
				&& S.CHOOSE_LANGUAGE().equals(String.valueOf(shadowOf((AlertDialog) Host.dialog()).getTitle())), 20000));
		app.host.tapItem(1); // Français
		assertTrue(app.host.waitForDialog(20000));
		app.host.tapButton(S.YES());
		assertTrue(app.host.waitFor(() -> app.host.top() instanceof AutourWebActivity && Host.dialog() == null
				&& "fr".equals(Datastore.get_active_snapshot().language), 20000));
		FileVersion welcome = Datastore.get_file("media/welcome_fr.mp3");
		assertTrue(Platform.getFile(welcome.get_path()).exists());
	}

	/** The app's process ends and it starts again. */
	private void restart() throws Exception
	{
		app.stop();
		HostProcess.kill();
		app = new LocalApi();
	}

	private JSONArray list(String query) throws Exception
	{
		String answer = app.get("list?" + query);
		assertEquals(200, status(answer));
		// Skips the three-digit status and the space before the JSON body.
		return new JSONArray(answer.substring(4));
	}

	private static int status(String answer)
	{
		// The first three characters are the status; an answer made from an exception's text has
		// none and fails to parse here.
		return Integer.parseInt(answer.substring(0, 3));
	}
}
