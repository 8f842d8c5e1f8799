/*
 * Serves HTTP-style requests for the app's web content from local data. A raw request string is
 * split into a path and a decoded query map, then matched against an ordered list of regular
 * expressions that picks one handler. Handlers read stored JSON versions and files through
 * Datastore, download missing blobs and wait for them, or pass embedded calls such as player, map,
 * video and share to the current AutourWebActivity on its UI thread. Some of those UI calls block
 * the serving thread on a Notifier until the UI work has run, while others are only posted and
 * answered at once. Compiled patterns are cached in one map that every request served by an
 * instance shares.
 */
package com.brisalio.autour.web;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;

import com.brisalio.autour.FullTextSearch;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.web.ui.Player;
import com.brisalio.network.TristanHttpResponse;
import com.brisalio.network.TristanWebServer;
import com.brisalio.network.WebConnection;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.network.WebServer;
import com.brisalio.threading.Mailbox;
import com.brisalio.threading.Notifier;
import com.brisalio.util.Base64;
import com.brisalio.util.Debug;
import com.brisalio.util.JSON;
import com.brisalio.util.Platform;
import com.brisalio.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonGenerator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the delegate interfaces of both servers; the constructor, start and stop do nothing,
 * so the only per-instance state is the pattern cache.
 */
public class ServerDaemon
	implements WebServer.Delegate, TristanWebServer.Delegate
{
	public ServerDaemon()
	{
	}
	
	/**
	 * Passed to every Debug.print call in this class as its flag for trace output of requests and
	 * player commands.
	 */
	private static final boolean DEBUG_SERVER_DAEMON = false;
	
//
// utility functions
//
	public String lookup_file(String filename)
	{
		return Datastore.get_file_name(filename);
	}
	
	/**
	 * Compiled regular expressions keyed by their source text, filled lazily by match so each
	 * route pattern is compiled once per instance and reused for later requests.
	 */
	protected Map<String, Pattern> match_patterns = new HashMap<String, Pattern>();
	/**
	 * Searches str for the first substring matching pattern (find, not a whole-string match) and,
	 * on success, fills matches with group 0 followed by each capture group in order; groups that
	 * took no part are added as null. matches is cleared first, so after a failed match it is
	 * empty and holds nothing from an earlier call.
	 */
	protected boolean match(final String str, final String pattern, final List<String> matches)
	{
		boolean rval = false;
		
		matches.clear();
		Pattern p = match_patterns.get(pattern);
		if (p == null) {
			p = Pattern.compile(pattern);
			match_patterns.put(pattern, p);
		}
		Matcher m = p.matcher(str);
		if (m.find()) {
			for (int i = 0; i <= m.groupCount(); ++i) {
				matches.add(m.group(i));
			}
			rval = true;
		}
		return rval;
	}
	
	/**
	 * Packs a major.minor pair into one int, major * 1000 + minor, after clamping each part to
	 * 0..999 so the minor part cannot spill into the major: "1.0" gives 1000, "1.1" gives 1001 and
	 * "2.1500" gives 2999. Digit strings too long for an int make Integer.parseInt throw
	 * NumberFormatException.
	 */
	protected int parse_api_version(final String major, final String minor)
	{
		return Math.max(Math.min(Integer.parseInt(major), 999), 0) * 1000
			+ Math.max(Math.min(Integer.parseInt(minor), 999), 0);
	}

//
// fetch handlers
//
	protected TristanHttpResponse versioned_object_lookup_handler(final long uid)
	{
		// The body is the stored JSON text for uid as bytes; when Datastore has no version for it
		// the reply is 404 with no body.
		TristanHttpResponse rval = new TristanHttpResponse();
		
		String model = Datastore.get_version(uid);
		if (model == null) {
			rval.status = 404;
		} else {
			rval.body = model.getBytes();
		}
		return rval;
	}

	/**
	 * Looks the name up in the app's bundled assets, trying it as given, then under js/, then
	 * under images/; the first one that opens wins, so a top-level asset hides one of the same
	 * name in those folders.
	 */
	protected TristanHttpResponse local_file_by_name_handler(String uri, String filename)
	{
		TristanHttpResponse rval = new TristanHttpResponse();
	
			AssetManager assetManager = AutourWebActivity.getActivityContext().getAssets();
			InputStream badgeIs = null;
			boolean found_page = false;
			
			// found_page is false here; each later block runs only while no earlier location has
			// opened.
			if (!found_page) {
				try {
					badgeIs = assetManager.open(filename);
					found_page = true;
				} catch (IOException e) {
				}
			}
			
			if (!found_page) {
				try {
					badgeIs = assetManager.open("js/" + filename);
					found_page = true;
				} catch (IOException e) {
				}
			}
			
			if (!found_page) {
				try {
					badgeIs = assetManager.open("images/" + filename);
					found_page = true;
				} catch (IOException e) {
				}
			}
			
			if (found_page) {
				try {
					// Reads the whole asset into memory in 8 KB chunks; a read error gives a 404
					// with no body, the same reply as a missing asset.
					byte[] buffer = new byte[8192];
					ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
					int read;
					while ((read = badgeIs.read(buffer, 0, buffer.length)) != -1) {
						baos.write(buffer, 0, read);
					}
					badgeIs.close();
					rval.body = baos.toByteArray();
					rval.status = 200;
				} catch (IOException e) {
					rval.body = null;
					rval.status = 404;
				}
			} else {
				rval.body = null;
				rval.status = 404;
			}
	
		
		return rval;
	}

	/**
	 * Serves nothing itself: replies 302 with Location set to the url query parameter as received.
	 */
	protected TristanHttpResponse local_cache_url_handler(String uri, Map<String, String> query)
	{
		TristanHttpResponse rval = new TristanHttpResponse();
	
			rval.status = 302;
			rval.headers.put("Location", query.get("url"));
	
		
		return rval;
	}

	/**
	 * Serves a stored file by name. An unknown name gives a null response rather than a 404, and
	 * fetch_parsed passes that back unchanged. A file already on disk is returned as a File body;
	 * otherwise the blob is downloaded to the same path first.
	 */
	protected TristanHttpResponse application_lookup_change_lookup_preview_file_handler(String uri, String filename)
	{
		TristanHttpResponse rval = new TristanHttpResponse();

		FileVersion fileversion = Datastore.get_file(filename);
		if (fileversion == null) {
			rval = null;
		} else {
			String path = fileversion.get_path();
			boolean handled = false;
			// Any exception while checking the local copy is logged and treated as not present, so
			// control falls through to the download below.
			try {
				File file = Platform.getFile(path);
				if (file.exists()) {
					rval.body = file;
					String contentType = "unknown/unknown";
					// The extension includes its dot, e.g. "tour.mp3" looks up ".mp3" and
					// "a.tar.gz" looks up ".gz" in WebServer.ctmap; a name with no dot keeps
					// "unknown/unknown".
					int pos = fileversion.name.lastIndexOf(".");
					if (pos > -1) {
						contentType = WebServer.ctmap.get(fileversion.name.substring(pos));
					}
					rval.headers.put("Content-type", contentType);
					handled = true;
				}
			} catch (Exception e) {
				Debug.error("error loading: " + fileversion.name + ": " + e);
			}
			if (!handled) {
				// Downloads synchronously: the request names the blob's address and the local path
				// to write, then this thread blocks on the notifier until the one-slot mailbox
				// yields a response; pop can return null after a wake-up, hence the loop. If the
				// request cannot be queued, a RuntimeException escapes to the caller.
				Notifier notifier = new Notifier();
				Mailbox<WebConnection.Response> receiver = new Mailbox<WebConnection.Response>(1, notifier);
				WebConnection.Request request = new WebConnection.Request(receiver, Hosts.address_for_blob(fileversion.uid, fileversion.version_id));
				request.filename = path;
				if (!WebConnectionManager.sendRequest(request)) {
					throw new RuntimeException("Error downloading file");
				}
				WebConnection.Response r;
				do {
					notifier.block();
					r = receiver.pop();
				} while (r == null);
				// The response object itself is not inspected; the reply depends only on whether a
				// file now exists at path, else 404.
				if (Platform.fileExists(path)) {
					rval.body = Platform.getFile(path);
					String contentType = "unknown/unknown";
					int pos = fileversion.name.lastIndexOf(".");
					if (pos > -1) {
						contentType = WebServer.ctmap.get(fileversion.name.substring(pos));
					}
					rval.headers.put("Content-type", contentType);
				} else {
					rval.status = 404;
				}
			}
		}
		
		return rval;
	}

	/**
	 * Same flow as the by-name preview handler but keyed by the numeric uid from a
	 * _api/<major>.<minor>/content/<uid> path; api_version is not used. The local existence check
	 * here has no try/catch, so its exceptions reach the caller.
	 */
	protected TristanHttpResponse application_lookup_change_lookup_preview_api_file_lookup_handler(String uri, int api_version, long uid)
	{
		TristanHttpResponse rval = new TristanHttpResponse();

		FileVersion fileversion = Datastore.get_file(uid);
		if (fileversion == null) {
			rval = null;
		} else {
			String path = fileversion.get_path();
			boolean handled = false;
			if (Platform.fileExists(path)) {
				rval.body = Platform.getFile(path);
				handled = true;
				String contentType = "unknown/unknown";
				int pos = fileversion.name.lastIndexOf(".");
				if (pos > -1) {
					contentType = WebServer.ctmap.get(fileversion.name.substring(pos));
				}
				rval.headers.put("Content-type", contentType);
			}
			if (!handled) {
				Notifier notifier = new Notifier();
				Mailbox<WebConnection.Response> receiver = new Mailbox<WebConnection.Response>(1, notifier);
				WebConnection.Request request = new WebConnection.Request(receiver, Hosts.address_for_blob(fileversion.uid, fileversion.version_id));
				request.filename = path;
				if (!WebConnectionManager.sendRequest(request)) {
					throw new RuntimeException("Error downloading file");
				}
				WebConnection.Response r;
				do {
					notifier.block();
					r = receiver.pop();
				} while (r == null);
				if (Platform.fileExists(path)) {
					rval.body = Platform.getFile(path);
					String contentType = "unknown/unknown";
					int pos = fileversion.name.lastIndexOf(".");
					if (pos > -1) {
						contentType = WebServer.ctmap.get(fileversion.name.substring(pos));
					}
					rval.headers.put("Content-type", contentType);
				} else {
					rval.status = 404;
				}
			}
		}
		
		return rval;
	}

	/*
	** returns the active device's properties, or placeholder values
	** (empty udid and tags, plus the mac address) when there is none
	*/
	protected TristanHttpResponse application_lookup_change_lookup_preview_api_device_handler(String uri, int api_version)
	{
		TristanHttpResponse rval = new TristanHttpResponse();
		
		Device d = Datastore.get_active_device();
		JSONObject output;
		if (d != null) {
			output = d.prop_save();
		} else {
			output = new JSONObject();
			try {
				output.put("udid", "");
				output.put("tags", "");
				output.put("mac_address", Platform.getDeviceMacAddress());
			} catch (JSONException e) {
			}
		}
		// A JSONException while building the placeholder is ignored, so the body then holds
		// whatever fields were set before it.
		rval.body = JSON.toJSON(output).getBytes();
		
		return rval;
	}

	/**
	 * Drives the native media player from query parameters. Appearance options (theme, slider
	 * colors, visibility) are applied first and posted to the UI thread without waiting, while
	 * showDuration is set directly on this thread. Then action picks at most one Player.Command,
	 * sent with a one-slot mailbox; this thread waits for the player's reply and turns it into the
	 * status and body.
	 */
	protected TristanHttpResponse application_lookup_change_lookup_preview_api_embedded_player_handler(String uri, int api_version, final Map<String, String> query)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		
		final Player player = AutourWebActivity.getActivityContext().getPlayer();
		// With no player the reply is 500, and none of the query options are applied.
		if (player == null) {
			response.status = 500;
		} else {
			Player.Command command = null;
			final Notifier local_notifier = new Notifier();
			final Mailbox<Player.Response> local_receiver = new Mailbox<Player.Response>(1, local_notifier);
			
			// Theme names map as black to BlackOnWhite, grey and orange to their own themes, and
			// white to WhiteOnBlack; any other value keeps the WhiteOnBlack default.
			if (query.get("theme") != null) {
				Player.MediaPlayerTheme localTheme = Player.MediaPlayerTheme.MediaPlayerThemeWhiteOnBlack;
				if (query.get("theme") != null) {
					String theme = query.get("theme");
					if (theme.equals("black")) {
						localTheme = Player.MediaPlayerTheme.MediaPlayerThemeBlackOnWhite;
					} else if (theme.equals("grey")) {
						localTheme = Player.MediaPlayerTheme.MediaPlayerThemeGrey;
					} else if (theme.equals("orange")) {
						localTheme = Player.MediaPlayerTheme.MediaPlayerThemeOrange;
					} else if (theme.equals("white")) {
						localTheme = Player.MediaPlayerTheme.MediaPlayerThemeWhiteOnBlack;
					}
				}
				final Player.MediaPlayerTheme theme = localTheme;
				AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
					public void run() {
					player.setTheme(theme);
				}});
			}
			
			if (query.get("showDuration") != null) {
				player.setShowDuration(query.get("showDuration").equals("true"));
			}
			
			if (query.get("slider_color") != null) {
				try {
					// The hex value is ORed with 0xff000000 to force full alpha, so "ff8800"
					// becomes 0xffff8800 and any alpha given in the string is overwritten. A bad
					// hex string is only logged, and the remaining options still apply.
					final int color = Util.hextoi(query.get("slider_color")) | 0xff000000;
					AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
						public void run() {
						player.setSliderColor(color);
					}});
				} catch (NumberFormatException e) {
					Debug.error("bad slider_color: " + query.get("slider_color") + " " + e);
				}
			}
			
			// Top and bottom colors apply only as a pair, and this can run as well as the single
			// slider_color above.
			if (query.get("slider_color_top") != null && query.get("slider_color_bottom") != null) {
				try {
					final int top = Util.hextoi(query.get("slider_color_top")) | 0xff000000;
					final int bottom = Util.hextoi(query.get("slider_color_bottom")) | 0xff000000;
					AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
						public void run() {
						player.setSliderColors(top, bottom);
					}});
				} catch (NumberFormatException e) {
					Debug.error("bad slider colors: top: " + query.get("slider_color_top") + " bottom: " + query.get("slider_color_bottom") + " " + e);
				}
			}
			
			// visible=true shows the player with the whole query; any other value hides it.
			if (query.get("visible") != null) {
				if (query.get("visible").equals("true")) {
					AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
						public void run() {
						AutourWebActivity.getActivityContext().showPlayer(query);
					}});
				} else {
					AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
						public void run() {
						AutourWebActivity.getActivityContext().hidePlayer();
					}});
				}
			}
			
			final String action = query.get("action");
			// Loading is chosen for action=load, or for play or no action while nothing is loaded:
			// action=play on an unloaded player sends LOADPLAY, no action sends LOAD, and
			// action=play on a loaded player falls through to the PLAY branch below.
			if ("load".equals(action) || ((action == null || "play".equals(action)) && !player.isLoaded())) {
				String src = query.get("src");
				if (src == null) {
					// A load without src returns a null response rather than an error status.
					return null;
				}
				// The decoded src goes through resolvePath, so the player receives a local file
				// path or a URL.
				src = resolvePath(Uri.decode(src));
				command = new Player.Command("play".equals(action) ? Player.Command.Verb.LOADPLAY : Player.Command.Verb.LOAD, src, local_receiver);
				Debug.print("telling player to show at " + Debug.time(), DEBUG_SERVER_DAEMON);
				AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
					public void run() {
					AutourWebActivity.getActivityContext().showPlayer(query);
				}});
			} else if ("pause".equals(action)) {
				command = new Player.Command(Player.Command.Verb.PAUSE, local_receiver);
			} else if ("play".equals(action)) {
				command = new Player.Command(Player.Command.Verb.PLAY, local_receiver);
			} else if ("seek".equals(action)) {
				command = new Player.Command(Player.Command.Verb.SEEK, Util.parseInt32(query.get("position")), local_receiver);
			} else if ("status".equals(action)) {
				command = new Player.Command(Player.Command.Verb.STATUS, local_receiver);
			} else if ("free".equals(action)) {
				command = new Player.Command(Player.Command.Verb.FREE, local_receiver);
				Debug.print("telling player to hide at " + Debug.time(), DEBUG_SERVER_DAEMON);
				AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
					public void run() {
					AutourWebActivity.getActivityContext().hidePlayer();
				}});
			} else if ("stop".equals(action)) {
				// stop and free send the same FREE command, and both hide the player.
				command = new Player.Command(Player.Command.Verb.FREE, local_receiver);
				Debug.print("telling player to hide at " + Debug.time(), DEBUG_SERVER_DAEMON);
				AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
					public void run() {
					AutourWebActivity.getActivityContext().hidePlayer();
				}});
			} else if ("true".equals(query.get("listener"))) {
				// Reached only when action matched none of the branches above and listener=true;
				// register and unregister pick the verb, and any other action sends nothing.
				if ("register".equals(action)) {
					command = new Player.Command(Player.Command.Verb.REGISTER, local_receiver);
				} else if ("unregister".equals(action)) {
					command = new Player.Command(Player.Command.Verb.UNREGISTER, local_receiver);
				}
			}
			
			
			// With no command, for example when only styling options were given, the reply is 200
			// with no body.
			if (command == null) {
				response.status = 200;
			} else {
				Debug.print("sending player command " + command.verb + " at " + Debug.time(), DEBUG_SERVER_DAEMON);
				if (!player.send_command(command)) {
					response.status = 500;
				} else {
					// Blocks once on the notifier, then pops the player's reply; a failed reply
					// gives 500, and only a JSONObject cookie becomes the JSON body.
					local_notifier.block();
					Player.Response r = local_receiver.pop();
					Debug.print("received player response " + r + " at " + Debug.time(), DEBUG_SERVER_DAEMON);
					if (r.success == false) {
						response.status = 500;
					} else {
						if (r.cookie != null && r.cookie instanceof JSONObject) {
							response.body = JSON.toJSON(r.cookie).getBytes();
						}
					}
				}
			}
		} // end player
		
		return response;
	}

	protected TristanHttpResponse application_lookup_change_lookup_preview_api_embedded_canvas_handler(String uri, final Map<String, String> query)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		
		// Posted to the UI thread without waiting, so the 200 is returned before the canvas work
		// has run.
		AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
			public void run() {
			AutourWebActivity.getActivityContext().handleCanvas(query);
		}});
		
		response.status = 200;
		return response;
	}

	protected TristanHttpResponse application_lookup_change_lookup_preview_api_embedded_i18n_change_handler(String uri, final Map<String, String> query)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		
		// Posted without waiting, like the canvas call; the 200 does not mean the language change
		// has been applied yet.
		AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
			public void run() {
			AutourWebActivity.getActivityContext().handleChangeLanguage();
		}});
		
		response.status = 200;
		return response;
	}

	protected TristanHttpResponse application_lookup_change_lookup_preview_api_embedded_share_handler(String uri, final Map<String, String> query)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		
		// Unlike canvas, the calling thread waits on the notifier until the UI thread has finished
		// handleShare, so the 200 goes out only after that call returns.
		final Notifier embeddedBlocker = new Notifier();
		AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
			public void run() {
				AutourWebActivity.getActivityContext().handleShare(query);
				embeddedBlocker.wakeUp();
			}
		});
		embeddedBlocker.block();
		
		response.status = 200;
		return response;
	}

	protected TristanHttpResponse application_lookup_change_lookup_preview_api_embedded_imagepicker_show_handler(String uri, final Map<String, String> query)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		// Posted without waiting; the 200 means only that the request was queued.
		AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
			public void run() {
				AutourWebActivity.getActivityContext().handleImagePicker(true);
			}
		});
		
		response.status = 200;
		return response;
	}

	/**
	 * Counterpart of the show handler: posts handleImagePicker(false) and replies 200 at once.
	 */
	protected TristanHttpResponse application_lookup_change_lookup_preview_api_embedded_imagepicker_hide_handler(String uri, final Map<String, String> query)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
			public void run() {
				AutourWebActivity.getActivityContext().handleImagePicker(false);
			}
		});
		
		response.status = 200;
		return response;
	}

	/**
	 * Returns source itself when scale is 1 and rotate is 0; otherwise it draws source through a
	 * scale-and-rotate matrix into a new ARGB_8888 bitmap sized for the result.
	 */
	protected Bitmap scaleAndRotate(Bitmap source, float scale, int rotate){
		if (scale != 1.0f || rotate != 0)
		{
			// rotate / 90 counts whole quarter turns; an odd count gives a sideways result, so 90
			// and 270 swap width and height while 180 does not.
			final boolean rotate_90 = (rotate / 90) % 2 == 1;
			int newWidth  = (int)(source.getWidth () * scale);
			int newHeight = (int)(source.getHeight() * scale);
			if (rotate_90)
			{
				int swapWidth = newWidth;
				newWidth = newHeight;
				newHeight = swapWidth;
			}
			Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Matrix matrix = new Matrix();
			if (scale != 1.0f)
				matrix.setScale(scale, scale);
			if (rotate != 0) {
				// preRotate puts the rotation before the scale, so the pivot is the center
				// measured in source pixels.
				int pivotX = source.getWidth()/2;
				int pivotY = source.getHeight()/2;
				matrix.preRotate(rotate, pivotX, pivotY);
			}
			if (rotate_90)
			{
				// with width and height swapped, shift the rotated image back
				// into the bounds of the new bitmap
				float translate = (newHeight - newWidth)/2;
				// For a 400x300 source at scale 0.5 and 90 degrees, the output is 150x200 and the
				// source center lands at (100, 75); translate is (200 - 150) / 2 = 25, and
				// shifting by (-25, +25) moves it to the new center (75, 100). The subtraction and
				// division are integer, so an odd difference drops the half pixel.
				matrix.postTranslate(-translate, translate);
			}
			
			canvas.drawBitmap(source, matrix, null);
			source = bitmap;
		}
		return source;
	}

	/**
	 * Returns the image currently held by the image picker as JPEG, scaled from the w and h
	 * parameters and turned by the picker's orientation; 404 when the picker has no image.
	 */
	protected TristanHttpResponse application_lookup_change_lookup_preview_api_embedded_imagepicker_image_handler(String uri, final Map<String, String> params)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		final AutourWebActivity context = AutourWebActivity.getActivityContext();
		Bitmap source = context.getImagePickerCurrentImage();
		final int rotate = context.getImagePickerCurrentOrientation();
		float scale = 0; // 0 == INVALID
		if (source == null) {
			response.status = 404;
		} else {
			byte[] picture = null;
			// With both w and h the image is fitted inside the box by the smaller ratio: a
			// 1000x500 image with w=200 and h=200 gives min(0.2, 0.4) = 0.2, so 200x100. With w=0
			// and h=200 the minimum is 0, and the request ends in 400.
			if (params.get("w") != null && params.get("h") != null)
			{
				final float h = Util.parseFloat(params.get("h"));
				final float w = Util.parseFloat(params.get("w"));
				if (h > 0 || w > 0)
					scale = Math.min(w / source.getWidth(), h / source.getHeight());
			}
			else if (params.get("w") != null)
			{
				final float w = Util.parseFloat(params.get("w"));
				if (w > 0)
					scale = w / source.getWidth();
			}
			else if (params.get("h") != null)
			{
				final float h = Util.parseFloat(params.get("h"));
				if (h > 0)
					scale = h / source.getHeight();
			}
			else
			{
				// No size given keeps the original size; the image is still rotated when the
				// picker reports an orientation.
				scale = 1.0f;
			}
			
			if (scale > 0)
			{
				Bitmap scaledImage = scaleAndRotate(source, scale, rotate);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Encoded as JPEG at quality 70.
				scaledImage.compress(Bitmap.CompressFormat.JPEG, 70, baos);
				picture = baos.toByteArray();
			}
			else
				response.status = 400;
				
			if (picture == null && response.status == 200) {
				response.status = 500;
			} else if (picture != null) {
				// encoding=base64 returns the JPEG bytes as base64 text; the content type is
				// image/jpeg either way.
				if (params.get("encoding") != null && params.get("encoding").equals("base64"))
				{
					response.body = Base64.encodeBytesToBytes(picture);
				}
				else
				{
					response.body = picture;
				}
				response.headers.put("Content-type", "image/jpeg");
			}
		}
		
		return response;
	}

	/**
	 * Requires a uri parameter (400 otherwise), then waits for handlePopup to finish on the UI
	 * thread before replying 200.
	 */
	protected TristanHttpResponse application_lookup_change_lookup_preview_api_embedded_popup_handler(String uri, int api_version, final Map<String, String> query)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		
		if (query.get("uri") == null) {
			response.status = 400;
		} else {
			final Notifier embeddedBlocker = new Notifier();
			AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
				public void run() {
					AutourWebActivity.getActivityContext().handlePopup(query);
					embeddedBlocker.wakeUp();
			}});
			embeddedBlocker.block();
			response.status = 200;
		}
		
		return response;
	}

	protected TristanHttpResponse application_lookup_change_lookup_preview_api_embedded_network_status_handler(String uri, final Map<String, String> query)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		
		// Replies {"status":"on"} or {"status":"off"} from the connection manager's current view;
		// a JSON error gives 501.
		JSONObject status = new JSONObject();
		try {
			status.put("status", WebConnectionManager.hasNetworkConnection() ? "on" : "off");
			response.status = 200;
			response.body = JSON.toJSON(status).getBytes();
		} catch (JSONException e) {
			response.status = 501;
		}
		return response;
	}

	protected TristanHttpResponse application_lookup_change_lookup_preview_api_embedded_delete_cookies_handler(String uri, final Map<String, String> params)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		
		// domain is required (400 otherwise); the deletion is posted to the UI thread and 200 is
		// sent without waiting for it.
		final String domain = params.get("domain");
		if (domain == null) {
			response.status = 400;
		} else {
			AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
				public void run() {
					AutourWebActivity.getActivityContext().deleteCookies(domain);
			}});
			response.status = 200;
		}
		
		return response;
	}

	/**
	 * Waits for handleZxing on the UI thread, then returns the response without setting a status
	 * or body here.
	 */
	protected TristanHttpResponse application_lookup_change_lookup_preview_api_embedded_zxing_handler(String uri, final Map<String, String> query)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		final Notifier embeddedBlocker = new Notifier();
		AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
			public void run() {
				AutourWebActivity.getActivityContext().handleZxing(query);
				embeddedBlocker.wakeUp();
		}});
		embeddedBlocker.block();
			
		return response;
	}

	/**
	 * Searches the full-text index stored as the file named by domain. Each term of query is
	 * looked up (exactly when exact=true), and every matching index node adds an entry from the
	 * node's word to the ids found for it, e.g. {"tour":[12,40]}. A missing domain or query gives
	 * 400, an unknown domain 404, and an index that fails to open 400.
	 */
	protected TristanHttpResponse application_lookup_change_lookup_preview_api_full_text_search_handler(String uri, final Map<String, String> params)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		
		final String domain = params.get("domain");
		if (domain == null) {
			response.status = 400;
		} else {
			final boolean bExact = "true".equals(params.get("exact"));
			final String query = params.get("query");
			if (query == null) {
				response.status = 400;
			} else {
				FileVersion version = Datastore.get_file(params.get("domain"));
				if (version != null) {
					FullTextSearch search = null;
					try {
						search = new FullTextSearch(version.get_path());
					} catch (Exception e) {
						response.status = 400;
						return response;
					}
	
					JSONObject output = new JSONObject();
					ArrayList<Long> ids = new ArrayList<Long>();
					ArrayList<Integer> nodes = new ArrayList<Integer>();
					
					// split(" ") cuts at each single space, so runs of spaces give empty terms; an
					// I/O error on a term clears nodes, so that term adds nothing.
					final String[] terms = query.split(" ");
					for (int k = 0; k < terms.length; ++k) {
						try {
							search.getNodesForKeyword(nodes, terms[k], bExact);
						} catch (IOException e) {
							nodes.clear();
						}
						for (int i = 0; i < nodes.size(); ++i) {
							final int nodeid = nodes.get(i);
							search.getResultsForNode(ids, nodeid);
							String word = null;
							try { word = search.getWordForNode(nodeid); } catch (IOException e) {}
							// A node whose word cannot be read is skipped; when two nodes give the
							// same word, the later put replaces the earlier array.
							if (word != null) {
								JSONArray data = new JSONArray();
								for (int j = 0; j < ids.size(); ++j) {
									data.put(ids.get(j).longValue());
								}
								try {
									output.put(word, data);
								} catch (JSONException e) {}
							}
						}
					}
					// Returns here with the body set; no status is set on this path.
					response.body = JSON.toJSON(output).getBytes();
					
					return response;
				} else {
					response.status = 404;
				}
			}
		}
		
		return response;
	}

	/**
	 * Returns null, which fetch_parsed passes back as the result for the log route.
	 */
	protected TristanHttpResponse application_lookup_change_lookup_preview_api_log_handler(String uri, int api_version)
	{
		return null;
	}

	/**
	 * Describes the build and settings as JSON:
	 * {"build":{version,revision,configuration,date},"language":...,"preview":false}, plus
	 * "native":true for API 1.0 or lower (api_version <= 1000) or "embedded":true above it; e.g.
	 * 1.1 gives 1001 and so embedded.
	 */
	protected TristanHttpResponse application_lookup_change_lookup_preview_api_platform_handler(String uri, int api_version)
	{
		TristanHttpResponse rval = new TristanHttpResponse();
		
		try {
			JSONObject output = new JSONObject();
			JSONObject build = new JSONObject();
			build.put("version", Platform.getApplicationVersion());
			build.put("revision", Platform.getApplicationRevision());
			build.put("configuration", Platform.getApplicationConfiguration());
			build.put("date", Platform.getApplicationDate());
			output.put("build", build);
			output.put("language", Datastore.get_language());
			if (api_version <= 1000)
				output.put("native", true);
			else
				output.put("embedded", true);
			output.put("preview", false);
			String json = JSON.toJSON(output);
			Debug.print("replying to platform request with: " + json, DEBUG_SERVER_DAEMON);
			rval.body = json.getBytes();
		} catch (JSONException e) {
		}
		// After a JSONException the body is left unset.
		return rval;
	}

	/**
	 * Looks up stored versions by id, by tag and type together, or by type alone, checked in that
	 * order; at least one of type, id or tag must be present, else 400.
	 */
	protected TristanHttpResponse application_lookup_change_lookup_preview_api_query_handler(String uri, int api_version, final Map<String, String> params)
	{
		TristanHttpResponse rval = new TristanHttpResponse();
		
		if (params.get("type") == null &&
			params.get("id") == null &&
			params.get("tag") == null) {
			rval.status = 400;
		} else {
			int offset = 0;
			if (params.get("offset") != null) {
				offset = Util.parseInt32(params.get("offset"));
			}
			// limit defaults to 1024 and is capped at 1024, so limit=5000 becomes 1024; it bounds
			// the type query and only sizes the result list in the tag query.
			int limit = 1024;
			if (params.get("limit") != null) {
				limit = Util.parseInt32(params.get("limit"));
			}
			limit = Math.min(limit, 1024);
			
			// By id the reply is {"data":[<object>],"total":1}, or {"data":[],"total":0} with
			// status 404 when nothing is stored; the stored text is written raw, so it must
			// already be valid JSON.
			if (params.get("id") != null) {
				long uid = Util.parseInt64(params.get("id"));
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				try {
					JsonGenerator json = Model.jsonfactory.createJsonGenerator(buffer);
					json.writeStartObject();
					json.writeFieldName("data");
					json.writeStartArray();
					String object = Datastore.get_version(uid);
					if (object != null) {
						json.writeRawValue(object);
					}
					json.writeEndArray();
					json.writeFieldName("total");
					json.writeNumber(object == null ? 0 : 1);
					json.writeEndObject();
					json.close();
					rval.body = buffer.toByteArray();
					rval.status = object == null ? 404 : 200;
				} catch (IOException e) {
					rval.status = 501;
				} finally {
					try { buffer.close(); } catch (IOException e) {}
				}
			} else if (params.get("tag") != null && params.get("type") != null) {
				// Tag search needs both tag and type; a request with tag but no type and no id
				// reaches no branch and returns the response with nothing set. length defaults to
				// 0 and is passed on to Datastore with offset.
				String query = params.get("tag");
				if (query != null) {
					query = query.trim();
				}
				String filter = params.get("type");
				if (filter != null) {
					filter = filter.trim();
				}
				int length = 0;
				if (params.get("length") != null) {
					length = Util.parseInt32(params.get("length"));
				}

				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				try {
					JsonGenerator json = Model.jsonfactory.createJsonGenerator(buffer);
					List<String> versions = new ArrayList<String>(limit);
					int total = Datastore.get_versions_by_tag(versions, filter, query, offset, length);
					
					json.writeStartObject();
					json.writeFieldName("query");
					json.writeString(query);
					json.writeFieldName("total");
					json.writeNumber(total);
					json.writeFieldName("data");
					json.writeStartArray();
					
					for (String version : versions) {
						json.writeRawValue(version);
					}
					
					json.writeEndArray();
					json.writeEndObject();
					json.close();
					rval.body = buffer.toByteArray();
				} catch (IOException e) {
					rval.status = 501;
				} finally { 
					try { buffer.close(); } catch (IOException e) {}
				}
				
			} else if (params.get("type") != null) {
				// Datastore writes the matching versions straight into buffer, and the bytes are
				// wrapped as {"data": ...} without being parsed. A write failure drops the partial
				// output and sets 501.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				
				try {
					Datastore.get_versions_by_type(buffer, params.get("type"), offset, limit);
				} catch (IOException e) {
					try { buffer.close(); } catch (IOException e1) {}
					buffer = new ByteArrayOutputStream();
					rval.status = 501;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					
					baos.write("{\"data\":".getBytes());
					baos.write(buffer.toByteArray());
					baos.write("}".getBytes());
				} catch (IOException e) {
					try {
						baos.close();
					} catch (IOException e1) {
					}
					baos = new ByteArrayOutputStream();
					rval.status = 501;
				}
				rval.body = baos.toByteArray();
			}
		}
		return rval;
	}

	/**
	 * Waits for handleMap on the UI thread; handleMap is given the response object, and waiting
	 * ensures any changes it makes are done before the response is returned.
	 */
	protected TristanHttpResponse application_lookup_change_lookup_preview_api_embedded_map_handler(String uri, int api_version, final Map<String, String> query)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		
		final Notifier embeddedBlocker = new Notifier();
		AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
			public void run() {
				AutourWebActivity.getActivityContext().handleMap(query, response);
				embeddedBlocker.wakeUp();
			}
		});
		embeddedBlocker.block();
		
		return response;
	}

	/**
	 * Waits for handleViewer to finish on the UI thread, then replies with a response this method
	 * does not change.
	 */
	protected TristanHttpResponse application_lookup_change_lookup_preview_api_embedded_viewer_handler(String uri, int api_version, final Map<String, String> query)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		
		final Notifier embeddedBlocker = new Notifier();
		AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
			public void run() {
				AutourWebActivity.getActivityContext().handleViewer(query);
				embeddedBlocker.wakeUp();
			}
		});
		embeddedBlocker.block();
		
		return response;
	}

	/**
	 * Maps a media src to something the player can open. A preview file name or _api content uid,
	 * with or without the /a/lookup/.../preview prefix, or a bare stored name becomes the file's
	 * path on disk. A result that is not an existing file becomes Hosts.http_root_path() + src,
	 * unless src is an http or https URL; e.g. ".../preview/intro.mp3" gives the disk path when
	 * intro.mp3 is stored and present, else the root path plus the original src. null returns
	 * null.
	 */
	protected String resolvePath(String src)
	{
		String newPath = src;
		if (src != null) {
			List<String> matches = new ArrayList<String>();
			if (match(src, "/a/lookup/[^/]+/change/lookup/[^/]+/preview/([^_].*)$", matches)) {
				// The last capture group holds the file name here and the uid in the two patterns
				// below.
				String name = matches.get(matches.size()-1);
				FileVersion version = Datastore.get_file(name);
				if (version != null) {
					newPath = Platform.getFilePathOnDisk(version.get_path());
				}
			} else if (match(src, "/a/lookup/[^/]+/change/lookup/(.*)/preview/_api/([0-9]+)\\.([0-9]+)/content/([0-9]+).*$", matches)) {
				String uid = matches.get(matches.size()-1);
				FileVersion version = Datastore.get_file(Long.parseLong(uid));
				if (version != null) {
					newPath = Platform.getFilePathOnDisk(version.get_path());
				}
			} else if (match(src, "_api/([0-9]+)\\.([0-9]+)/content/([0-9]+).*$", matches)) {
				String uid = matches.get(matches.size()-1);
				FileVersion version = Datastore.get_file(Long.parseLong(uid));
				if (version != null) {
					newPath = Platform.getFilePathOnDisk(version.get_path());
				}
			} else if (!src.startsWith("http://") && !src.startsWith("https://")) {
				FileVersion version = Datastore.get_file(src);
				if (version != null) {
					newPath = Platform.getFilePathOnDisk(version.get_path());
				}
			}
			// This fallback also covers names Datastore knows whose file has not been downloaded,
			// since only existence on disk is checked.
			if (!Platform.fileExists(newPath) && !src.startsWith("http://") && !src.startsWith("https://"))
			{
				newPath = Hosts.http_root_path() + src;
			}
		}
		return newPath;
	}

	protected TristanHttpResponse application_lookup_change_lookup_preview_api_embedded_video_handler(String uri, int api_version, final Map<String, String> query)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		
		final Notifier embeddedBlocker = new Notifier();
		AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
			public void run() {
				String src = "";
				if (query != null) {
					final String s = query.get("src");
					if (s != null)
						src = resolvePath(Uri.decode(s));
					if (s != null && Platform.fileExists(src))
						src = Uri.fromFile(Platform.getFile(src)).toString();
				}
				final Map<String, String> params = new HashMap<String, String>(query);
				params.put("src", src);
				AutourWebActivity.getActivityContext().handleVideo(params, "true".equals(query.get("listener")));
				embeddedBlocker.wakeUp();
			}
		});
		embeddedBlocker.block();
		
		return response;
	}

	/**
	 * Waits for handleFavorites, which is given the response object to fill before it is returned.
	 */
	protected TristanHttpResponse application_lookup_change_lookup_preview_api_embedded_favorites_handler(String uri, int api_version, final Map<String, String> query)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		
		final Notifier embeddedBlocker = new Notifier();
		AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
			public void run() {
				AutourWebActivity.getActivityContext().handleFavorites(query, response);
				embeddedBlocker.wakeUp();
			}
		});
		embeddedBlocker.block();
		
		return response;
	}

	/**
	 * A null query skips the event but still wakes the notifier, so the wait below ends either
	 * way.
	 */
	protected TristanHttpResponse application_lookup_change_lookup_preview_api_embedded_flurry_handler(String uri, int api_version, final Map<String, String> query)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		
		final Notifier embeddedBlocker = new Notifier();
		AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
			public void run() {
				if (query != null) {
					AutourWebActivity.getActivityContext().handleFlurryEvent(query);
				}
				embeddedBlocker.wakeUp();
			}
		});
		embeddedBlocker.block();
		
		return response;
	}

	/**
	 * Waits for handleRecents, which is given the response object to fill before it is returned.
	 */
	protected TristanHttpResponse application_lookup_change_lookup_preview_api_embedded_recents_handler(String uri, int api_version, final Map<String, String> query)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		
		final Notifier embeddedBlocker = new Notifier();
		AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
			public void run() {
				AutourWebActivity.getActivityContext().handleRecents(query, response);
				embeddedBlocker.wakeUp();
			}
		});
		embeddedBlocker.block();
		
		return response;
	}

	/**
	 * Waits for handleList, which is given the response object to fill before it is returned.
	 */
	protected TristanHttpResponse application_lookup_change_lookup_preview_api_embedded_list_handler(String uri, int api_version, final Map<String, String> query)
	{
		final TristanHttpResponse response = new TristanHttpResponse();
		
		final Notifier embeddedBlocker = new Notifier();
		AutourWebActivity.getActivityContext().runOnUiThread(new Runnable() {
			public void run() {
				AutourWebActivity.getActivityContext().handleList(query, response);
				embeddedBlocker.wakeUp();
			}
		});
		embeddedBlocker.block();
		
		return response;
	}

	protected TristanHttpResponse not_found_handler(String uri)
	{
		TristanHttpResponse rval = new TristanHttpResponse();
		
		rval.status = 404;
		return rval;
	}

	/**
	 * Same tag search as the tag branch of the query handler, but reading query, filter, offset
	 * and length instead of tag and type, with no cap on length; the reply is
	 * {"query":...,"total":n,"data":[...]} with each stored version written raw.
	 */
	protected TristanHttpResponse query_tag_search_handler(String uri, final Map<String, String> args)
	{
		TristanHttpResponse rval = new TristanHttpResponse();
		
		String query = args.get("query");
		if (query != null) {
			query = query.trim();
		}
		String filter = args.get("filter");
		if (filter != null) {
			filter = filter.trim();
		}
		int offset = Util.parseInt32(args.get("offset"));
		int length = Util.parseInt32(args.get("length"));

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			JsonGenerator json = Model.jsonfactory.createJsonGenerator(buffer);
			List<String> versions = new ArrayList<String>(length);
			int total = Datastore.get_versions_by_tag(versions, filter, query, offset, length);
			
			json.writeStartObject();
			json.writeFieldName("query");
			json.writeString(query);
			json.writeFieldName("total");
			json.writeNumber(total);
			json.writeFieldName("data");
			json.writeStartArray();
			
			for (String version : versions) {
				json.writeRawValue(version);
			}
			
			json.writeEndArray();
			json.writeEndObject();
			json.close();
			rval.body = buffer.toByteArray();
		} catch (IOException e) {
			rval.status = 501;
		} finally { 
			try { buffer.close(); } catch (IOException e) {}
		}
		
		return rval;
	}

