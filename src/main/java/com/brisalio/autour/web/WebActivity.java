/*
 * Shows a single page in an in-app browser built entirely in code. A header holds a spinner, the
 * page title and a close button; a WebView fills the remaining height; a footer holds back, reload
 * and forward buttons. onCreate reads the required "uri" extra, starts a WebServer on
 * Hosts.http_local_port() and only then loads the URI, so a page served on that port can answer
 * the first request. The server is stopped in onPause and on close, and started again in onResume.
 * WebViewClient callbacks keep the title, the spinner and the back/forward states in step with
 * navigation.
 */
package com.brisalio.autour.web;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisalio.autour.Hosts;
import com.brisalio.network.WebServer;
import com.brisalio.util.Platform;

public class WebActivity extends Activity implements View.OnClickListener
{
	private WebView webview;
	private ProgressBar progress;
	private ImageButton close, back, forward, reload;
	private TextView title;
	/**
	 * Root vertical layout: header, then the web view container with weight 1, then the footer.
	 * The four layouts are read by the anonymous onLayout override.
	 */
	LinearLayout contentLayout;
	LinearLayout headerLayout;
	LinearLayout webviewContainer;
	RelativeLayout footerLayout;
	/**
	 * Created once in onCreate. Its start and stop calls follow the activity's resume and pause
	 * and the close button.
	 */
	private WebServer webServer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Applied before any view below is built, because each view takes its style from this
		// context when it is constructed.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

		// onLayout reads fields that are assigned further down. That works because no layout pass
		// can run before setContentView at the end of onCreate.
		contentLayout = new LinearLayout(this) {
			@Override
			protected void onLayout(boolean changed,
					int l, int t, int r, int b) {
				super.onLayout(changed, l, t, r, b);
				
				// Resize views, when the bounds changed: asked at every layout, the requests
				// would start the next layout, endlessly.
				if (!changed) return;
				webview.requestLayout();
				headerLayout.requestLayout();
				webviewContainer.requestLayout();
				footerLayout.requestLayout();
			}
		};
		// Used only by setContentView at the end, so the root fills the window.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		contentLayout.setBackgroundColor(Color.WHITE);
		contentLayout.setOrientation(LinearLayout.VERTICAL);

