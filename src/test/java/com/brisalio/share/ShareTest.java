/*
 * Drives the page's share route end to end. A background request opens a chooser, a provider is
 * tapped, and LoginAndPostActivity either signs in through OAuthService's sign-in page and posts
 * there, or hands the post to another app through a send intent. startApp brings up ContentServer,
 * OAuthService and the app, accepting the content prompt when it appears, and stop shuts them down
 * in reverse order. The helpers read the chooser's items, the editor state and fields by view id.
 * The tests check the posts the service records, its refusals and revocations, and the photo
 * source choices.
 */
package com.brisalio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.brisalio.autour.Hosts;
import com.brisalio.autour.S;
import com.brisalio.autour.web.AutourWebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import stubs.ContentServer;
import stubs.Host;
import stubs.HostGallery;
import stubs.HostShare;
import stubs.OAuthService;

/**
 * The page's share call, from the app's start, through the chooser and LoginAndPostActivity to
 * the stand-in sign-in and posting service (stubs.OAuthService) or the app that posts.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
	private static final String MARKET_PNG = "stubs/content/files/images/market.png";

	private ContentServer content;
	private OAuthService service;
	private Host host;

	@Before
	public void startApp() throws Exception
	{
		content = ContentServer.start(new File("stubs/content"));
		service = new OAuthService(OAuthService.PORT);
		host = Host.launch(null);
		// The content download is asked for on the first start only.
		assertTrue(host.waitFor(() -> Host.dialog() != null || host.top() instanceof AutourWebActivity, 60000));
		if (Host.dialog() != null)
			host.tapButton(S.YES());
		assertTrue(host.waitForActivity(AutourWebActivity.class, 60000));
	}

	@After
	public void stop()
	{
		host.quit();
		service.stop();
		content.stop();
	}

	/** The page's share call; returns the chooser's items. */
	private List<String> shareCall(String query)
	{
		// The request runs on its own thread while host.waitFor keeps the app running. The wait
		// needs both the thread to be finished, so the route has answered, and the chooser dialog
		// to be shown. A failing assertion on that thread does not fail the test by itself, so the
		// wait times out instead.
		Thread call = new Thread(() -> {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Hosts.http_local_port() + "/a/_api/1.0/embedded/share?" + query).openConnection();
				assertEquals(200, c.getResponseCode());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		call.start();
		assertTrue(host.waitFor(() -> !call.isAlive() && Host.dialog() != null, 20000));
		ListView list = ((AlertDialog) Host.dialog()).getListView();
		List<String> items = new ArrayList<String>();
		// Items are collected as strings in the adapter's order, so indexOf later maps a provider
		// name to its tap position.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items.add(list.getAdapter().getItem(i).toString());
		return items;
	}

	private LoginAndPostActivity share(String query, String provider)
	{
		// A provider missing from the chooser gives indexOf -1.
		host.tapItem(shareCall(query).indexOf(provider));
		assertTrue(host.waitForActivity(LoginAndPostActivity.class, 15000));
		return (LoginAndPostActivity) host.top();
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean editorShown(Activity a)
	{
		// ViewAnimator child 1 is the editor; any other child means the editor is not showing, for
		// example while signing in.
		return ((ViewAnimator) a.findViewById(R.id.animator)).getDisplayedChild() == 1;
	}

	/** Waits for the service's sign-in page and allows the app; the editor shows. */
	private void signIn(LoginAndPostActivity a)
	{
		// Waits until the frame's last child is a visible WebView, that is, the sign-in page.
		// After Allow, the editor shows and the frame is back to one child because the sign-in
		// WebView has been removed.
		ViewGroup frame = (ViewGroup) a.findViewById(R.id.webview_frame);
		assertTrue(host.waitFor(() -> frame.getChildAt(frame.getChildCount() - 1) instanceof WebView
				&& frame.getChildAt(frame.getChildCount() - 1).getVisibility() == View.VISIBLE, 20000));
		HostShare.tapLink(a, "Allow");
		assertTrue(host.waitFor(() -> editorShown(a), 20000));
		assertEquals(1, frame.getChildCount());
	}

	private static String encode(String s) throws Exception
	{
		return URLEncoder.encode(s, "UTF-8");
	}

	/** The id the content server gives a file: its path's CRC-32, in 31 bits. */
	private static long fileId(String path)
	{
		CRC32 crc = new CRC32();
		crc.update(path.getBytes());
		// Masking to 31 bits keeps the id non-negative. The path is taken relative to the content
		// root, as in "files/images/market.png".
		return crc.getValue() & 0x7fffffffL;
	}

	private void post(Activity a)
	{
		a.findViewById(R.id.share_button_post).performClick();
	}

	@Test
	public void twitterSignsInCountsAndPostsOnceATime() throws Exception
	{
		// The count is the text's length. "Lunch at the market (cheese!)" is 5+1+2+1+3+1+6+1+9 =
		// 29 characters, against a limit of 140.
		LoginAndPostActivity a = share("subject=Market&photo=false&twitter=" + encode("Lunch at the market (cheese!)"), "Twitter");
		signIn(a);
		assertEquals("Lunch at the market (cheese!)", text(a, R.id.share_text));
		assertEquals("29", text(a, R.id.character_count));
		assertEquals("/140", text(a, R.id.character_limit));

		post(a);
		// After a successful post, the cancel button reads "Close".
		assertTrue(host.waitFor(() -> "Close".equals(text(a, R.id.share_button_cancel)), 20000));
		assertEquals("twitter: Lunch at the market (cheese!)", service.posts.get(0).toString());

		// The same status again: the service refuses it, the editor stays.
		post(a);
		// The service's refusal shows as a dialog. The test then confirms that it kept only the
		// first post and that the editor is still showing.
		assertTrue(host.waitForDialog(20000));
		assertEquals("Could not post: You have already posted this text.", shadowOf((AlertDialog) Host.dialog()).getMessage().toString());
		host.tapButton("OK");
		assertEquals(1, service.posts.size());
		assertTrue(editorShown(a));
	}

	@Test
	public void twitterRefusedLoginClosesAndRevokedAccessLogsInAgain() throws Exception
	{
		String query = "subject=Market&photo=false&twitter=" + encode("At the market");
		// While the service refuses apps, sign-in fails with a dialog, and OK closes the share
		// activity back to the main one.
		service.refuseApps(true);
		LoginAndPostActivity a = share(query, "Twitter");
		assertTrue(host.waitForDialog(20000));
		assertEquals("Could not log in: The service refuses the app for now. Please try again later.", shadowOf((AlertDialog) Host.dialog()).getMessage().toString());
		host.tapButton("OK");
		assertTrue(host.waitForActivity(AutourWebActivity.class, 15000));

		service.refuseApps(false);
		// a page that leaves out the photo flag shares without one
		LoginAndPostActivity b = share("subject=Market&twitter=" + encode("At the market"), "Twitter");
		// After the access is revoked, posting fails and drops back to sign-in with the editor
		// hidden. Signing in again lets the post go through exactly once.
		signIn(b);
		service.revokeAccess();
		post(b);
		assertTrue(host.waitFor(() -> !editorShown(b), 20000));
		signIn(b);
		post(b);
		assertTrue(host.waitFor(() -> service.posts.size() == 1, 20000));
	}

	@Test
	public void flickrSignsInAndUploadsThePhoto() throws Exception
	{
		LoginAndPostActivity a = share("subject=Market&photo=true&flickr=" + encode("The market at noon"), "Flickr");
		signIn(a);
		// Flickr posts need a photo, so a post without one is refused with a dialog.
		post(a);
		assertTrue(host.waitForDialog(15000));
		assertEquals("Could not post: Add a photo to post it to Flickr.", shadowOf((AlertDialog) Host.dialog()).getMessage().toString());
		host.tapButton("OK");

		// The photo button opens a picker, answered with a gallery URI. The post then carries the
		// subject as its title, the flickr text, and exactly the file's byte length.
		a.findViewById(R.id.share_button_photo).performClick();
		host.idle();
		host.answer(Activity.RESULT_OK, new Intent().setData(HostGallery.add(new File(MARKET_PNG), 0)));
		post(a);
		assertTrue(host.waitFor(() -> service.posts.size() == 1, 20000));
		OAuthService.Post p = service.posts.get(0);
		assertEquals("Market", p.title);
		assertEquals("The market at noon", p.text);
		assertEquals(new File(MARKET_PNG).length(), p.photoBytes);
	}

	@Test
	public void facebookInstagramAndEmailHandThePostToTheirApps() throws Exception
	{
		// image_id is the content server's id for market.png, attached as the post's .png stream.
		// Each round gets a new chooser with the same three items. Only Email goes through the
		// editor and its post button; Facebook and Instagram return to the main activity straight
		// away. The sent intent must resolve to the expected package and carry that provider's
		// text.
		String query = "image_id=" + fileId("files/images/market.png") + "&subject=Market&photo=true&email=" + encode("Mail text")
				+ "&facebook=" + encode("Facebook text") + "&instagram=" + encode("Instagram text");
		String[][] expected = { { "Facebook", "com.facebook.katana", "Facebook text" }, { "Instagram", "com.instagram.android", "Instagram text" },
				{ "Email", "com.android.email", "Mail text" } };
		for (String[] provider : expected)
		{
			List<String> items = shareCall(query);
			assertEquals("[Email, Facebook, Instagram]", items.toString());
			host.tapItem(items.indexOf(provider[0]));
			if (provider[0].equals("Email"))
			{
				assertTrue(host.waitFor(() -> host.top() instanceof LoginAndPostActivity && editorShown(host.top()), 15000));
				post(host.top());
			}
			assertTrue(host.waitForActivity(AutourWebActivity.class, 15000));
			Intent sent = Host.choices(host.external.get(host.external.size() - 1).intent).get(0);
			assertEquals(provider[1], host.top().getPackageManager().queryIntentActivities(sent, 0).get(0).activityInfo.packageName);
			assertEquals(provider[2], sent.getStringExtra(Intent.EXTRA_TEXT));
			assertTrue(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(".png"));
			// Answering the send closes the round, so the next shareCall starts from the main
			// activity.
			host.answer(Activity.RESULT_OK, null);
		}
	}

	@Test
	public void photoButtonTakesCameraGalleryOrNone() throws Exception
	{
		LoginAndPostActivity a = share("subject=Market&photo=true&email=" + encode("Mail text"), "Email");
		assertTrue(host.waitFor(() -> editorShown(a), 15000));
		ImageView photo = (ImageView) a.findViewById(R.id.share_button_photo);
		// The editor opens with no photo, so the button shows no bitmap.
		assertFalse(photo.getDrawable() instanceof BitmapDrawable);

		// Camera: its photo is the gallery's newest
		photo.performClick();
		// The camera choice's result carries no data. The photo shown is the newest gallery
		// picture, added just before the answer.
		host.idle();
		assertEquals(2, Host.choices(host.external.get(0).intent).size());
		HostGallery.add(new File("stubs/content/files/images/market_map.png"), 0);
		host.answer(Activity.RESULT_OK, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		assertEquals(160, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		// Gallery
		photo.performClick();
		// The gallery choice shows the picked picture; market.png is 64 wide.
		host.idle();
		host.answer(Activity.RESULT_OK, new Intent().setData(HostGallery.add(new File(MARKET_PNG), 0)));
		assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		// None: the chooser's third choice, the app's own
		photo.performClick();
		// With no photo the chooser held two choices; with one set it holds three. Choosing the
		// third clears the photo and stays in the same activity.
		host.idle();
		assertEquals(3, Host.choices(host.external.get(0).intent).size());
		host.choose(2);
		assertTrue(host.waitFor(() -> host.top() == a && !(photo.getDrawable() instanceof BitmapDrawable), 15000));
	}
}
