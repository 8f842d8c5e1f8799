package com.brisalio.autour.web;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.brisalio.autour.Autour;

import java.util.ArrayList;
import java.util.List;

/**
 * The one WebView that the web activities share, kept across activity instances. Script given
 * before the configured page has loaded is queued and run once it has. The hide and show scripts
 * run when the view leaves and joins an activity's frame.
 */
public class SharedWebView
{
	private final WebView view;
	private WebViewClient client;
	private String jsOnHide;
	private String jsOnShow;
	private boolean loaded = false;
	private final List<String> queue = new ArrayList<String>();

	public SharedWebView()
	{
		view = new WebView(Autour.getAndroidApplication());
		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView v, String url)
			{
				return client != null && client.shouldOverrideUrlLoading(v, url);
			}

			@Override
			public void onPageStarted(WebView v, String url, Bitmap favicon)
			{
				if (client != null)
					client.onPageStarted(v, url, favicon);
			}

			@Override
			public void onPageFinished(WebView v, String url)
			{
				loaded = true;
				for (String js : queue)
					view.evaluateJavascript(js, null);
				queue.clear();
				if (client != null)
					client.onPageFinished(v, url);
			}

			@Override
			public void onReceivedError(WebView v, int errorCode, String description, String failingUrl)
			{
				if (client != null)
					client.onReceivedError(v, errorCode, description, failingUrl);
			}
		});
	}

	public WebView getView()
	{
		return view;
	}

	public void setWebViewClient(WebViewClient client)
	{
		this.client = client;
	}

	public void config(String url, String jsOnHide, String jsOnShow)
	{
		this.jsOnHide = jsOnHide;
		this.jsOnShow = jsOnShow;
		loaded = false;
		queue.clear();
		view.loadUrl(url);
	}

	/**
	 * Puts the view under everything else in the frame (splash, spinner, native views).
	 */
	public void show(FrameLayout frame)
	{
		if (view.getParent() != frame)
		{
			if (view.getParent() != null)
				((ViewGroup)view.getParent()).removeView(view);
			frame.addView(view, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		if (jsOnShow != null)
			runOrQueueJavascript(jsOnShow);
	}

	public void hide()
	{
		if (jsOnHide != null)
			runOrQueueJavascript(jsOnHide);
		if (view.getParent() != null)
			((ViewGroup)view.getParent()).removeView(view);
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void runOrQueueJavascript(String js)
	{
		if (loaded)
			view.evaluateJavascript(js, null);
		else
			queue.add(js);
	}
}
