package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brisalio.share.LoginAndPostActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the device's part in the share jobs under Robolectric, used by stubs.Host: the apps
 * that take a post or a photo (a mail app, Facebook, Instagram, a camera, a gallery picker) as
 * activities the package manager knows, outside the app, so Host records them as started; and the
 * browser behind the share screen's sign-in WebView, which Robolectric leaves blank: it loads the
 * page the app asks for from its server, follows redirects, and tells the view's client each page
 * started and finished; a user taps the page's links with {@link #tapLink}.
 */
public class HostShare
{
	private static final Pattern LINK = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>");

	/** What each web view shows: the URL loaded and the page. */
	private static final Map<WebView, String[]> pages = new WeakHashMap<WebView, String[]>();

	/** The other apps of the device. */
	public static void install()
	{
		app("com.android.email", filter(Intent.ACTION_SEND, "message/rfc822"));
		app("com.facebook.katana", filter(Intent.ACTION_SEND, "text/plain", "image/*"));
		app("com.instagram.android", filter(Intent.ACTION_SEND, "image/*"), filter(Intent.ACTION_MAIN));
		app("com.android.camera", filter(MediaStore.ACTION_IMAGE_CAPTURE));
		app("com.android.gallery", filter(Intent.ACTION_GET_CONTENT, "image/*"));
	}

	private static void app(String packageName, IntentFilter... filters)
	{
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		pm.addActivityIfNotPresent(component);
		try {
			for (IntentFilter filter : filters)
				pm.addIntentFilterForActivity(component, filter);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static IntentFilter filter(String action, String... types)
	{
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(action.equals(Intent.ACTION_MAIN) ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_DEFAULT);
		try {
			for (String type : types)
				filter.addDataType(type);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalArgumentException(e);
		}
		return filter;
	}

	/** Loads what the share screen's web views were asked to load since last time. */
	public static void step(Activity top)
	{
		if (top instanceof LoginAndPostActivity)
			loadAsked(top.getWindow().getDecorView());
	}

	private static void loadAsked(View v)
	{
		if (v instanceof WebView)
		{
			WebView view = (WebView) v;
			String asked = shadowOf(view).getLastLoadedUrl();
			String[] shown = pages.get(view);
			if (asked != null && (shown == null || !shown[0].equals(asked)))
				browse(view, asked);
		}
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				loadAsked(((ViewGroup) v).getChildAt(i));
	}

	/**
	 * Goes to url in the view as its browser would: each page started (redirects followed) and the
	 * last one finished, or the error reported. Returns the page, null if none came.
	 */
	public static String browse(WebView view, String url)
	{
		WebViewClient client = shadowOf(view).getWebViewClient();
		pages.put(view, new String[] { shadowOf(view).getLastLoadedUrl(), null });
		for (int redirects = 0; redirects < 10; redirects++)
		{
			if (client != null)
				client.onPageStarted(view, url, null);
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.setInstanceFollowRedirects(false);
				int status = c.getResponseCode();
				if (status / 100 == 3)
				{
					url = URI.create(url).resolve(c.getHeaderField("Location")).toString();
					continue;
				}
				String page;
				try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
					page = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
				pages.get(view)[1] = url + "\n" + page;
				if (client != null)
					client.onPageFinished(view, url);
				return page;
			} catch (IOException e) {
				if (client != null)
					client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
				return null;
			}
		}
		return null;
	}

	/** Taps the link with this text on the page the top activity's web view shows. */
	public static void tapLink(Activity top, String text)
	{
		for (Map.Entry<WebView, String[]> e : pages.entrySet())
		{
			String[] shown = e.getValue();
			if (shown[1] == null || e.getKey().getContext() != top)
				continue;
			String url = shown[1].substring(0, shown[1].indexOf('\n'));
			Matcher m = LINK.matcher(shown[1]);
			while (m.find())
				if (m.group(2).equalsIgnoreCase(text))
				{
					browse(e.getKey(), URI.create(url).resolve(m.group(1).replace("&amp;", "&")).toString());
					return;
				}
		}
		throw new IllegalArgumentException("no link " + text);
	}
}
