/*
 * Hosts the app's embedded web content in a shared WebView and ties it to native views and
 * services. Page script calls the "autour_embedded_api" bridge. Its embedded_call method turns a
 * JSON object into a string map and passes it, with a fixed path prefix, to the ServerDaemon. The
 * public handle* methods take query maps of that form to drive the player, canvas, image viewer
 * and map, to manage favorites and recents, and to share, scan codes or play video; some of them
 * also fill a TristanHttpResponse. Results go back to the page as script strings through
 * runOrQueueJavascript, either at once or from onActivityResult when a launched activity returns.
 * onCreate builds the views, the bridge and the server, onResume starts the server and attaches
 * the WebView, and onPause stops and detaches both.
 */
package com.brisalio.autour.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.google.zxing.client.android.CaptureActivity;
import com.brisalio.autour.AutourIAP;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.S;
import com.brisalio.autour.SplashActivity;
import com.brisalio.autour.VideoPlayerActivity;
import com.brisalio.autour.canvas.Canvas;
import com.brisalio.autour.db.Annotation;
import com.brisalio.autour.db.ApplicationConfiguration;
import com.brisalio.autour.db.CollectionHandler;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.web.ui.ImagePicker;
import com.brisalio.autour.web.ui.ImageScroller;
import com.brisalio.autour.web.ui.MapView;
import com.brisalio.autour.web.ui.Player;
import com.brisalio.network.TristanHttpResponse;
import com.brisalio.network.TristanWebServerInterface;
import com.brisalio.network.WebServer;
import com.brisalio.share.IShareProvider;
import com.brisalio.share.ShareCentre;
import com.brisalio.util.Debug;
import com.brisalio.util.JSON;
import com.brisalio.util.Platform;
import com.brisalio.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class AutourWebActivity extends SplashActivity implements ImagePicker.ImagePickerListener
{
	private static final boolean USE_TRISTAN_WEBSERVER = false;
	/**
	 * Request codes for startActivityForResult. They share one switch in onActivityResult with the
	 * ImagePicker and AutourIAP codes, so all of these values must stay distinct.
	 */
	private static final int ACTIVITY_VIDEO = 1;
	private static final int ACTIVITY_ZXING = 6278;
	
	/**
	 * Built in onCreate on Hosts.http_local_port(), started in onResume and stopped in onPause, so
	 * it listens only while the activity is in the foreground.
	 */
	private TristanWebServerInterface webServer;
	private ServerDaemon serverDaemon;
	/**
	 * Static, so the WebView and its loaded page outlive any single activity instance. onCreate
	 * reuses an existing one and only rebinds its clients and bridge to the new instance.
	 */
	private static SharedWebView sharedWebView;
	private Canvas canvas;
	private ImageScroller viewer;
	private MapView map;
	private Player player;
	private ImagePicker imagePicker;
	
	/**
	 * Assigned in onCreate and returned by getActivityContext; it is null until the first onCreate
	 * runs.
	 */
	private static AutourWebActivity instance;
	/**
	 * Created with the activity on the main thread. The bridge posts to it from the WebView's
	 * script thread so that finish() runs on the main thread.
	 */
	private Handler handler = new Handler();
	
	public static AutourWebActivity getActivityContext()
	{
		return AutourWebActivity.instance;
	}
	
	public AutourWebActivity()
	{
		super();
	}

	/**
	 * Routes each returning activity by request code. Scanner and video results reach the page as
	 * script, picker results go to the ImagePicker, and purchase results go to the in-app purchase
	 * object from LoaderMediator.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) 
		{ 
			case ACTIVITY_ZXING: 
			{
				if(resultCode == RESULT_OK) 
				{ 
					// The scanned text is run through JSON.toJSON so it reaches the callback as a
					// literal argument rather than being spliced into the script as raw code.
					sharedWebView.runOrQueueJavascript("autour.embedded.zxing.callback('success', " + JSON.toJSON( data.getStringExtra("SCAN_RESULT") ) + ")");
				}
				else
				{
					// Any result other than RESULT_OK, including the user backing out of the
					// scanner, is reported to the page as 'cancelled'.
					sharedWebView.runOrQueueJavascript("autour.embedded.zxing.callback('cancelled')");
				}	
				break;
			}
			
			case ACTIVITY_VIDEO:
			{
				if (resultCode == RESULT_OK) 
				{ 
					// The video activity returns a ready-made script in the "js_event" extra, and
					// it runs unchanged. On a non-OK result the page receives nothing.
					String javascript = data.getStringExtra("js_event");
					sharedWebView.runOrQueueJavascript(javascript);
				}	
				break;
			}
			// image picker camera and gallery request codes
			case ImagePicker.ACTIVITY_SELECT_IMAGE:
			// Both picker codes go to the picker, which then reports back through
			// imagePickerDidFinish or imagePickerDidCancel below.
			case ImagePicker.ACTIVITY_TAKE_IMAGE: {	imagePicker.onActivityResult(requestCode, resultCode, data); break; }
			// the store's purchase screen, started by the in-app purchases
			case AutourIAP.PURCHASE_ACTIVITY_REQUEST_CODE: { LoaderMediator.getIAP().onActivityResult(requestCode, resultCode, data); break; }
		}
	}
	
	/**
	 * super.onBackPressed is never called, so back alone never closes the activity. It closes only
	 * when the script calls requestFinish, which happens when the page function is missing, throws
	 * or returns false.
	 */
	@Override
	public void onBackPressed()
	{
		// If instruct-web has a "hardwareBackButtonPressed()" function, call it.
		// If this function returns true, the back button was processed by instruct-web.
		// If the function doesn't exist or it returns false (the back button was not processed),
		//     close the webview.
		sharedWebView.runOrQueueJavascript("try {if (!hardwareBackButtonPressed()) autour_embedded_api.requestFinish();} catch(e) {autour_embedded_api.requestFinish();}");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Set right after super.onCreate so that getActivityContext returns this instance from
		// here on.
		instance = this;
		
		imagePicker = new ImagePicker(this);
		imagePicker.setImagePickerListener(this);
		map = new MapView( this, this, getScale() );
		
		player = new Player(this);
		
		viewer = new ImageScroller( this, this );
		
		// Only the first activity in the process creates the WebView; later instances keep the
		// page it already holds.
		if (sharedWebView == null)
		{
			sharedWebView = new SharedWebView();
		}
		// The client is replaced on every creation so that page callbacks reach the current
		// instance. onDestroy clears it again.
		sharedWebView.setWebViewClient( new AutourWebViewClient() );
		
		WebView webView = sharedWebView.getView();

		// The bridge name must match the "autour_embedded_api" object that the onBackPressed
		// script calls.
		webView.addJavascriptInterface( new AutourJavaScriptInterface(), "autour_embedded_api" );

		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLightTouchEnabled(false);
		webView.getSettings().setNeedInitialFocus(true);
		
		webView.setBackgroundColor(255);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setScrollbarFadingEnabled(true);
		webView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebChromeClient( new AutourWebChromeClient() );
		webView.setVerticalScrollBarEnabled(false);
		
        // The home page is configured only when the launching intent asks for a reload. Otherwise
        // the shared WebView keeps whatever it already shows.
        boolean reload = getIntent().getBooleanExtra(AutourWebApplication.K_ACTION_RELOAD_WEBVIEW, false);
		
		if (reload)
		{
			ApplicationConfiguration config = Datastore.get_active_application_configuration();

			// Without an active application configuration there is no home link to build an
			// address from, so creation fails with a RuntimeException.
			if (config == null)
				throw new java.lang.RuntimeException("not implemented");
			
			String uri = Hosts.http_root_path();
			String legacy_marker = "preview?template=";
			
			// The tablet link is used only on tablet devices and only when it is non-empty. In
			// either branch, any text up to and including "preview?template=" is dropped. For
			// example, a link "x/preview?template=home.html" yields the root path plus
			// "home.html".
			if (Platform.isTabletDevice(this) && config.home_link_tablet != null && config.home_link_tablet.length() > 0)
			{
				if (config.home_link_tablet.indexOf(legacy_marker) > -1)
				{
					int pos = config.home_link_tablet.indexOf(legacy_marker);
					uri += config.home_link_tablet.substring(pos + legacy_marker.length());
				}
				else
				{
					uri += config.home_link_tablet;
				}
			}
			else
			{
				if (config.home_link.indexOf(legacy_marker) > -1)
				{
					int pos = config.home_link.indexOf(legacy_marker);
					uri += config.home_link.substring(pos + legacy_marker.length());
				}
				else
				{
					uri += config.home_link;
				}
			}
		
			// The address is handed to SharedWebView together with two script calls named for
			// entering background and foreground.
			sharedWebView.config( uri, "applicationWillEnterBackground()", "applicationWillEnterForeground()" );
			
			// Both stay up until onPageFinished or onReceivedError hides them.
			// setLoadingDialogVisible still refuses if the view already reports loaded.
			setLoadingDialogVisible(true);
			setSplashViewVisible(true);
		}
		
		// A new daemon and server are built on every creation but do not listen until onResume
		// calls start().
		serverDaemon = new ServerDaemon();
		webServer = new WebServer(serverDaemon, Hosts.http_local_port());
	}

	/**
	 * The shared WebView outlives this activity, so its client, chrome client and bridge are
	 * cleared first. Otherwise they would keep calling into a destroyed instance.
	 */
	@Override
	public void onDestroy()
	{
		sharedWebView.setWebViewClient( null );
		
		WebView webView = sharedWebView.getView();
		webView.addJavascriptInterface( null, "autour_embedded_api" );
		webView.setWebChromeClient( null );

		// The player is stopped, detached from the frame, sent a FREE command and then exited, in
		// that order.
		player.stop();
		hidePlayer();
		player.send_command( new Player.Command( Player.Command.Verb.FREE ) );
		player.exit();
		
		if (canvas != null)
		{
			getFrame().removeView(canvas);
			canvas = null;
		}

		getFrame().removeView(viewer);
		
		getFrame().removeView(map);
		
		super.onDestroy();
	}
	
	/**
	 * This is the reverse of onResume: playback stops, the canvas pauses, the WebView is detached
	 * from the frame and the local server stops.
	 */
	@Override
	public void onPause()
	{
		player.stop();
		
		if (canvas != null)
		{
			canvas.onPause();
		}
		sharedWebView.hide();
		webServer.stop();

		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		webServer.start();
		sharedWebView.show( getFrame() );
		
		if (canvas != null)
		{
			canvas.onResume();
		}
	}
	
	protected void requestFinish()
	{
		finish();
	}
	
	/**
	 * The dialog is never shown over a WebView that already reports a loaded page, such as when a
	 * new activity reattaches an existing page.
	 */
	@Override
	public void setLoadingDialogVisible(boolean visible)
	{
		super.setLoadingDialogVisible( visible && !sharedWebView.isLoaded() );
	}
	
	/**
	 * Always shows the last configured splash resource; with three resources, for example, the
	 * index is 2.
	 */
	protected void setSplashViewVisible(boolean visible)
	{
		if (visible)
		{
			int[] splashResources = getConfig().getSplashResources();
			int splashIndex = splashResources.length - 1;
			showSplash( splashIndex );
		}
		else
		{			
			hideSplash();
		}		
	}
	
	public void runOrQueueJavascript(String js)
	{
		sharedWebView.runOrQueueJavascript(js);
	}
	
	final class AutourWebViewClient extends WebViewClient
	{
		public AutourWebViewClient()
		{
			super();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			boolean shouldOverrideUrlLoading;
			
			Uri URL = Uri.parse(url);
			
			// http, mailto and tel links are handed to other apps through ACTION_VIEW and kept out
			// of the WebView. Every other scheme, https included, gets the default handling.
			if (URL.getScheme().equals("http") || URL.getScheme().equals("mailto") || URL.getScheme().equals("tel"))
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);				
				
				shouldOverrideUrlLoading = true;
			}
			else
			{
				shouldOverrideUrlLoading = super.shouldOverrideUrlLoading(view, url);
			}
			
			return shouldOverrideUrlLoading;
		}

		/**
		 * Runs on every finished page load. It ends the trace, drops the loading dialog and
		 * splash, and tells LoaderMediator the app is loaded.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			Debug.stopTrace(false);
			setLoadingDialogVisible( false );
			setSplashViewVisible( false );
			LoaderMediator.applicationIsLoaded();
		}
		
		/**
		 * A load error also ends the loading state, so the splash and the dialog do not stay up
		 * after a failed load.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{		
			Debug.error( "WEBVIEWCLIENT ERROR: " + errorCode + " " + description + " " + failingUrl );
			
			setLoadingDialogVisible( false );
			setSplashViewVisible( false );
			LoaderMediator.applicationIsLoaded();
		}
	}
	
	final class AutourWebChromeClient extends WebChromeClient 
	{
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) 
		{
			String urlRoot = Hosts.http_root_path();
			
			if (sourceID != null && sourceID.startsWith(urlRoot))
				sourceID = sourceID.substring(urlRoot.length());
			
			Debug.print( sourceID + "@" + lineNumber + ": " + message );
		}
		
		/**
		 * Returning true tells the WebView the alert is handled. The dialog cannot be cancelled,
		 * so the page stays blocked until OK confirms the result.
		 */
		@Override	
		public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) 
		{ 
			Debug.print( "JAVASCRIPT ALERT: " + message );
			
			new AlertDialog.Builder(AutourWebActivity.this)
				.setTitle("Autour Alert")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							result.confirm();
						}
					})
				.setCancelable(false)
				.create()
				.show();
			
			return true; 
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt( String origin, GeolocationPermissions.Callback callback )
		{
    		// Every requesting origin is allowed location access without a prompt; the false third
    		// argument means the grant is not remembered.
    		callback.invoke(origin, true, false);
		}
	}
	
	protected final class AutourJavaScriptInterface 
	{
		public AutourJavaScriptInterface()
		{
			super();
		}
		
		/**
		 * A null url is ignored. If the view intent cannot be built or started, for example when
		 * no app handles the address, an error dialog shows the url.
		 */
		@JavascriptInterface
		public void external(String url)
		{
			if (url != null)
			{
				try
				{
					Debug.print( "autour loading external link: " + url );
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}
				catch (Exception e)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(AutourWebActivity.this);
					
					builder.setMessage( S.ERR_INVALID_URL() + " " + url );
					
					builder.setPositiveButton(S.OK(), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.cancel();
						}
					});
					
					AlertDialog dialog = builder.create();
					
					dialog.show();
				}
			}
		}
		
		/**
		 * Turns a flat JSON object into a string map and sends it to the daemon. For example, uri
		 * "map" with {"visible":"true","x":10} fetches the prefix plus "map" with visible="true"
		 * and x="10".
		 */
		@JavascriptInterface
		public void embedded_call(String uri, String jsonParams)
		{
			Map<String,String> query = new HashMap<String,String>();

			if (jsonParams != null)
			{
				try
				{
					// Only an input that starts with an object is read; anything else leaves the
					// map empty. A parse error is printed, and the fetch still runs with whatever
					// pairs were read before the error.
					JsonParser jp = Model.jsonfactory.createJsonParser(jsonParams); 
					
					if (jp.nextToken() == JsonToken.START_OBJECT)
					{
						while (jp.nextValue() != JsonToken.END_OBJECT)
						{
							query.put(jp.getCurrentName(), jp.getText());
						}
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			// The page supplies only the tail of the path; the API prefix is always fixed.
			serverDaemon.fetch_parsed("/a/lookup/id/change/lookup/id/preview/_api/1.1/embedded/" + uri, query);
		}

		/**
		 * Script calls arrive off the main thread, so finishing is posted to the handler.
		 */
		@JavascriptInterface
		public void requestFinish()
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					AutourWebActivity.this.requestFinish();
				}
			});
		}
	}
	
	/**
	 * The density is read once and cached; 0 means it has not been read yet. It converts page
	 * units to pixels in parseQueryForLayoutParams, and onCreate passes it to MapView.
	 */
	public float getScale()
	{
		if (screenDensity == 0.0f)
		{
			DisplayMetrics metrics = new DisplayMetrics();

			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			screenDensity = metrics.density;
		}
		
		return screenDensity;
	}
	
	private float screenDensity = 0.0f;
	
	/**
	 * Returns null unless x, y, width and height are all present and parse, so callers skip layout
	 * changes on bad input. Values are multiplied by the density, and a margin_bottom value
	 * shortens the height.
	 */
	public FrameLayout.LayoutParams parseQueryForLayoutParams( Map<String,String> query )
	{
		FrameLayout.LayoutParams result = null;
		float sizemult = getScale();
		float x, y, w, h;
		
		try
		{
			if (query.get("x") != null && query.get("y") != null && query.get("width") != null && query.get("height") != null)
			{
				x = Float.parseFloat(query.get("x")) * sizemult;
				y = Float.parseFloat(query.get("y")) * sizemult;
				w = Float.parseFloat(query.get("width")) * sizemult;
				h = Float.parseFloat(query.get("height")) * sizemult;
				
				if (query.containsKey("margin_bottom"))
				{
					h -= Float.parseFloat(query.get("margin_bottom")) * sizemult;
				}
			}
			else
				return result;
		}
		catch(NumberFormatException e)
		{
			return result;
		}
		
		Debug.print( "parsed layout query to rect: (" + x + ", " + y + ", " + w + ", " + h + ")" );
				
		// The view fills the parent, and margins carve out the rectangle. With scale 2 on a
		// 720x1280 frame, x=10, y=20, width=100, height=50 give margins 20, 40, 500, 1140 (left,
		// top, right, bottom), truncated to int.
		result = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
		result.setMargins((int)x, (int)y, (int)(getFrame().getWidth() - x - w), (int)(getFrame().getHeight() - y - h));
		
		return result;		
	}
	
	public Player getPlayer()
	{
		return player;
	}
	
	/**
	 * Adds the player on the first show and only relayouts it afterwards. With no usable layout
	 * nothing changes, so the player stays where it was.
	 */
	public void showPlayer( Map<String,String> query )
	{
		FrameLayout.LayoutParams layout = parseQueryForLayoutParams(query);		
		
		Debug.print( "showing player at time " + Debug.time() );
		
		if (layout != null)
		{
			if (player.getParent() == null)
			{				
				getFrame().addView( player, layout );
			}
			else
			{
				player.setLayoutParams(layout);
			}
		}
	}
	
	/**
	 * Removes the player only when the frame is its parent, so it is harmless when the player is
	 * already hidden.
	 */
	public void hidePlayer()
	{
		Debug.print( "hiding player at time " + Debug.time() );
		
		if (player.getParent() == getFrame())
			getFrame().removeView(player);		
	}

	/**
	 * Strips a leading "./" and then "file/name/" before the datastore lookup. For example,
	 * "./file/name/logo.png" looks up "logo.png". An unknown file gives an empty path.
	 */
	protected String full_path_from_url(String url)
	{
		if (url.startsWith("./"))
		{
			url = url.substring("./".length());
		}
		
		if (url.startsWith("file/name/"))
		{
			url = url.substring("file/name/".length());
		}
						
		FileVersion file = Datastore.get_file( url );
		
		if (file == null) return "";
		
		return file.get_path();		
	}
	
	/**
	 * Returns null on any failure, and the decoder also gives null for data it cannot decode. The
	 * stream is closed in finally whether or not decoding succeeded.
	 */
	public Bitmap image_from_url(String url)
	{
		Bitmap image = null;
		InputStream in = null;
		
		try
		{
			String path = full_path_from_url(url);
			
			in = Platform.openFileInput(path);
			image = BitmapFactory.decodeStream(in);
		}
		catch(Exception e)
		{
			Debug.error("Exception loading image: " + url);
			image = null;
		}
		finally
		{
			try { if (in != null) in.close(); } catch(Exception e) {}
		}
		
		return image;
	}
	
	public Bitmap getImagePickerCurrentImage()
	{
		return imagePicker.getCurrentImage();
	}
	
	public int getImagePickerCurrentOrientation()
	{
		return imagePicker.getOrientation();
	}
	
	/**
	 * free=true removes the canvas and drops it, so the next call builds a new one. Otherwise the
	 * canvas is created lazily and always receives the query, even when no "visible" key is
	 * present.
	 */
	public void handleCanvas(Map<String,String> query)
	{
		if ("true".equals(query.get("free")))
		{
			if (canvas != null)
			{
				getFrame().removeView(canvas);
				canvas = null;
			}
		}
		else
		{
			if (canvas == null)
			{
				canvas = new Canvas(this);
			}
			
			canvas.handleQuery(this, query);
			
			// visible=true attaches or relayouts the canvas only when a layout parses, but it
			// marks it visible and renders either way. Any other value hides an attached canvas
			// with GONE and keeps it in the frame.
			if (query.containsKey("visible"))
			{
				if ("true".equals(query.get("visible")))
				{
					FrameLayout.LayoutParams layout = parseQueryForLayoutParams(query);		
					
					if (layout != null)
					{
						if (canvas.getParent() == null)
						{
							getFrame().addView(canvas, layout);
						}
						else
						{
							canvas.setLayoutParams(layout);
						}
					}
					
					canvas.setVisibility(View.VISIBLE);
					canvas.requestRender();
				}
				else if (canvas.getParent() != null)
				{
					canvas.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Yes relaunches the app's launch intent with CLEAR_TOP and NEW_TASK and the SELECT_LANGUAGE
	 * extra set to true; No only closes the dialog.
	 */
	public void handleChangeLanguage()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(S.TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART())
				.setCancelable(false)
				.setPositiveButton(S.YES(), new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog,
							final int id)
					{
						Intent intent = getBaseContext()
								.getPackageManager()
								.getLaunchIntentForPackage(
										getBaseContext().getPackageName());
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra(
								"com.brisalio.autour.SELECT_LANGUAGE",
								true);
						startActivity(intent);
					}
				}).setNegativeButton(S.NO(), new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog,
							final int id)
					{
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();

		// A dialog cannot be shown on a window that is going away, so nothing is shown while the
		// activity is finishing.
		if (!isFinishing())
		{
			alert.show();
		}

	}
	
	/**
	 * add, remove and query need an id above 0, while clear ignores the id. Any exception, unknown
	 * action or false result from CollectionHandler sets status 400. query answers with the body
	 * "true" or "false".
	 */
	public void handleFavorites(Map<String,String> query, TristanHttpResponse response)
	{
		boolean success = false;
		String ret = null;
		
		try
		{
			long uid = Util.parseInt64(query.get("id"));
		
			String action = query.get("action");
			
			if ("add".equals(action) && uid > 0)
				success = CollectionHandler.add_favorite(uid);

			else if ("remove".equals(action)  && uid > 0)
				success = CollectionHandler.remove_favorite(uid);

			else if ("query".equals(action)  && uid > 0)
			{
				if (CollectionHandler.is_favorite(uid))
					ret = "true";
				else
					ret = "false";
					
				success = true;
			}

			else if ("clear".equals(action))
				success = CollectionHandler.clear_favorites();
		}
		catch(Exception e)
		{
		}
		
		if (!success)
			response.status = 400;
		
		if (ret != null)
			response.body = ret.getBytes();
	}
	
	/**
	 * action and event_name are removed from the caller's map so that the remaining entries become
	 * the parameters of a plain event. An unknown action does nothing.
	 */
	public void handleFlurryEvent(Map<String,String> query)
	{
		String action = query.get("action");
		query.remove("action");

		String eventName = query.get("event_name");
		query.remove("event_name");

		if (action.equals("log_event"))
		{
			FlurryAgent.logEvent(eventName, query);
		}
		else if (action.equals("log_timed_event"))
		{
			FlurryAgent.logEvent(eventName, true);
		}
		else if (action.equals("end_timed_event"))
		{
			FlurryAgent.endTimedEvent(eventName);
		}
	}
		
	/**
	 * The Boolean is unboxed: true opens the source menu and false closes the picker's dialogs.
	 */
	public void handleImagePicker(Boolean show)
	{
		if (show)
			imagePicker.showSourceMenu();
		else
			imagePicker.hideDialogs();
	}
	
	/**
	 * Writes a JSON array of stored version strings for the "favorites" or "recents" filter.
	 * Missing offset and length count as 0, and length 0 means up to the end. Any other filter or
	 * any exception yields status 400, and the buffer is then discarded.
	 */
	public void handleList(Map<String,String> query, TristanHttpResponse response)
	{
		boolean success = true;

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		try
		{
			String soffset = query.get("offset");
			String slength = query.get("length");
			
			int offset = soffset == null ? 0 : Integer.parseInt(soffset);
			int length = slength == null ? 0 : Integer.parseInt(slength);
			String filter = query.get("filter");
			
			JsonGenerator json = Model.jsonfactory.createJsonGenerator(buffer);
			
			json.writeStartArray();

			if ("favorites".equals(filter))
			{
				List<Long> favorites = CollectionHandler.get_favorites();
				
				// For example, five favorites with offset 2 and length 0 give length 3, so items 2
				// to 4 are written. The loop also stops at the list end when length overruns it.
				// Ids with no stored version are skipped.
				if (length == 0)
					length = favorites.size() - offset;
				
				for (int i = offset; i < offset + length && i < favorites.size(); ++i )
				{
					String str = Datastore.get_version(favorites.get(i));
					
					if (str != null)
						json.writeRawValue(str);
				}
			}
			else if ("recents".equals(filter))
			{
				List<Pair<Long, Date>> recents = CollectionHandler.get_recents();
				
				if (length == 0)
					length = recents.size() - offset;
				
				for (int i = offset; i < offset + length && i < recents.size(); ++i )
				{
					Pair<Long, Date> pair = recents.get(i);
					
					if (pair != null && pair.first != null && pair.second != null)
					{
						String str = Datastore.get_version(pair.first);
						
						if (str != null)
						{
							// Inserts a last_viewed field before the object's final brace. For
							// example, {"id":1} becomes {"id":1,"last_viewed":<date string>}, and
							// the result is written raw into the array.
							StringBuilder props = new StringBuilder(str.substring(0, str.lastIndexOf("}")));
							props.append(",\"last_viewed\":");
							JSON.toJSON( Platform.dateToString(pair.second), props );
							props.append("}");
							
							json.writeRawValue(props.toString());
						}
					}
				}
			}
			else
			{
				success = false;
			}
			
			// The generator is closed before toByteArray so that its buffered output is flushed
			// into the byte stream.
			json.writeEndArray();
			json.close();
		}
		catch(Exception e)
		{
			success = false;
		}
		finally
		{
			try { buffer.close(); } catch(Exception e) {}
		}

		if (!success)
			response.status = 400;
		else
			response.body = buffer.toByteArray();
	}
	
	/**
	 * Query keys choose a mode: bubble restyles the annotation bubble, free detaches the map and
	 * clears it, init does nothing, and anything else loads, positions and configures the map. A
	 * failed key sets status 400, but later keys are still applied.
	 */
	public void handleMap(Map<String,String> query, TristanHttpResponse response)
	{
		boolean success = true;
		String ret = null;
		
		if (query.get("bubble") != null && query.get("bubble").equals("true"))
		{
			if (map != null)
			{
				// An unparsable hex color is logged and replaced by 0.
				if (query.get("title_style_color") != null)
				{
					int color = 0;

					try
					{
						color = Util.hextoi( query.get("title_style_color") );
					}
					catch (NumberFormatException e)
					{
						Debug.error("Bad title_style_color " + query.get("title_style_color"));
					}
					
					map.getBubble().setTitleFontColor( color );
				}
				
				// A font object id is tried first. The face name is used only when no object id
				// was given or setting the font by id returned false.
				boolean setTitleFont = false;
				if (query.get("title_style_objID") != null)
				{
					int val = Util.parseInt32( query.get("title_style_size") );
					long fontObjID = Util.parseInt64( query.get("title_style_objID") );
					
					setTitleFont = map.getBubble().setTitleFont( fontObjID, val );
				}
				
				if (!setTitleFont && query.get("title_style_face") != null)
				{
					int val = Util.parseInt32( query.get("title_style_size") );

					map.getBubble().setTitleFont( query.get("title_style_face"), val);
				}
				
				if (query.get("title_style_lines") != null)
				{
					int val = Util.parseInt32( query.get("title_style_lines") );

					map.getBubble().setTitleNumberOfLines( val );
				}
				
				if (query.get("text_style_color") != null)
				{
					int color = 0;

					try
					{
						color = Util.hextoi( query.get("text_style_color") );
					}
					catch (NumberFormatException e)
					{
						Debug.error("Bad text_style_color " + query.get("text_style_color"));
					}
					
					map.getBubble().setTextFontColor( color );
				}
				
				boolean setTextFont = false;
				if (query.get("text_style_objID") != null)
				{
					int val = Util.parseInt32( query.get("text_style_size") );
					long fontObjID = Util.parseInt64( query.get("text_style_objID") );
					
					setTextFont = map.getBubble().setTextFont( fontObjID, val );
				}
				
				if (!setTextFont && query.get("text_style_face") != null)
				{
					int val = Util.parseInt32( query.get("text_style_size") );

					map.getBubble().setTextFont( query.get("text_style_face"), val);
				}
				
				if (query.get("text_style_lines") != null)
				{
					int val = Util.parseInt32( query.get("text_style_lines") );

					map.getBubble().setTextNumberOfLines( val );
				}
				
				if (query.get("disclosure_normal") != null)
				{
					map.getBubble().setDisclosureImageForStateNormal( image_from_url( query.get("disclosure_normal") ) );
				}
				
				if (query.get("disclosure_highlight") != null)
				{
					map.getBubble().setDisclosureImageForStateHighlighted( image_from_url( query.get("disclosure_highlight") ) );
				}

				if (query.get("background_normal") != null)
				{
					map.getBubble().setBackgroundImageForStateNormal( image_from_url( query.get("background_normal") ) );
				}
				
				if (query.get("background_highlight") != null)
				{
					map.getBubble().setBackgroundImageForStateHighlighted( image_from_url( query.get("background_highlight") ) );
				}
					
				if (query.get("background_inset_top") != null || query.get("background_inset_left") != null || query.get("background_inset_bottom") != null || query.get("background_inset_right") != null)
				{
					map.getBubble().setBackgroundImageContentInsets(
							Util.parseFloat( query.get("background_inset_top") ),
							Util.parseFloat( query.get("background_inset_left") ),
							Util.parseFloat( query.get("background_inset_bottom") ),
							Util.parseFloat( query.get("background_inset_right") )
						);
				}

				if (query.get("background_offset_x") != null || query.get("background_offset_y") != null)
				{
					map.getBubble().setBackgroundImageContentOffset(
							Util.parseFloat( query.get("background_offset_x") ),
							Util.parseFloat( query.get("background_offset_y") )
						);
				}

				// Only the presence of the x or y key gates this call; the width and height values
				// pass through Util.parseFloat as they are found.
				if (query.get("background_content_stretch_x") != null || query.get("background_content_stretch_y") != null)
				{
					map.getBubble().setBackgroundImageContentStretch(
							Util.parseFloat( query.get("background_content_stretch_x") ),
							Util.parseFloat( query.get("background_content_stretch_y") ),
							Util.parseFloat( query.get("background_content_stretch_w") ),
							Util.parseFloat( query.get("background_content_stretch_h") )
						);
				}
			}
			else
				success = false;
		}
		else if (query.get("free") != null && query.get("free").equals("true"))
		{
			// The map object is kept for reuse; only its frame attachment and annotations are
			// dropped.
			if (map.getParent() == getFrame())
			{
				getFrame().removeView(map);
			}
			
			map.clearAnnotations();
		}
		else if (query.get("init") != null && query.get("init").equals("true"))
		{
		}
		else 
		{
			// Only one source is loaded, in the order name, then id, then annotation id.
			if (query.get("name") != null)
			{
				if (!map.loadMapByName( query.get("name") ))
					success = false;
			}
			else if (query.get("id") != null)
			{
				try
				{
					map.loadMapByID( Long.parseLong( query.get("id") ) );
				}
				catch(NumberFormatException e)
				{
					success = false;
				}			
			}
			else if (query.get("annotation") != null)
			{
				try
				{
					map.loadMapByAnnotationID( Long.parseLong( query.get("annotation") ) );
				}
				catch(NumberFormatException e)
				{
					success = false;
				}			
			}
			
			if ( query.get("x1") != null && query.get("y1") != null )
			{
				try
				{
					double x1 = Double.parseDouble( query.get("x1") );
					double y1 = Double.parseDouble( query.get("y1") );

					map.setTopLeft(x1, y1);
				}
				catch(NumberFormatException e)
				{
					success = false;
				}
			}
			
			if ( query.get("x2") != null && query.get("y2") != null )
			{
				try
				{
					double x2 = Double.parseDouble( query.get("x2") );
					double y2 = Double.parseDouble( query.get("y2") );
					
					map.setBottomRight(x2, y2);
				}
				catch (NumberFormatException e)
				{
					success = false;
				}
			}
	
			if ( query.get("visible") != null )
			{				
				if (query.get("visible").equals("true"))
				{
					FrameLayout.LayoutParams layout = parseQueryForLayoutParams(query);
					
					if (layout == null)
						success = false;
					
					else if (map.getParent() == null)
					{
						getFrame().addView( map, layout );
					}
					else
					{
						map.setLayoutParams(layout);
					}
				}
				else if ( query.get("visible").equals("false"))
				{
					if (map.getParent() != null)
					{
						getFrame().removeView( map );
					}
				}
			}
	
			if ( query.get("centered") != null && query.get("centered").equals("true") )
			{
				map.setMapCentered(true);
			}
			else if ( query.get("centered") != null && query.get("centered").equals("false") )
			{
				map.setMapCentered(false);
			}
			
			if ( query.get("padding") != null )
			{
				try
				{
					map.setPadding( Float.parseFloat( query.get("padding") ) );
				}
				catch(NumberFormatException e)
				{
					success = false;
				}
			}
	
			// The list text comes from set_annotations when that key is present. The choice
			// between adding and replacing at the end depends only on whether add_annotations is
			// present.
			if ( query.get("add_annotations") != null || query.get("set_annotations") != null)
			{
				String jsonAnnotations = query.get("set_annotations");
				if (jsonAnnotations == null)
					jsonAnnotations = query.get("add_annotations");
					
				List<Annotation> list = new ArrayList<Annotation>();
		
				try
				{
					// Tokens are skipped up to the first object start, so either a single object
					// or an array of objects is accepted. An input with no object gives an empty
					// list.
					JsonParser jp = Model.jsonfactory.createJsonParser( jsonAnnotations);
					
					while (jp.nextToken() != JsonToken.START_OBJECT && jp.getCurrentToken() != null) ;
					
					// Holds the index of the last annotation marked selected, or -1 when none is.
					// For example, if the second and third of three annotations are selected, it
					// ends as 2. Reading stops at the first token that does not start an object.
					int iselected = -1;
					
					while(jp.getCurrentToken() == JsonToken.START_OBJECT)
					{
						Annotation ann = Model.objectmapper.readValue(jp, Annotation.class);
						list.add(ann);
						
						if (ann.selected)
							iselected = list.size() - 1;

						jp.nextToken();
					}
					
					if ( query.get("add_annotations") != null )
						map.addAnnotations(list, iselected);
					else
						map.setAnnotations(list, iselected);
				}
				catch (Exception e)
				{
					Debug.error("exception parsing annotation list! " + e);
					success = false;
				}
			}
			
	
			if ( query.get("annotation_navigator") != null && query.get("annotation_navigator").equals("true") )
			{
				map.setAnnotationNavigatorEnabled(true);
			}
			else if ( query.get("annotation_navigator") != null && query.get("annotation_navigator").equals("false") )
			{
				map.setAnnotationNavigatorEnabled(false);
			}
			
			if ( "true".equals(query.get("gps")) )
			{
				map.setLocationServicesEnabled( true );
			}
			else if ( "false".equals(query.get("gps")) )
			{
				map.setLocationServicesEnabled( false );
			}
			
			if ( "true".equals(query.get("focus_on_location")) )
			{
				map.focusOnLocation();
			}
			
			// Location services are switched on first. Without a fix the call answers 400, so the
			// page can ask again later.
			if ( "true".equals(query.get("get_gps_location")) )
			{
				map.setLocationServicesEnabled( true );
				
				if ( !map.hasLocation() )
					success = false;
				else
				{
					ret = "{ 'latitude' : %f, 'longitude' : %f, 'accuracy' : %f }";
				
					// Locale.US keeps a dot as the decimal separator, and %f gives six decimals; a
					// latitude of 48.8566 is written as 48.856600.
					ret = String.format(Locale.US, ret, map.getLocationLatitude(), map.getLocationLongitude(), map.getLocationAccuracy());
				}
			}
		}
		
		if (!success)
			response.status = 400;
		
		if (ret != null)
			response.body = ret.getBytes(); 
	}
	
	/**
	 * The uri value is URL-decoded before it is passed on. A missing uri is passed as null.
	 */
	public void handlePopup( Map<String,String> query )
	{
		String uri = query.get("uri");		
		
		if (uri != null)
		{
			uri = Uri.decode(uri);
		}
		
		Intent i = new Intent(this, WebActivity.class);		
		i.putExtra("uri", uri);
		startActivity(i);
	}
	
	/**
	 * Each present service key adds that provider, in a fixed order, with its own post text.
	 * subject, the optional image and the photo flag are the same for every provider.
	 */
	public void handleShare(Map<String,String> query)
	{
		final List<String> providerNames = new ArrayList<String>();
		final HashMap<String, String> texts = new HashMap<String, String>();

		final String imageId = query.get("image_id");
		final String subject = query.get("subject");
		final String email = query.get("email");
		final String facebook = query.get("facebook");
		final String flickr = query.get("flickr");
		final String instagram = query.get("instagram");
		final String twitter = query.get("twitter");
		final boolean photo_sharing = "true".equals(query.get("photo"));
		Uri imageUri  = null;
		
		// image_id names a datastore file, which is shared as a file Uri.
		if (imageId != null)
		{
			final long uid = Long.parseLong(imageId);
			File path = Datastore.getFile(uid);
			
			imageUri = Uri.fromFile(path);
		}
		
		if(email != null)
		{
			providerNames.add("Email");
			texts.put("Email", email);
		}

		if(facebook != null)
		{
			providerNames.add("Facebook");
			texts.put("Facebook", facebook);
		}

		if(flickr != null)
		{
			providerNames.add("Flickr");
			texts.put("Flickr", flickr);
		}

		if(instagram != null)
		{
			providerNames.add("Instagram");
			texts.put("Instagram", instagram);
		}

		if(twitter != null)
		{
			providerNames.add("Twitter");
			texts.put("Twitter", twitter);
		}

		// Copies the list into the array that getSupportedProviderNames returns.
		String[] supportedProviders = new String[providerNames.size()];
		for (int i = 0; i < providerNames.size(); i++)
		{
			supportedProviders[i] = providerNames.get(i);
		}

		final Uri postImageUri = imageUri;
		ShareCentre.selectShareActivity(this, new IShareProvider.Post()
		{
			@Override
			public String[] getSupportedProviderNames()
			{
				return supportedProviders;
			}

			@Override
			public String getPostTitle(String providerName)
			{
				return subject;
			}

			@Override
			public String getPostText(String providerName)
			{
				return texts.get(providerName);
			}

			@Override
			public Uri getPostImage(String providerName)
			{
				return postImageUri;
			}

			@Override
			public boolean isPostImageAllowed(String providerName)
			{
				return photo_sharing;
			}
		});
	}
	
	/**
	 * With sendCallback the player starts for a result, so its "js_event" script runs in
	 * onActivityResult. Without it no script is returned to the page.
	 */
	public void handleVideo( Map<String,String> query, boolean sendCallback )
	{
		Intent intent;		
		intent = new Intent(this, VideoPlayerActivity.class);				
		intent.setData(Uri.parse(query.get("src")));
		
		if (sendCallback)
		{
			startActivityForResult(intent, ACTIVITY_VIDEO);
		}
		else
		{
			startActivity(intent);
		}
	}
	
	/**
	 * Returns false only when the viewer is missing and the request is neither free nor init. free
	 * detaches the viewer, and init does nothing.
	 */
	public boolean handleViewer( Map<String,String> query )
	{
		if (query.get("free") != null && query.get("free").equals("true"))
		{
			if (viewer.getParent() == getFrame() )
			{
				getFrame().removeView( viewer );
			}
			return true;
		}
		else if (query.get("init") != null && query.get("init").equals("true"))
		{
			return true;
		}
		else if (viewer != null)
		{
			if (query.get("visible") != null)
			{				
				if (query.get("visible").equals("true"))
				{
					// An already attached viewer keeps its first layout, because visible=true only
					// adds a viewer that has no parent.
					if (viewer.getParent() == null)
					{
						FrameLayout.LayoutParams layout = parseQueryForLayoutParams(query);
						
						if (layout != null)
							getFrame().addView( viewer, layout );
					}
				}
				else if ( query.get("visible").equals("false") )
				{
					if (viewer.getParent() == getFrame() )
					{
						getFrame().removeView( viewer );
					}
				}
			}
			
			if (query.get("rotates") != null && query.get("rotates").equals("true"))
			{
			}
			else if (query.get("rotates") != null && query.get("rotates").equals("false"))
			{
			}	
			
			if (query.get("src") != null)
			{
				String src = query.get("src");
				
				if (src.startsWith("http://") == false)
				{
					// we could have "file/name/blahblah"
					// or maybe just "./abc1234.png"
					if (src.startsWith("./"))
					{
						src = src.substring(2);
					}
					
					src = Hosts.http_root_path() + src;
				}
			
				viewer.loadImageFromURL(src);			
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * add needs an id above 0, and clear ignores the id. Anything else, an exception or a false
	 * result sets status 400.
	 */
	public void handleRecents(Map<String,String> query, TristanHttpResponse response)
	{
		boolean success = false;

		try
		{
			long uid = Util.parseInt64(query.get("id"));
		
			String action = query.get("action");
			
			if ("add".equals(action) && uid > 0)
				success = CollectionHandler.add_recent(uid);

			else if ("clear".equals(action))
				success = CollectionHandler.clear_recents();
		}
		catch(Exception e)
		{
		}
		
		if (!success)
			response.status = 400;
	}
	
	/**
	 * Starts the scanner in QR-only mode. The text or a cancel reaches the page through the
	 * ACTIVITY_ZXING case in onActivityResult.
	 */
	public void handleZxing( Map<String,String> query )
	{
		Intent i = new Intent(this, CaptureActivity.class);
		i.setAction("com.google.zxing.client.android.SCAN");
		i.putExtra("SCAN_MODE", "QR_CODE_MODE");
		
		startActivityForResult(i, ACTIVITY_ZXING);
	}
	
	public void deleteCookies(String domain)
	{
		CookieManager cm = CookieManager.getInstance();
		String url = "http://" + domain;
		String cookieString = cm.getCookie(url);
		
		if (cookieString == null)
			return;
		
		String[] cookies =  cookieString.split(";");
		
		for(String s : cookies){
			String[] name_value = s.split("=");
			// Each cookie is set again by its name with an empty value and Max-age=0, which
			// expires it. For example, "a=1" is sent as "a= ;Max-age=0".
			cm.setCookie(url,  name_value[0] + "= ;Max-age=0" );
		}		

	}
	
	/**
	 * Cached on first use; 0 means the display width has not been read yet.
	 */
	private int screenWidth = 0;
	
	public int getScreenWidth()
	{
		if (screenWidth == 0)
		{
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			
			Display d = wm.getDefaultDisplay();

			screenWidth = d.getWidth();
		}

		return screenWidth;
	}

	/**
	 * Cached on first use like screenWidth; 0 means the height has not been read yet.
	 */
	private int screenHeight = 0;
	
	public int getScreenHeight()
	{
		if (screenHeight == 0)
		{
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			
			Display d = wm.getDefaultDisplay();

			screenHeight = d.getHeight();
		}

		return screenHeight;
	}

	/**
	 * The picker reports here after handling its request codes, and the page callback receives
	 * 'success' or 'cancelled'.
	 */
	@Override
	public void imagePickerDidFinish(ImagePicker picker) 
	{
		sharedWebView.runOrQueueJavascript("autour.embedded.imagePicker.callback('success')");
	}

	@Override
	public void imagePickerDidCancel(ImagePicker picker) 
	{		
		sharedWebView.runOrQueueJavascript("autour.embedded.imagePicker.callback('cancelled')");
	}
}
