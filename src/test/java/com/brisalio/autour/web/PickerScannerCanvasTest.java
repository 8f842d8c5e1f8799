/*
 * Drives the image picker, the barcode scanner and the drawing canvas by sending route requests
 * through app.get and checking the dialogs, outside intents, views and page scripts that follow.
 * Each test follows one feature through several round trips in order: a request opens a dialog or
 * activity, app.host taps or answers it, and the page callback is read back from the scripts
 * LocalApi records. lastScript reads that recorded list, and saved reads the MediaStore gallery,
 * which the canvas save and share steps each grow by one picture.
 */
package com.brisalio.autour.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import com.brisalio.autour.S;
import com.brisalio.autour.canvas.Canvas;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.Host;
import stubs.HostGallery;

/**
 * The image picker, the scanner and the drawing canvas, each from the app's start through its
 * local server's embedded routes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LocalApi.PageScripts.class)
public class PickerScannerCanvasTest extends LocalApi.Case
{
	/**
	 * Returns the newest recorded page script, that is, the callback the latest step produced. The
	 * empty filter is used to get the whole recorded list; if nothing was recorded, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	private String lastScript()
	{
		List<String> run = LocalApi.scripts("");
		return run.get(run.size() - 1);
	}

	/** The gallery's pictures, oldest first. */
	private List<Uri> saved()
	{
		// Only the _ID column is read, sorted by _ID ascending, so index 0 is the first save and
		// index 1 is the share's save in the canvas test. Each id is turned into a content URI so
		// it can be compared directly with an intent's EXTRA_STREAM.
		List<Uri> saved = new ArrayList<Uri>();
		try (Cursor c = app.web.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.ImageColumns._ID }, null, null, MediaStore.Images.ImageColumns._ID)) {
			while (c.moveToNext())
				saved.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)));
		}
		return saved;
	}

	@Test
	public void imagePickerHandsThePickedPictureScaledAndTurned()
	{
		// The route answers "200 " with an empty body straight away, and the dialog appears later,
		// hence the wait that follows.
		assertEquals("200 ", app.get("imagePicker/show"));
		assertTrue(app.host.waitForDialog(5000));
		AlertDialog dialog = (AlertDialog) Host.dialog();
		// The later tapItem indices rely on this order: 0 is the camera and 1 is the library.
		assertEquals(S.LABEL_IMAGE_SOURCE_CAMERA(), dialog.getListView().getAdapter().getItem(0));
		assertEquals(S.LABEL_IMAGE_SOURCE_LIBRARY(), dialog.getListView().getAdapter().getItem(1));
		app.host.tapItem(1);
		assertEquals(Intent.ACTION_GET_CONTENT, app.host.external.get(0).intent.getAction());
		// a 64x48 picture, to be turned a quarter clockwise
		Uri picked = HostGallery.add(new File("stubs/content/files/images/market.png"), 90);
		// RESULT_OK with the gallery URI as data is what makes the picker report 'success' to the
		// page.
		app.host.answer(Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals("autour.embedded.imagePicker.callback('success')", lastScript());

		// kept at 640x480, then half of it to fit 320x320, turned: 240x320
		byte[] jpeg = android.util.Base64.decode(app.get("imagePicker/image?w=320&h=320&encoding=base64").substring(4), android.util.Base64.DEFAULT);
		// substring(4) drops the "200 " status prefix before Base64 decoding. FF D8 are the JPEG
		// start-of-image bytes, which confirms that the route encodes JPEG.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		// In the corner loop below, (pixel >> 8) & 0xff is the green channel of an ARGB int, so
		// all four corners must be more than half green.
		Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(240, image.getWidth());
		assertEquals(320, image.getHeight());
		// the turned picture fills the frame: its green reaches the corners
		for (int[] p : new int[][] { { 0, 0 }, { 239, 0 }, { 0, 319 }, { 239, 319 } })
			assertTrue(((image.getPixel(p[0], p[1]) >> 8) & 0xff) > 0x80);

		// The second round uses the camera item, which launches ACTION_IMAGE_CAPTURE. A cancelled
		// result gives the 'cancelled' callback in place of 'success'.
		assertEquals("200 ", app.get("imagePicker/show"));
		assertTrue(app.host.waitForDialog(5000));
		app.host.tapItem(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, app.host.external.get(0).intent.getAction());
		app.host.answer(Activity.RESULT_CANCELED, null);
		assertEquals("autour.embedded.imagePicker.callback('cancelled')", lastScript());

		// The third round closes an open dialog through the hide route without any choice, so the
		// wait is for Host.dialog() to become null.
		assertEquals("200 ", app.get("imagePicker/show"));
		assertTrue(app.host.waitForDialog(5000));
		assertEquals("200 ", app.get("imagePicker/hide"));
		assertTrue(app.host.waitFor(() -> Host.dialog() == null, 5000));
	}

	@Test
	public void scannerResultAndCancelReachThePage()
	{
		// zxing starts CaptureActivity. Answering RESULT_OK with a SCAN_RESULT extra returns to
		// AutourWebActivity, and the text reaches the page double-quoted inside the success
		// callback.
		assertEquals("200 ", app.get("zxing"));
		assertTrue(app.host.waitForActivity(CaptureActivity.class, 5000));
		app.host.answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "stall 7"));
		assertTrue(app.host.waitForActivity(AutourWebActivity.class, 5000));
		// A size of exactly 1 checks that the callback ran once and was not repeated.
		assertEquals(1, LocalApi.scripts("autour.embedded.zxing.callback('success', \"stall 7\")").size());

		assertEquals("200 ", app.get("zxing"));
		assertTrue(app.host.waitForActivity(CaptureActivity.class, 5000));
		// Pressing back instead of answering cancels the scan, which leads to the 'cancelled'
		// callback.
		app.host.back();
		assertTrue(app.host.waitForActivity(AutourWebActivity.class, 5000));
		assertEquals(1, LocalApi.scripts("autour.embedded.zxing.callback('cancelled')").size());
	}

	@Test
	public void canvasShowsWithItsLayoutSavesSharesAndFrees()
	{
		// The query sets the layout. x and y become the left and top margins, width 200 becomes
		// the view's width, and the view's height is height less margin_bottom: 300 − 20 = 280.
		assertEquals("200 ", app.get("canvas?visible=true&x=10&y=20&width=200&height=300&margin_bottom=20"
				+ "&background_color=ffffffff&tool=erase&toolsize=huge&color=ff0000ff"
				+ "&background_image=images%2Fmarket.png&foreground_image=images%2Fpin.png"));
		assertTrue(app.host.waitFor(() -> LocalApi.find(app.web.getWindow().getDecorView(), Canvas.class) != null, 5000));
		Canvas canvas = LocalApi.find(app.web.getWindow().getDecorView(), Canvas.class);
		FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) canvas.getLayoutParams();
		assertEquals(10, layout.leftMargin);
		assertEquals(20, layout.topMargin);
		assertEquals(200, canvas.getWidth());
		assertEquals(280, canvas.getHeight());

		// the drawing, as tall as the view and its bottom margin, goes to the gallery
		assertEquals("200 ", app.get("canvas?clear=true&save=true"));
		// clear and save in one call add exactly one gallery picture. The wait polls saved()
		// because the picture is written asynchronously.
		assertTrue(app.host.waitFor(() -> saved().size() == 1, 5000));
		Bitmap drawing = BitmapFactory.decodeFile(HostGallery.path(saved().get(0)));
		assertEquals(200, drawing.getWidth());
		assertEquals(300, drawing.getHeight());

		// shared: saved again, and sent as a picture through the chooser
		assertEquals("200 ", app.get("canvas?share=true"));
		assertTrue(app.host.waitFor(() -> !app.host.external.isEmpty(), 5000));
		// Host.choices unwraps the chooser intent; its first choice is the ACTION_SEND that
		// carries the picture.
		Intent send = Host.choices(app.host.external.get(0).intent).get(0);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Sharing stores a second picture, and the stream sent is that newer one, which is index 1
		// in saved()'s _ID order.
		assertEquals(2, saved().size());
		assertEquals(saved().get(1), send.getParcelableExtra(Intent.EXTRA_STREAM));
		app.host.answer(Activity.RESULT_CANCELED, null);

		// visible=false sets the view to GONE but keeps it attached. Only free then removes it
		// from its parent, after which find returns null.
		assertEquals("200 ", app.get("canvas?visible=false"));
		assertTrue(app.host.waitFor(() -> canvas.getVisibility() == View.GONE, 5000));
		assertEquals("200 ", app.get("canvas?free=true"));
		assertTrue(app.host.waitFor(() -> canvas.getParent() == null, 5000));
		assertNull(LocalApi.find(app.web.getWindow().getDecorView(), Canvas.class));
	}
}
