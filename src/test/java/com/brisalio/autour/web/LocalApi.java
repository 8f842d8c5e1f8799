package com.brisalio.autour.web;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.brisalio.autour.Hosts;
import com.brisalio.autour.S;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import stubs.ContentServer;
import stubs.Host;
import stubs.HostProcess;

/**
 * The app started from its launcher on the shipped content, up to its web page; calls on the
 * local server's API as the page makes them, while the host runs; the scripts the app had the
 * page run (with @Config(shadows = LocalApi.PageScripts.class)).
 */
public class LocalApi
{
	public static final String PREVIEW = "/a/lookup/pc_gourmet/change/lookup/production/preview/";

	public final ContentServer server;
	public final Host host;
	public final AutourWebActivity web;

	public LocalApi() throws Exception
	{
		PageScripts.run.clear();
		HostProcess.kill();
		server = ContentServer.start(new File("stubs/content"));
		host = Host.launch(null);
		host.waitFor(() -> Host.dialog() != null || host.top() instanceof AutourWebActivity, 20000);
		if (Host.dialog() != null)
			host.tapButton(S.YES());
		host.waitForActivity(AutourWebActivity.class, 30000);
		web = (AutourWebActivity) host.top();
	}

	/** "status body" of the API call, made off the main thread while the host runs. */
	public String get(String call)
	{
		CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(Hosts.http_root_path() + "_api/1.0/embedded/" + call).openConnection();
				int status = c.getResponseCode();
				try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
					return status + " " + (in == null ? "" : new String(in.readAllBytes(), "UTF-8"));
				}
			} catch (Exception e) {
				return e.toString();
			}
		});
		host.waitFor(answer::isDone, 20000);
		host.step();
		return answer.getNow("no answer");
	}

	/** The scripts run so far that contain the text. */
	public static List<String> scripts(String text)
	{
		List<String> found = new ArrayList<String>();
		synchronized (PageScripts.run) {
			for (String s : PageScripts.run)
				if (s.contains(text))
					found.add(s);
		}
		return found;
	}

	public void stop()
	{
		host.quit();
		server.stop();
	}

	/** A test on the started app: app, started before and stopped after each test. */
	public abstract static class Case
	{
		protected LocalApi app;

		@Before
		public void start() throws Exception
		{
			app = new LocalApi();
		}

		@After
		public void stop()
		{
			app.stop();
		}
	}

	/** The first view of the type in the tree, depth first. */
	public static <T> T find(View v, Class<T> type)
	{
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Implements(WebView.class)
	public static class PageScripts extends ShadowWebView
	{
		static final List<String> run = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback)
		{
			run.add(script);
			super.evaluateJavascript(script, callback);
		}
	}
}
