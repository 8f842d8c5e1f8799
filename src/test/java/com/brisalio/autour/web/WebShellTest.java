/*
 * Starts the whole app against a ContentServer serving stubs/content and makes HTTP requests to
 * the app's local server from background threads while the host keeps running, as the page would.
 * startApp clears the static shared WebView, launches, accepts the content download prompt when it
 * appears, and keeps the main activity and its WebView. stopApp quits the host and stops the
 * server. The tests cover the served home page, content files by name and by id, app assets and
 * the cache redirect, the data API, embedded calls and the popup browser, and the script
 * interface.
 */
package com.brisalio.autour.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.brisalio.autour.Hosts;
import com.brisalio.autour.S;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import stubs.ContentServer;
import stubs.Host;

/**
 * The web shell: the app from its launcher, through stubs.Host, against stubs.ContentServer,
 * with requests made to the app's local server as its page makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest
{
	/**
	 * The upper bound passed to the host waits in this class. It is large because startApp may
	 * have to download content.
	 */
	private static final long WAIT = 30000;
	/**
	 * LOCAL is the local server's base. ROOT is a full URL too: get opens ROOT paths directly, and
	 * the home page's URL equals ROOT + index.html.
	 */
	private static final String LOCAL = "http://localhost:" + Hosts.http_local_port();
	private static final String ROOT = Hosts.http_root_path();

	private ContentServer server;
	private Host host;
	private AutourWebActivity web;
	/**
	 * The main activity's WebView, found by the depth-first webView search. The shadow's script
	 * interface and evaluated scripts are read through it.
	 */
	private WebView view;

	@Before
	public void startApp() throws Exception
	{
		// a new process: the shared WebView of an earlier run is gone
		Field shared = AutourWebActivity.class.getDeclaredField("sharedWebView");
		shared.setAccessible(true);
		shared.set(null, null);
		server = ContentServer.start(new File("stubs/content"));
		host = Host.launch(null);
		// the content download is asked for on the first start only
		assertTrue(host.waitFor(() -> Host.dialog() != null || host.top() instanceof AutourWebActivity, WAIT));
		// Tapping Yes starts the content download, and the wait that follows lasts until the main
		// activity is on top.
		if (Host.dialog() != null)
			host.tapButton(S.YES());
		assertTrue(host.waitForActivity(AutourWebActivity.class, WAIT));
		web = (AutourWebActivity) host.top();
		view = webView(web.getWindow().getDecorView());
	}

	@After
	public void stopApp()
	{
		host.quit();
		server.stop();
	}

	@Test
	public void homePageLoadsFromLocalServerThenBackAsksThePageWhichFinishes() throws Exception
	{
		// The URL is read only after the splash screen and the loading dialog are gone, once the
		// page has finished its start.
		assertTrue(host.waitFor(() -> !web.isSplashVisible() && !web.isLoadingDialogVisible(), WAIT));
		assertEquals(ROOT + "index.html", view.getUrl());
		// get returns status, content type, body and Location, in that order.
		String[] page = get(ROOT + "index.html");
		assertEquals("200", page[0]);
		assertEquals("text/html", page[1]);
		assertTrue(page[2].contains("<title>PC Gourmet</title>"));

		// Back does not finish the activity; it asks the page through an evaluated script. The
		// activity stays on top until the page calls requestFinish through the script interface.
		host.back();
		assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("if (!hardwareBackButtonPressed()) autour_embedded_api.requestFinish()"));
		assertTrue(web == host.top());
		api("requestFinish");
		assertTrue(host.waitFor(() -> host.top() == null, WAIT));
	}

	@Test
	public void contentFilesByNameAndIdAreDownloadedWhenNotStored() throws Exception
	{
		// Deleting the stored copy forces the local server to fetch the file from ContentServer.
		// Afterwards the file exists again at the same path. Bodies are compared as Latin-1, where
		// each byte maps to one char, so binary files compare exactly.
		String path = Datastore.get_file("media/kitchen.mp4").get_path();
		Platform.deleteFile(path);
		String[] video = get(ROOT + "media/kitchen.mp4");
		assertEquals("200", video[0]);
		assertEquals("video/mp4", video[1]);
		assertEquals(latin1(new File("stubs/content/files/media/kitchen.mp4")), video[2]);
		assertTrue(Platform.fileExists(path));

		// The same content route also accepts a stored file's uid in place of its name.
		String[] image = get(ROOT + "_api/1.1/content/" + Datastore.get_file("images/pin.png").uid);
		assertEquals("200", image[0]);
		assertEquals("image/png", image[1]);
		assertEquals(latin1(new File("stubs/content/files/images/pin.png")), image[2]);

		// An unknown name and an unknown id both give 404.
		assertEquals("404", get(ROOT + "images/none.png")[0]);
		assertEquals("404", get(ROOT + "_api/1.1/content/12345")[0]);
	}

	@Test
	public void appAssetsCacheRedirectAndStoredObjectById() throws Exception
	{
		// /local/file/name serves files from the app's assets folder.
		String[] font = get(LOCAL + "/local/file/name/fonts/Headline.ttf");
		assertEquals("200", font[0]);
		assertEquals(latin1(new File("assets/fonts/Headline.ttf")), font[2]);
		assertEquals("404", get(LOCAL + "/local/file/name/none.js")[0]);

		// The cache route answers 302 to the decoded url. Location can be read because get turns
		// off redirect following.
		String[] cache = get(LOCAL + "/local/cache?url=http%3A%2F%2Fexample.com%2Fa.png");
		assertEquals("302", cache[0]);
		assertEquals("http://example.com/a.png", cache[3]);

		long uid = Datastore.get_file("images/pin.png").uid;
		// The lookup answers with the stored object's JSON, where the slash in the name is escaped
		// as \/.
		String[] object = get(LOCAL + "/a/lookup/pc_gourmet/asset/v/" + uid);
		assertEquals("200", object[0]);
		assertTrue(object[2], object[2].contains("\"id\":" + uid) && object[2].contains("\"name\":\"images\\/pin.png\""));
	}

	@Test
	public void deviceCallsQueriesTagSearchAndFullTextSearch() throws Exception
	{
		// The device and platform routes answer with JSON, and platform differs by API version.
		// The log route does not exist, so it gives 404.
		assertTrue(get(ROOT + "_api/1.1/device")[2].startsWith("{\"udid\":"));
		assertTrue(get(ROOT + "_api/1.1/platform")[2].contains("\"language\":\"en\",\"embedded\":true"));
		assertTrue(get(ROOT + "_api/1.0/platform")[2].contains("\"native\":true"));
		assertEquals("404", get(ROOT + "_api/1.1/log")[0]);

		long uid = Datastore.get_file("images/pin.png").uid;
		// Lookups by id: a known id gives total 1, an unknown id gives 404, and no parameters give
		// 400.
		assertTrue(get(ROOT + "_api/1.1/query?id=" + uid)[2].endsWith("],\"total\":1}"));
		assertEquals("404", get(ROOT + "_api/1.1/query?id=12345")[0]);
		assertEquals("400", get(ROOT + "_api/1.1/query")[0]);
		// Paging with limit 1: offset 0 gives stop 101 and offset 1 gives stop 102, and neither
		// page contains the other code.
		String first = get(ROOT + "_api/1.1/query?type=stop&limit=1")[2];
		String second = get(ROOT + "_api/1.1/query?type=stop&offset=1&limit=1")[2];
		assertTrue(first.contains("\"code\":\"101\"") && !first.contains("\"code\":\"102\""));
		assertTrue(second.contains("\"code\":\"102\"") && !second.contains("\"code\":\"101\""));
		// The tag query finds 2 files, pin.png among them. The lookup tag route must return the
		// same body byte for byte.
		String tagged = get(ROOT + "_api/1.1/query?type=file&tag=mandatory&length=10")[2];
		assertTrue(tagged, tagged.startsWith("{\"query\":\"mandatory\",\"total\":2,") && tagged.contains("images\\/pin.png"));
		assertEquals(tagged, get(LOCAL + "/a/lookup/pc_gourmet/query/tag?filter=file&query=mandatory&length=10")[2]);

		// A prefix query, matched without regard to case, finds both cheese and cheesemaker.
		// exact=true keeps only cheese, and an unknown domain gives 404.
		String prefix = get(ROOT + "_api/1.1/fts?domain=search.fts&query=Chee")[2];
		assertTrue(prefix, prefix.contains("\"cheese\":[") && prefix.contains("\"cheesemaker\":["));
		String exact = get(ROOT + "_api/1.1/fts?domain=search.fts&query=cheese&exact=true")[2];
		assertTrue(exact, exact.startsWith("{\"cheese\":[") && !exact.contains("cheesemaker"));
		assertEquals("404", get(ROOT + "_api/1.1/fts?domain=none.fts&query=cheese")[0]);
	}

	@Test
	public void networkCookiesFlurryThenPopupBrowserGoesBackForwardReloadsAndCloses() throws Exception
	{
		assertEquals("{\"status\":\"on\"}", get(ROOT + "_api/1.1/embedded/network/status")[2]);
		CookieManager.getInstance().setCookie("http://market.test", "visit=1");
		assertEquals("200", get(ROOT + "_api/1.1/embedded/delete_cookies?domain=market.test")[0]);
		// delete_cookies removes the cookies of the given domain from the shared CookieManager.
		assertFalse(CookieManager.getInstance().getCookie("http://market.test").contains("visit=1"));
		get(ROOT + "_api/1.1/embedded/flurry?action=log_event&event_name=opened&page=home");
		// The flurry call's event and parameters appear as a FlurryAgent log line.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.equals("event opened {page=home}")));

		// The popup route needs a uri and answers 400 without one. With a uri it opens WebActivity
		// on that page.
		assertEquals("400", get(ROOT + "_api/1.1/embedded/popup")[0]);
		assertEquals("200", get(ROOT + "_api/1.1/embedded/popup?uri=" + android.net.Uri.encode(ROOT + "index.html"))[0]);
		assertTrue(host.waitForActivity(WebActivity.class, WAIT));
		WebActivity browser = (WebActivity) host.top();
		WebView page = webView(browser.getWindow().getDecorView());
		List<ImageButton> buttons = new ArrayList<ImageButton>();
		imageButtons(browser.getWindow().getDecorView(), buttons); // close, back, reload, forward
		assertEquals(ROOT + "index.html", page.getUrl());
		// Back is disabled on the first page of the popup's history.
		assertFalse(buttons.get(1).isEnabled());

		// Loading a second page enables back. Going back enables forward and disables back, and
		// forward then returns to the image.
		page.loadUrl(ROOT + "images/pin.png");
		assertTrue(host.waitFor(() -> buttons.get(1).isEnabled(), WAIT));
		buttons.get(1).performClick();
		assertTrue(host.waitFor(() -> buttons.get(3).isEnabled() && !buttons.get(1).isEnabled(), WAIT));
		assertEquals(ROOT + "index.html", page.getUrl());
		buttons.get(3).performClick();
		assertTrue(host.waitFor(() -> buttons.get(1).isEnabled(), WAIT));
		assertEquals(ROOT + "images/pin.png", page.getUrl());
		buttons.get(2).performClick();
		// The reload button reloads the page once, as counted by the WebView shadow.
		assertEquals(1, shadowOf(page).getReloadInvocations());

		// Close returns to the main activity, which still serves pages afterwards.
		buttons.get(0).performClick();
		assertTrue(host.waitForActivity(AutourWebActivity.class, WAIT));
		assertEquals("200", get(ROOT + "index.html")[0]);
	}

	@Test
	public void scriptInterfaceOpensLinksOutsideReachesCallsAndAlertsShowDialogs() throws Exception
	{
		// external hands the URL to the system as an ACTION_VIEW intent, which is the last one
		// recorded.
		api("external", "http://example.com/market");
		Intent outside = host.external.get(host.external.size() - 1).intent;
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://example.com/market", outside.getDataString());

		// embedded_call runs off the main thread, and api skips host.idle for it. The host's waits
		// keep the app running until the popup opens and the call returns.
		CompletableFuture<Void> call = CompletableFuture.runAsync(() -> api("embedded_call", "popup", "{\"uri\":\"" + ROOT + "index.html\"}"));
		assertTrue(host.waitForActivity(WebActivity.class, WAIT));
		assertTrue(host.waitFor(call::isDone, WAIT));
		List<ImageButton> buttons = new ArrayList<ImageButton>();
		imageButtons(host.top().getWindow().getDecorView(), buttons);
		buttons.get(0).performClick();
		assertTrue(host.waitForActivity(AutourWebActivity.class, WAIT));

		boolean[] confirmed = { false };
		// The callback flips confirmed when the alert dialog's OK confirms the result.
		JsResult result = new JsResult(r -> confirmed[0] = true);
		assertTrue(shadowOf(view).getWebChromeClient().onJsAlert(view, ROOT + "index.html", "Closed today", result));
		assertEquals("Closed today", shadowOf((AlertDialog) Host.dialog()).getMessage().toString());
		host.tapButton(web.getString(android.R.string.ok));
		assertTrue(confirmed[0]);
		assertNull(Host.dialog());
	}

	/** Calls the page's script interface autour_embedded_api as the page's script does. */
	private void api(String name, String... args)
	{
		// Invokes each public method with the given name, passing the strings as arguments; a name
		// with no matching method does nothing. Checked reflective failures, such as an exception
		// thrown inside the method, are rethrown unchecked.
		Object api = shadowOf(view).getJavascriptInterface("autour_embedded_api");
		try {
			for (Method m : api.getClass().getMethods())
				if (m.getName().equals(name))
					m.invoke(api, (Object[]) args);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		// Idling lets the call's effects run before the test asserts. embedded_call is called from
		// a background thread in this class, so it skips the idle.
		if (!name.equals("embedded_call"))
			host.idle();
	}

	/** GETs the URL off the main thread while the host runs: status, content type, body, Location. */
	private String[] get(String url)
	{
		// Redirects are not followed, so a 302 and its Location can be checked. Under 400 the body
		// comes from the input stream, otherwise from the error stream, and a null stream gives an
		// empty body. Waiting through host.waitFor keeps the host running while the request is
		// out. join then rethrows any failure wrapped in a CompletionException.
		CompletableFuture<String[]> f = CompletableFuture.supplyAsync(() -> {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.setInstanceFollowRedirects(false);
				int code = c.getResponseCode();
				InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
				String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
				return new String[] { "" + code, c.getContentType(), body, c.getHeaderField("Location") };
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(host.waitFor(f::isDone, WAIT));
		return f.join();
	}

	private static String latin1(File file) throws Exception
	{
		// Latin-1 maps each byte to one char, so the result compares exactly with get's body.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	private static WebView webView(View v)
	{
		// Depth-first search, returning the first WebView in child order, or null when there is
		// none.
		if (v instanceof WebView)
			return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			WebView found = webView(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private static void imageButtons(View v, List<ImageButton> found)
	{
		// A pre-order walk that appends buttons in layout order, which is the order the tests
		// index them by.
		if (v instanceof ImageButton)
			found.add((ImageButton) v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			imageButtons(((ViewGroup) v).getChildAt(i), found);
	}
}