//
// Delegate callback implementations.
//
	public TristanHttpResponse fetch(final String uriget)
	{
		// The path gets a leading "/" so route patterns starting with "/" can match, and is split
		// at the first '?' only; e.g. "a/x/query/tag?query=old+town&filter" gives uri
		// "/a/x/query/tag" and query {query: "old town"}.
		String s = "/" + uriget;
		final String[] split = s.split("\\?", 2);
		final String uri = split[0];
		final String querystr = split.length > 1 ? split[1] : "";
		
		Map<String, String> query = new HashMap<String, String>();
		String parms[] = querystr.split("&");
		for (String parm : parms)
		{
			// Pairs without '=' are dropped, a later duplicate key replaces an earlier one, and
			// '+' becomes a space in values only; keys are just percent-decoded.
			String[] s2 = parm.split("=", 2);
			if (s2.length == 2)
			{
				query.put(Uri.decode(s2[0]), Uri.decode(s2[1].replace('+', ' ')));
			}
		}
		
		Debug.print("openFile uriget: " + s + " uri: " + uri + " query: " + query, DEBUG_SERVER_DAEMON);
		
		return fetch_parsed(uri, query);
	}
	
	/**
	 * Tries routes in a fixed order and runs the first match. Order matters because patterns use
	 * find and greedy groups: embedded calls are caught before anything else, and the preview file
	 * route's [^_] leaves _api paths to the routes after it. Unmatched paths and unknown embedded
	 * names get a 404 from not_found_handler.
	 */
	public TristanHttpResponse fetch_parsed(final String uri, final Map<String, String> query)
	{
		TristanHttpResponse rval = null;
		// a matched handler's result is returned as is, even when null
		boolean handled = true;
		int api_version = 0;
		List<String> matches = new ArrayList<String>();
	
		if (match(uri, "(.*)/_api/([0-9]+)\\.([0-9]+)/embedded/(.*)$", matches)) {
			// Groups 2 and 3 are the version digits and group 4 is everything after embedded/,
			// compared exactly, so a trailing slash or extra segment counts as unknown.
			api_version = parse_api_version(matches.get(2), matches.get(3));
			String embedded_call = matches.get(4);
			
			if (embedded_call.equals("i18n/change")) {
				rval = application_lookup_change_lookup_preview_api_embedded_i18n_change_handler(uri, query);
			} else if (embedded_call.equals("share")) {
				rval = application_lookup_change_lookup_preview_api_embedded_share_handler(uri, query);
			} else if (embedded_call.equals("imagePicker/show")) {
				rval = application_lookup_change_lookup_preview_api_embedded_imagepicker_show_handler(uri, query);
			} else if (embedded_call.equals("imagePicker/hide")) {
				rval = application_lookup_change_lookup_preview_api_embedded_imagepicker_hide_handler(uri, query);
			} else if (embedded_call.equals("imagePicker/image")) {
				rval = application_lookup_change_lookup_preview_api_embedded_imagepicker_image_handler(uri, query);
			} else if (embedded_call.equals("map")) {
				rval = application_lookup_change_lookup_preview_api_embedded_map_handler(uri, api_version, query);
			} else if (embedded_call.equals("viewer")) {
				rval = application_lookup_change_lookup_preview_api_embedded_viewer_handler(uri, api_version, query);
			} else if (embedded_call.equals("video")) {
				rval = application_lookup_change_lookup_preview_api_embedded_video_handler(uri, api_version, query);
			} else if (embedded_call.equals("favorites")) {
				rval = application_lookup_change_lookup_preview_api_embedded_favorites_handler(uri, api_version, query);
			} else if (embedded_call.equals("flurry")) {
				rval = application_lookup_change_lookup_preview_api_embedded_flurry_handler(uri, api_version, query);
			} else if (embedded_call.equals("recents")) {
				rval = application_lookup_change_lookup_preview_api_embedded_recents_handler(uri, api_version, query);
			} else if (embedded_call.equals("list")) {
				rval = application_lookup_change_lookup_preview_api_embedded_list_handler(uri, api_version, query);
			} else if (embedded_call.equals("player")) {
				rval = application_lookup_change_lookup_preview_api_embedded_player_handler(uri, api_version, query);
			} else if (embedded_call.equals("popup")) {
				rval = application_lookup_change_lookup_preview_api_embedded_popup_handler(uri, api_version, query);
			} else if (embedded_call.equals("network/status")) {
				rval = application_lookup_change_lookup_preview_api_embedded_network_status_handler(uri, query);
			} else if (embedded_call.equals("delete_cookies")) {
				rval = application_lookup_change_lookup_preview_api_embedded_delete_cookies_handler(uri, query);
			} else if (embedded_call.equals("canvas")) {
				rval = application_lookup_change_lookup_preview_api_embedded_canvas_handler(uri, query);
			} else if (embedded_call.equals("zxing")) {
				rval = application_lookup_change_lookup_preview_api_embedded_zxing_handler(uri, query);
			} else {
				handled = false;
			}
		} else if (match(uri, "(.*)/_api/1.1/fts$", matches)) {
			rval = application_lookup_change_lookup_preview_api_full_text_search_handler(uri, query);
		} else if (match(uri, "(.*)/_api/1.0/native/player", matches)) {
			// These two routes fix the version in the path instead of parsing it; the player route
			// sets api_version to 1000 itself, the value parse_api_version gives for 1.0.
			api_version = 1000;
			rval = application_lookup_change_lookup_preview_api_embedded_player_handler(uri, api_version, query);
		} else if (match(uri, "/local/file/name/(.*)", matches)) {
			rval = local_file_by_name_handler(uri, matches.get(1));
		} else if (match(uri, "/local/cache$", matches)) {
			rval = local_cache_url_handler(uri, query);
		} else if (match(uri, "/a/(.*)/(.*)/query/tag$", matches)) {
			rval = query_tag_search_handler(uri, query);
		} else if (match(uri, "/a/(.*)/(.*)/asset/v/(.*)", matches)) {
			// Group 3 is everything after the last asset/v/, so Long.parseLong throws
			// NumberFormatException unless it is all digits.
			final long uid = Long.parseLong(matches.get(3));
			rval = versioned_object_lookup_handler(uid);
		} else if (match(uri, "/a/lookup/(.*)/change/lookup/(.*)/preview/([^_].*)$", matches)) {
			rval = application_lookup_change_lookup_preview_file_handler(uri, matches.get(3));
		} else if (match(uri, "/a/lookup/(.*)/change/lookup/(.*)/preview/_api/([0-9]+)\\.([0-9]+)/content/([0-9]+).*$", matches)) {
			api_version = parse_api_version(matches.get(3), matches.get(4));
			// The content uid is group 5; anything after its digits is ignored by the trailing .*.
			final long uid = Long.parseLong(matches.get(5));
			rval = application_lookup_change_lookup_preview_api_file_lookup_handler(uri, api_version, uid);
		} else if (match(uri, "/a/lookup/(.*)/change/lookup/(.*)/preview/_api/([0-9]+)\\.([0-9]+)/device$", matches)) {
			api_version = parse_api_version(matches.get(3), matches.get(4));
			rval = application_lookup_change_lookup_preview_api_device_handler(uri, api_version);
		} else if (match(uri, "/a/lookup/(.*)/change/lookup/(.*)/preview/_api/([0-9]+)\\.([0-9]+)/log$", matches)) {
			api_version = parse_api_version(matches.get(3), matches.get(4));
			rval = application_lookup_change_lookup_preview_api_log_handler(uri, api_version);
		} else if (match(uri, "/a/lookup/(.*)/change/lookup/(.*)/preview/_api/([0-9]+)\\.([0-9]+)/platform$", matches)) {
			api_version = parse_api_version(matches.get(3), matches.get(4));
			rval = application_lookup_change_lookup_preview_api_platform_handler(uri, api_version);
		} else if (match(uri, "/a/lookup/(.*)/change/lookup/(.*)/preview/_api/([0-9]+)\\.([0-9]+)/query$", matches)) {
			api_version = parse_api_version(matches.get(3), matches.get(4));
			rval = application_lookup_change_lookup_preview_api_query_handler(uri, api_version, query);
		} else {
			handled = false;
		}
		
		if (!handled) {
			Debug.error("no handler found! uri: " + uri + " query: " + query);
			rval = not_found_handler(uri);
		}
		
		return rval;
	}
	
	public void start()
	{
	}

	public void stop()
	{
	}
}
