package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brisalio.share.LoginAndPostActivity;

import org.robolectric.shadows.ShadowWebView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the browser engine behind the web activities' WebViews under Robolectric, used by
 * stubs.Host: each page a view goes to (loadUrl, back, forward, reload) is fetched over HTTP, from
 * the app's local server for its own pages, and the view's client is told it started and finished
 * (HostShare.browse); a new page is added to the view's history, as back and forward walk it.
 * Scripts are not run: what the app evaluates is left in the view's shadow.
 */
public class HostWeb
{
	/** Each view's page as last loaded: its URL, back + forward count, reload count. */
	private static final Map<WebView, Object[]> shown = new WeakHashMap<WebView, Object[]>();

	public static void step(Activity top)
	{
		if (top != null && !(top instanceof LoginAndPostActivity))
			load(top.getWindow().getDecorView());
	}

	private static void load(View v)
	{
		if (v instanceof WebView)
		{
			WebView view = (WebView) v;
			ShadowWebView shadow = shadowOf(view);
			String url = view.getUrl();
			int moves = shadow.getGoBackInvocations() + shadow.getGoForwardInvocations();
			Object[] last = shown.get(view);
			if (url == null || !url.startsWith("http") || (last != null && url.equals(last[0]) && (Integer) last[2] == shadow.getReloadInvocations()))
				return;
			if (last == null || ((Integer) last[1] == moves && !url.equals(last[0])))
				shadow.pushEntryToHistory(url);
			shown.put(view, new Object[] { url, moves, shadow.getReloadInvocations() });
			HostShare.browse(view, url);
		}
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				load(((ViewGroup) v).getChildAt(i));
	}
}
