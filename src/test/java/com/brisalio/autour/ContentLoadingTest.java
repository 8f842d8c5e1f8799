/*
 * Drives the app from a cold launch against a local content server whose files each test may edit,
 * then checks the dialogs shown, the requests made and what the Datastore holds afterward. setUp
 * kills any leftover app process, copies stubs/content into a fresh temporary folder and serves
 * that copy, so one test's edits never reach another. Most tests wait for a dialog with
 * waitForMessage and then tap a button or an item. restart ends the process and launches again,
 * keeping what was stored, so a later start can be compared with the first. requests slices the
 * server's log from an index taken before an action, so it counts only the calls made after it.
 */
package com.brisalio.autour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.web.AutourWebActivity;
import com.brisalio.util.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import stubs.ContentServer;
import stubs.Host;
import stubs.HostProcess;

/**
 * Loading content at the app's start: the app from its launcher, through stubs.Host,
 * against stubs.ContentServer serving a copy of stubs/content that each test may change.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentLoadingTest
{
	/**
	 * Upper bound in milliseconds for every wait on the host, so a flow that stalls fails after 20
	 * seconds instead of hanging the run.
	 */
	private static final long WAIT = 20000;

	/**
	 * The rule makes a new folder for each test and removes it afterward, so content edited in one
	 * test starts fresh in the next.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The served copy of stubs/content; edit and the file writes and deletions in the tests change
	 * it in place while the server is running.
	 */
	private File content;
	/**
	 * Started anew for each test; its log holds one string per request, such as a path followed by
	 * the status, which requests copies from a given index.
	 */
	private ContentServer server;
	private Host host;

	@Before
	public void setUp() throws IOException
	{
		// Ends any process left from an earlier test before copying content and starting the
		// server, so each launch begins cold.
		HostProcess.kill();
		content = tmp.newFolder("content");
		// Tests edit this copy, never stubs/content itself.
		copy(new File("stubs/content"), content);
		server = ContentServer.start(content);
	}

	@After
	public void tearDown()
	{
		// host stays null when a test fails before launching, and the server must still be stopped
		// below.
		if (host != null)
			host.quit();
		HostProcess.kill();
		server.stop();
	}

	@Test
	public void firstRunAsksLanguageAndSizeThenStoresContentAndStarts() throws IOException
	{
		// A default locale that is neither en nor fr, the languages in the content's
		// configuration, so the first run asks for the language instead of going straight to the
		// download question as firstRun does.
		Locale.setDefault(Locale.GERMAN);
		host = Host.launch(null);
		waitForMessage(null);
		// host.describe() is the failure message, so a wrong dialog reports what the host was
		// showing.
		assertEquals(host.describe(), S.CHOOSE_LANGUAGE(), shadowOf((AlertDialog) Host.dialog()).getTitle().toString());
		host.tapItem(1); // Français
		String confirm = waitForMessage(null);
		// sized turns the translated question into a pattern that accepts any size of at least 1.0
		// KB, since the exact size depends on the content.
		assertTrue(confirm, confirm.matches(sized(S.DOWNLOAD_IS_NEEDED())));
		host.tapButton(S.YES());
		assertTrue(host.waitForActivity(AutourWebActivity.class, WAIT));
		// The download ran behind a progress dialog; restart resets the shadow's list, so only
		// dialogs from this run count.
		assertTrue(shownProgressDialog());
		assertEquals("fr", Datastore.get_language());
		assertEquals("Le stand de fromages", cheese().i18n.get("fr").title);
		// The stored French audio must have the byte length of the served file; the English one
		// must be absent, since only the chosen language's media is loaded.
		assertEquals(new File(content, "files/media/welcome_fr.mp3").length(), stored("media/welcome_fr.mp3").length());
		assertFalse(stored("media/welcome_en.mp3").exists());
	}

	@Test
	public void laterRunStartsWithoutDownloadThenChecksDeviceAndUpdate()
	{
		firstRun();
		// Index into the server log taken before the restart, so the first run's requests are left
		// out.
		int before = server.log.size();
		restart(null);
		assertTrue(host.waitForActivity(AutourWebActivity.class, WAIT));
		// Waits for at least four requests, then lets half a second pass so that a fifth request
		// would show up and break the exact count below.
		assertTrue(host.waitFor(() -> requests(before).size() >= 4, WAIT));
		host.pass(500);
		List<String> requests = requests(before);
		assertEquals(4, requests.size());
		// The order checked is site, device, site; the fourth request's path is not checked.
		assertTrue(requests.get(0).startsWith("GET /api/site/"));
		assertTrue(requests.get(1).startsWith("GET /api/device?"));
		assertTrue(requests.get(2).startsWith("GET /api/site/"));
		// Content was already stored, so this start shows no progress dialog.
		assertFalse(shownProgressDialog());
	}

	@Test
	public void updateAsksThenDownloadsAndRestartsOnNewContent() throws IOException
	{
		firstRun();
		// Changes the cheese stop's title on the server, so the server now offers newer content
		// than the stored snapshot.
		edit("objects/stops/cheese.json", "The cheese stand", "The new cheese stand");
		restart(null);
		assertTrue(host.waitForActivity(AutourWebActivity.class, WAIT));
		String question = waitForMessage(null);
		// Content is present, so the download is offered as optional rather than needed.
		assertTrue(question, question.matches(sized(S.DOWNLOAD_IS_OPTIONAL())));
		host.tapButton(S.YES());
		// The update restarts into the web activity; waiting on both the top activity and the new
		// title makes sure the reload finished.
		assertTrue(host.waitFor(() -> host.top() instanceof AutourWebActivity && "The new cheese stand".equals(cheese().i18n.get("en").title), WAIT));
		// The active snapshot after the update is the one the server calls production.
		assertEquals(server.productionSnapshot(), Datastore.get_active_snapshot().uid);
	}

	@Test
	public void blobOfWrongLengthLeadsToRetryDialogYesTriesOnceMoreNoFails() throws IOException
	{
		host = Host.launch(null);
		waitForMessage(null);
		// Changes index.html after the first dialog is up, so its length no longer matches what
		// the server announced for it.
		edit("files/index.html", "</html>", "</html>\n<!-- changed since the snapshot -->");
		// The first YES answers the dialog already waited for; each later pass waits for the next
		// dialog, and after the third answer the retry dialog must follow.
		for (int attempt = 0; attempt < 3; attempt++) {
			if (attempt > 0)
				waitForMessage(null);
			host.tapButton(S.YES());
		}
		waitForMessage(S.DOWNLOAD_RETRY());
		// YES on the retry runs the download once more, which again needs a confirmation and fails
		// again.
		host.tapButton(S.YES());
		waitForMessage(null);
		host.tapButton(S.YES());
		waitForMessage(S.DOWNLOAD_RETRY());
		// NO on the second retry ends with the failure message, and back then closes the app.
		host.tapButton(S.NO());
		waitForMessage(S.DOWNLOAD_FAILED());
		host.back();
		assertTrue(host.waitFor(() -> host.top() == null, WAIT));
	}

	@Test
	public void objectThatCannotBeStoredLeadsToRetryDialog() throws IOException
	{
		// A stop object holding only a code, which the app cannot store, so the download fails in
		// the same way as a wrong blob length.
		Files.write(new File(content, "objects/stops/untyped.json").toPath(), "{ \"code\": \"105\" }".getBytes());
		host = Host.launch(null);
		for (int attempt = 0; attempt < 3; attempt++) {
			waitForMessage(null);
			host.tapButton(S.YES());
		}
		waitForMessage(S.DOWNLOAD_RETRY());
	}

	@Test
	public void killedSiteFailsBackQuitsAndNextStartForcesLanguage() throws IOException
	{
		// Marks the site disabled, so the app refuses to run the content and shows the
		// deprecated-version failure.
		edit("site.json", "\"tags\": \"\"", "\"tags\": \"disabled\"");
		host = Host.launch(null);
		waitForMessage(S.DOWNLOAD_FAILED_VERSION_DEPRECATED());
		host.back();
		assertTrue(host.waitFor(() -> host.top() == null, WAIT));
		// Re-enables the site but sets a minimum app version of 99; the search text relies on tags
		// and android_minimum_version sitting side by side in site.json.
		edit("site.json", "\"tags\": \"disabled\", \"android_minimum_version\": \"\"", "\"tags\": \"\", \"android_minimum_version\": \"99\"");
		restart(null);
		waitForMessage(S.DOWNLOAD_FAILED_VERSION_DEPRECATED());
		host.back();
		assertTrue(host.waitFor(() -> host.top() == null, WAIT));
		// With both the tag and the minimum version cleared, the next start after those failures
		// asks for the language again, even though the locale is unchanged.
		edit("site.json", "\"99\"", "\"\"");
		restart(null);
		waitForMessage(null);
		assertEquals(host.describe(), S.CHOOSE_LANGUAGE(), shadowOf((AlertDialog) Host.dialog()).getTitle().toString());
		host.tapItem(0);
		assertTrue(waitForMessage(null).matches(sized(S.DOWNLOAD_IS_NEEDED())));
	}

	@Test
	public void folderWithoutConfigurationHasNoSnapshot()
	{
		// Without configuration.json the server has no snapshot to offer.
		new File(content, "configuration.json").delete();
		host = Host.launch(null);
		waitForMessage(S.DOWNLOAD_FAILED_NO_CONTENT());
	}

	@Test
	public void languageThePlatformLacksIsInvalid() throws IOException
	{
		// Adds German to the content's languages, which the app itself does not provide, so
		// choosing it is reported as an invalid application language.
		edit("configuration.json", "[\"en\", \"fr\"]", "[\"en\", \"fr\", \"de\"]");
		// The SELECT_LANGUAGE extra makes the start show the language list whatever is stored.
		host = Host.launch(new Intent().putExtra(Autour.SELECT_LANGUAGE, true));
		waitForMessage(null);
		host.tapItem(2); // Deutsch
		waitForMessage(S.DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE());
	}

	@Test
	public void languageDroppedByTheContentIsNotSupported() throws IOException
	{
		host = Host.launch(new Intent().putExtra(Autour.SELECT_LANGUAGE, true));
		waitForMessage(null);
		host.tapItem(1); // Français
		waitForMessage(null);
		host.tapButton(S.YES());
		assertTrue(host.waitForActivity(AutourWebActivity.class, WAIT));
		// After French was loaded, the server drops English from its languages.
		edit("configuration.json", "[\"en\", \"fr\"]", "[\"fr\"]");
		restart(new Intent().putExtra(Autour.SELECT_LANGUAGE, true));
		waitForMessage(null);
		host.tapItem(0); // English, from the stored configuration
		// English is no longer offered by the content, so the app asks for a mandatory language
		// change; NO leaves it with no language and it fails.
		waitForMessage(S.DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY());
		host.tapButton(S.NO());
		waitForMessage(S.DOWNLOAD_FAILED_NO_LANGUAGE());
	}

	@Test
	public void adminDialogLoadsProductionStagingHeadAndCustom() throws IOException
	{
		// The production snapshot's number, used both as the expected request and as the label of
		// the custom-snapshot item.
		long production = server.productionSnapshot();
		long chef = Long.parseLong(objectId("objects/stops/chef.json")), spices = Long.parseLong(objectId("objects/stops/spices.json"));
		// Tags for any device that make the start show the admin dialog, with staging, head and a
		// custom snapshot equal to production as choices.
		Files.write(new File(content, "devices.json").toPath(), ("{ \"*\": \"staging,head,snapshot=" + production + "\" }").getBytes());
		// For each pick in the order production, staging, head, custom: whether the chef stop and
		// the spices stop are stored afterward. Staging adds chef, head adds both, and the custom
		// pick returns to production, which has neither.
		boolean[][] present = { { false, false }, { true, false }, { true, true }, { false, false } };
		for (int i = 0; i < present.length; i++) {
			int before = server.log.size();
			if (i == 0)
				host = Host.launch(null);
			else
				restart(null);
			assertTrue(host.waitFor(() -> Host.dialog() instanceof AlertDialog && S.DIALOG_ADMIN_TITLE().equals(String.valueOf(shadowOf((AlertDialog) Host.dialog()).getTitle())), WAIT));
			// No snapshot exists before the first pick, so -1 lets any uid pass the change check
			// below.
			long previous = i == 0 ? -1 : Datastore.get_active_snapshot().uid;
			// Picks the item by its label, not its position, so the list's order does not matter.
			host.tapItem(items().indexOf(new String[] { S.PRODUCTION(), S.STAGING(), S.HEAD(), Long.toString(production) }[i]));
			waitForMessage(null);
			host.tapButton(S.YES());
			// Waits until the web activity is on top with no dialog and the active snapshot
			// differs from the one before this pick.
			assertTrue(host.waitFor(() -> host.top() instanceof AutourWebActivity && Host.dialog() == null
					&& Datastore.get_active_snapshot() != null && Datastore.get_active_snapshot().uid != previous, WAIT));
			// A head pick asks for the site's head by the site's id; the other picks ask for one
			// snapshot by number.
			assertTrue(String.join("\n", requests(before)), requests(before).contains(i == 2 ? "GET /api/site/" + objectId("site/pc_gourmet") + "/head 200"
					: "GET /api/snapshot/" + (i == 1 ? server.stagingSnapshot() : production) + " 200"));
			assertEquals("pick " + i, present[i][0], Datastore.get_version(chef) != null);
			assertEquals("pick " + i, present[i][1], Datastore.get_version(spices) != null);
		}
	}

	@Test
	public void autoUpdateShowsItsDialogAndAnswersTheOthers() throws IOException
	{
		// The auto_update tag makes updates download without asking first.
		Files.write(new File(content, "devices.json").toPath(), "{ \"*\": \"auto_update\" }".getBytes());
		firstRun();
		edit("objects/stops/cheese.json", "The cheese stand", "The new cheese stand");
		restart(null);
		assertTrue(host.waitFor(() -> "The new cheese stand".equals(cheese().i18n.get("en").title)
				&& host.top() instanceof AutourWebActivity && Host.dialog() == null, WAIT));
		List<String> messages = new ArrayList<String>();
		// restart reset the shadow's list, so these are only the dialogs of the updating run.
		for (Dialog d : ShadowDialog.getShownDialogs())
			messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		// The update ran behind the wait and downloading dialogs, and the optional question was
		// never shown.
		assertTrue(messages.toString(), messages.contains(S.PLEASE_WAIT()) && messages.contains(S.DOWNLOADING_DOTS()));
		for (String m : messages)
			assertFalse(messages.toString(), m.matches(sized(S.DOWNLOAD_IS_OPTIONAL())));
	}

	@Test
	public void timersAndChargingStartUpdateChecks() throws IOException
	{
		firstRun();
		edit("objects/stops/cheese.json", "The cheese stand", "The new cheese stand");
		// The device tags are written after the first run, so they reach the app only at the next
		// device check.
		Files.write(new File(content, "devices.json").toPath(), "{ \"*\": \"update_frequency_when_not_charging=30\" }".getBytes());
		int before = server.log.size();
		shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.MINUTES); // the device check
		// At least two requests and a device with tags show that the device check ran.
		assertTrue(host.waitFor(() -> requests(before).size() >= 2 && Datastore.get_active_device().tags.length() > 0, WAIT));
		host.pass(500);
		// The check alone opens no dialog.
		assertNull(host.describe(), Host.dialog());
		// Past the 30 minutes set by the tag, so the update check runs and offers the new content.
		shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.MINUTES); // the update check, not charging
		assertTrue(waitForMessage(null).matches(sized(S.DOWNLOAD_IS_OPTIONAL())));
		// NO declines, so the update is still pending when charging begins.
		host.tapButton(S.NO());
		host.pass(500);
		// A change from discharging to charging starts another update check, which asks again.
		charging(BatteryManager.BATTERY_STATUS_DISCHARGING);
		charging(BatteryManager.BATTERY_STATUS_CHARGING);
		assertTrue(waitForMessage(null).matches(sized(S.DOWNLOAD_IS_OPTIONAL())));
	}

	@Test
	public void selectLanguageExtraAsksAgainAndLoadsTheNewLanguage()
	{
		firstRun();
		restart(new Intent().putExtra(Autour.SELECT_LANGUAGE, true));
		waitForMessage(null);
		assertEquals(host.describe(), S.CHOOSE_LANGUAGE(), shadowOf((AlertDialog) Host.dialog()).getTitle().toString());
		host.tapItem(1); // Français
		waitForMessage(null);
		host.tapButton(S.YES());
		assertTrue(host.waitForActivity(AutourWebActivity.class, WAIT));
		// The forced language list after a first run in English switches the active snapshot to
		// French and loads its media.
		assertEquals("fr", Datastore.get_active_snapshot().language);
		assertTrue(stored("media/welcome_fr.mp3").exists());
	}

	/** A first run in English up to the app. */
	private void firstRun()
	{
		// With a default locale the content offers, the first dialog is the download question, so
		// one YES reaches the app.
		host = Host.launch(null);
		waitForMessage(null);
		host.tapButton(S.YES());
		assertTrue(host.waitForActivity(AutourWebActivity.class, WAIT));
		// Half a second more lets the first run's start-up finish before the test continues.
		host.pass(500);
	}

	private void restart(Intent extras)
	{
		// Quitting then killing the process ends the run while keeping the stored data for the
		// next launch.
		host.quit();
		HostProcess.kill();
		// Clears the record of shown dialogs, so checks after a restart see only the new run's
		// dialogs.
		ShadowDialog.reset();
		host = Host.launch(extras);
	}

	/** Waits for a dialog with a message (the given one, if not null) and returns the message. */
	private String waitForMessage(String message)
	{
		assertTrue(host.describe(), host.waitFor(() -> {
			Dialog d = Host.dialog();
			// ProgressDialog is an AlertDialog, so it must be excluded here or a progress dialog
			// would count as a message.
			if (!(d instanceof AlertDialog) || d instanceof ProgressDialog)
				return false;
			CharSequence m = shadowOf((AlertDialog) d).getMessage();
			// A list dialog, such as the language choice, has no message; it counts as the empty
			// message, so a null wanted message matches it.
			if (m == null)
				m = ((AlertDialog) d).getListView() == null ? null : "";
			return m != null && (message == null || message.contentEquals(m));
		}, WAIT));
		// Read again after the wait, since the lambda's value is not passed out; list dialogs
		// yield the empty string.
		CharSequence m = shadowOf((AlertDialog) Host.dialog()).getMessage();
		return m == null ? "" : m.toString();
	}

	/** The message of a download question, as a pattern with a size of more than 0 KB. */
	private static String sized(String format)
	{
		// For a format like "Download %1$.1f %2$s?", the unit is put in and the whole text quoted
		// as a literal; the number's place then closes the quote, matches digits with no leading
		// zero, a point or comma and one decimal, and reopens it. So 12.5 and 3,0 match, but 0.4
		// does not.
		return java.util.regex.Pattern.quote(format.replace("%2$s", S.KILOBYTES())).replace("%1$.1f", "\\E[1-9][0-9]*[.,][0-9]\\Q");
	}

	private static List<String> items()
	{
		// Labels of the current dialog's list, in adapter order, used to find an admin choice by
		// its text.
		AlertDialog d = (AlertDialog) Host.dialog();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
			items.add(String.valueOf(d.getListView().getAdapter().getItem(i)));
		return items;
	}

	private static boolean shownProgressDialog()
	{
		// Any progress dialog shown since the last reset counts, even one already dismissed.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				return true;
		return false;
	}

	private List<String> requests(int from)
	{
		// Locks the log while copying, since the server adds to it from its own thread; the copy
		// is unaffected by later requests.
		synchronized (server.log) {
			return new ArrayList<String>(server.log.subList(from, server.log.size()));
		}
	}

	private void charging(int status)
	{
		// A sticky broadcast stays available to receivers that register later; idling the host
		// delivers it before the next step.
		Autour.getAndroidApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
		host.idle();
	}

	private static Stop cheese()
	{
		// The stored version of the stop named cheese, read anew on each call so waits see
		// updates.
		return Datastore.getVersionByName("cheese", Stop.class);
	}

	private static File stored(String name)
	{
		FileVersion f = Datastore.get_file(name);
		// Fails with the file's name when no record exists, before any path is built.
		assertNotNull(name, f);
		return Platform.getFile(f.get_path());
	}

	/** The id the content server gives a path: its CRC-32, in 31 bits. */
	private static String objectId(String path)
	{
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(path.getBytes(StandardCharsets.UTF_8));
		// The mask keeps the low 31 bits, so the id is never negative: a CRC of 0xFFFFFFFF gives
		// 2147483647.
		return Long.toString(crc.getValue() & 0x7fffffffL);
	}

	private void edit(String path, String from, String to) throws IOException
	{
		File f = new File(content, path);
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		// A missing search text fails here, so an edit that would do nothing cannot pass silently;
		// every occurrence is replaced.
		assertTrue(path + " holds " + from, text.contains(from));
		Files.write(f.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	private static void copy(File from, File to) throws IOException
	{
		for (File f : from.listFiles()) {
			File t = new File(to, f.getName());
			if (f.isDirectory()) {
				// Makes each folder before copying into it, recursing depth first.
				t.mkdirs();
				copy(f, t);
			} else
				Files.copy(f.toPath(), t.toPath());
		}
	}
}