		// Toolbar
		RelativeLayout.LayoutParams toolbarlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, Platform.diPixels(36, contentLayout.getContext()));

		{	// Toolbar - Top
			headerLayout = new LinearLayout(contentLayout.getContext());
			// The header is a fixed 36dp high, the same height as the footer.
			LinearLayout.LayoutParams headerlp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, Platform.diPixels(36, contentLayout.getContext()));
			headerLayout.setOrientation(LinearLayout.HORIZONTAL);
			contentLayout.addView(headerLayout, headerlp);
			headerLayout.setBackgroundDrawable(gradientForColors(Color.WHITE, 0xFFE6E6E6));
			{	// Wrap progress bar to center it vertically in toolbar.
				FrameLayout progressFrame = new FrameLayout(headerLayout.getContext());
				// A 40dp wide slot at the left; the close button's frame on the right has the same
				// width, so the title sits centered between them.
				FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(Platform.diPixels(40, contentLayout.getContext()), LayoutParams.FILL_PARENT);
				headerLayout.addView(progressFrame, buttonLayoutParams);
				// Small spinner; the page callbacks show it when a load starts and hide it when
				// the load ends.
				progress = new ProgressBar(headerLayout.getContext(), null, android.R.attr.progressBarStyleSmall);
				FrameLayout.LayoutParams progresslp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				progresslp.gravity = Gravity.CENTER;
				progressFrame.addView(progress, progresslp);
			}
			{	// Title
				title = new TextView(headerLayout.getContext());
				LinearLayout.LayoutParams titlelp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				titlelp.leftMargin = titlelp.rightMargin = Platform.diPixels(10, headerLayout.getContext());
				// Weight 1 gives the title all the width the two 40dp frames leave. On a 360dp
				// header that is 360 - 40 - 40 = 280dp, minus its 10dp margins on each side, so
				// 260dp.
				titlelp.weight = 1;
				titlelp.gravity = Gravity.CENTER;
				// Single line with an end ellipsis, so a long page title is cut off instead of
				// wrapping past the fixed 36dp header.
				title.setSingleLine();
				title.setGravity(Gravity.CENTER);
				title.setEllipsize(TextUtils.TruncateAt.END);
				headerLayout.addView(title, titlelp);
			}
			{	// Wrap close button to center it vertically in toolbar.
				FrameLayout closeFrame = new FrameLayout(headerLayout.getContext());
				FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(Platform.diPixels(40, contentLayout.getContext()), LayoutParams.FILL_PARENT);
				headerLayout.addView(closeFrame, buttonLayoutParams);
				// Close button
				{
					Bitmap closeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.web_icon_close);
					Drawable closeOnDrawable = new BitmapDrawable(getResources(), closeIcon);
					StateListDrawable closeStateList = new StateListDrawable();
					// Holds a pressed-and-enabled state and a default state, so the icon is drawn
					// in every state.
					closeStateList.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, closeOnDrawable);
					closeStateList.addState(new int[] { }, closeOnDrawable);
					close = new ImageButton(headerLayout.getContext());
					// A transparent background leaves only the icon visible, drawn from the state
					// list below.
					close.setBackgroundColor(Color.TRANSPARENT);
					close.setImageDrawable(closeStateList);
					close.setOnClickListener(this);
					close.setScaleType(ImageView.ScaleType.FIT_CENTER);
					FrameLayout.LayoutParams closelp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					closelp.gravity = Gravity.CENTER;
					closeFrame.addView(close, closelp);
				}
			}
		}

		// The launching intent must carry extras: getExtras() returns null when there are none,
		// and the next line would then throw.
		Bundle extras = getIntent().getExtras();
		String uri = extras.getString("uri");

		{	// Browser view
			webviewContainer = new LinearLayout(contentLayout.getContext());
			LinearLayout.LayoutParams containerlp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			// With weight 1 the container takes what the fixed toolbars leave. On a 640dp high
			// window that is 640 - 36 - 36 = 568dp.
			containerlp.weight = 1;
			contentLayout.addView(webviewContainer, containerlp);
			webview = new WebView(contentLayout.getContext());
			// Pages may run JavaScript and use the database storage API.
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setDatabaseEnabled(true);
			webview.requestFocus(View.FOCUS_DOWN);
			final WebActivity activity = this;
			webview.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageFinished(WebView view, String url)
				{
					// The page title is copied both to the activity and to the header text view.
					activity.setTitle(view.getTitle());
					title.setText(view.getTitle());
					progress.setProgress(progress.getMax());
					progress.setVisibility(View.INVISIBLE);
					// Enabling or disabling these buttons picks their icons through the state
					// lists set up below, so history limits show as greyed icons.
					back.setEnabled(webview.canGoBack());
					forward.setEnabled(webview.canGoForward());
					// The title text may have changed width, so the root is laid out again.
					contentLayout.requestLayout();
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					// Each new navigation shows the spinner again; onPageFinished hides it.
					progress.setVisibility(View.VISIBLE);
					progress.setProgress(0);
				}
			});
			// ARGB with alpha 0x00, so the view is fully transparent and the white root background
			// shows through where the page paints nothing.
			webview.setBackgroundColor(0x000000FF);
			webview.setHorizontalScrollBarEnabled(true);
			webview.setVerticalScrollBarEnabled(true);
			RelativeLayout.LayoutParams webviewlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			webviewContainer.addView(webview, webviewlp);
		}

		{	// Toolbar - Bottom
			footerLayout = new RelativeLayout(contentLayout.getContext());
			// Uses the 36dp toolbar params created earlier, matching the header height.
			contentLayout.addView(footerLayout, toolbarlp);
			footerLayout.setBackgroundDrawable(gradientForColors(0xFF878787, 0xFF4B4B4B));
			{	// Back
				back = new ImageButton(footerLayout.getContext());
				back.setOnClickListener(this);
				back.setScaleType(ImageView.ScaleType.FIT_CENTER);
				RelativeLayout.LayoutParams backlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				backlp.rightMargin = Platform.diPixels(10, headerLayout.getContext());
				// Back is pinned to the left edge, reload is centered and forward is pinned to the
				// right edge, all vertically centered in the footer.
				backlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				backlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				footerLayout.addView(back, backlp);
			}
			{	// Reload
				reload = new ImageButton(footerLayout.getContext());
				reload.setOnClickListener(this);
				reload.setScaleType(ImageView.ScaleType.FIT_CENTER);
				RelativeLayout.LayoutParams reloadlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				reloadlp.rightMargin = Platform.diPixels(10, headerLayout.getContext());
				reloadlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				reloadlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				footerLayout.addView(reload, reloadlp);
			}
			{	// Forward
				forward = new ImageButton(footerLayout.getContext());
				forward.setOnClickListener(this);
				forward.setScaleType(ImageView.ScaleType.FIT_CENTER);
				RelativeLayout.LayoutParams forwardlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				forwardlp.rightMargin = Platform.diPixels(10, headerLayout.getContext());
				forwardlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				forwardlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				footerLayout.addView(forward, forwardlp);
			}
			{	// Back
				Bitmap backIcon = BitmapFactory.decodeResource(getResources(), R.drawable.web_icon_back);
				Bitmap backIconDisabled = BitmapFactory.decodeResource(getResources(), R.drawable.web_icon_back_disabled);
				Drawable backDrawable = new BitmapDrawable(getResources(), backIcon);
				Drawable backDisabledDrawable = new BitmapDrawable(getResources(), backIconDisabled);
				StateListDrawable backStateList = new StateListDrawable();
				// StateListDrawable uses the first entry that matches. The empty set matches every
				// state, so it must stay last. For example, a button that is not enabled falls
				// through to the disabled icon.
				backStateList.addState(new int[] { android.R.attr.state_enabled }, backDrawable);
				backStateList.addState(new int[] { }, backDisabledDrawable);
				back.setBackgroundColor(Color.TRANSPARENT);
				back.setBackgroundDrawable(backStateList);
			}
			{	// Reload
				// Same two-entry state list as the back button, with the catch-all entry last.
				Bitmap reloadIcon = BitmapFactory.decodeResource(getResources(), R.drawable.web_icon_reload);
				Bitmap reloadDisabledIcon = BitmapFactory.decodeResource(getResources(), R.drawable.web_icon_reload_disabled);
				Drawable reloadDrawable = new BitmapDrawable(getResources(), reloadIcon);
				Drawable reloadDisabledDrawable = new BitmapDrawable(getResources(), reloadDisabledIcon);
				StateListDrawable reloadStateList = new StateListDrawable();
				reloadStateList.addState(new int[] { android.R.attr.state_enabled }, reloadDrawable);
				reloadStateList.addState(new int[] { }, reloadDisabledDrawable);
				reload.setBackgroundColor(Color.TRANSPARENT);
				reload.setBackgroundDrawable(reloadStateList);
			}
			{	// Forward
				Bitmap forwardIcon = BitmapFactory.decodeResource(getResources(), R.drawable.web_icon_forward);
				Bitmap forwardDisabledIcon = BitmapFactory.decodeResource(getResources(), R.drawable.web_icon_forward_disabled);
				Drawable forwardDrawable = new BitmapDrawable(getResources(), forwardIcon);
				Drawable forwardDisabledDrawable = new BitmapDrawable(getResources(), forwardDisabledIcon);
				StateListDrawable forwardStateList = new StateListDrawable();
				forwardStateList.addState(new int[] { android.R.attr.state_enabled }, forwardDrawable);
				forwardStateList.addState(new int[] { }, forwardDisabledDrawable);
				forward.setBackgroundColor(Color.TRANSPARENT);
				forward.setBackgroundDrawable(forwardStateList);
			}
			
		}

		// Create a server for the local address.
		webServer = new WebServer(new ServerDaemon(), Hosts.http_local_port());
		// The server starts before the page load, so a URL on the local port has something to
		// answer it.
		webServer.start();
		webview.loadUrl(uri);
		// Installing the root here triggers the first layout pass, after every field read by
		// onLayout is set.
		setContentView(contentLayout, lp);
		contentLayout.requestLayout();
	}

	@Override
	public void onPause() {
		// The server is stopped whenever the activity leaves the foreground; onResume starts it
		// again.
		webServer.stop();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// This also runs right after onCreate, before the activity becomes visible.
		webServer.start();
	}

	@Override
	public void onClick(View v) {
		// Close stops the server itself before finishing, so it does not depend on the later
		// onPause.
		if (v == close) {
			webServer.stop();
			finish();
		} else if (v == back) {
			webview.goBack();
		} else if (v == forward) {
			webview.goForward();
		} else if (v == reload) {
			webview.reload();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first walks the page history. Only when there is none left does the default
		// handling apply.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Creates a gradient drawable from topColor to bottomColor.
	 * @param topColor ARGB color.
	 * @param bottomColor ARGB color.
	 * @return Drawable in Orientation.TOP_BOTTOM for the given colors.
	 */
	private Drawable gradientForColors(int topColor, int bottomColor) {
		// The first color is drawn at the top edge and the second at the bottom, blending in
		// between.
		int[] cols = { topColor, bottomColor };
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, cols);
		return gradient;
	}
}
