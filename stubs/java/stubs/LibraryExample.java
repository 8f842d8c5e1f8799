/*
 * An activity that looks its views up by tag in one layout and fills them with data made in code:
 * bitmaps drawn by picture, a tone written to a WAV file and an image written to a PNG file in the
 * cache directory, delegates and adapters built over the fixed DAYS list, and tiles and a vector
 * read from assets under library. The AR view is resumed after super.onResume and paused before
 * super.onPause, so it only runs while the activity is in the foreground.
 */
package stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brisalio.component.AccordionFoldAnimation;
import com.brisalio.component.AssetTypeface;
import com.brisalio.component.RichTextUtil;
import com.brisalio.component.SeparatorAdapter;
import com.brisalio.graphics.VectorImage;
import com.brisalio.widget.AROverlayView;
import com.brisalio.widget.AccordionMenuView;
import com.brisalio.widget.AnnotationLayout;
import com.brisalio.widget.AudioPlayer;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.ImageViewAnimator;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.IrregularGridView;
import com.brisalio.widget.LazyLoadView;
import com.brisalio.widget.PanZoomDelegateWrapper;
import com.brisalio.widget.PanZoomView;
import com.brisalio.widget.PanZoomableImageView;
import com.brisalio.widget.ParallaxPager;
import com.brisalio.widget.ParallaxPagingView;
import com.brisalio.widget.RotatedImageView;
import com.brisalio.widget.SingleAnnotationDelegate;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.SlidingViewGroup;
import com.brisalio.widget.TiledImageView;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The controls library's example: res/layout/library_example.xml puts each control of
 * com.brisalio.widget on screen with its attributes; this activity hands them what a screen of
 * the app would: data, delegates, a media file, an image file, tiles and a vector file from
 * assets/library, points of interest. Start it with `stubs.Start library`.
 */
public class LibraryExample extends Activity
{
	/** Where the example's points of interest stand: around this place. */
	public static final double LATITUDE = 48.8584, LONGITUDE = 2.2945;
	public static final String[] DAYS = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };

	private AROverlayView ar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("library_example", "layout", getPackageName()));

		// Markup: tags to spans, and bold/italic from HTML to the asset typeface
		RichTextUtil.FontStyler styler = new RichTextUtil.FontStyler(AssetTypeface.getTypeface(this, "fonts/Headline.ttf"), null, true);
		((TextView) find("rich_text")).setText(RichTextUtil.join("", " ", "",
				RichTextUtil.fromStringWithTags("Rich <b>tags</b> and"),
				styler.fromHTML("<b>asset bold</b> <small>markup</small>", null, null)));

		// Audio: a short tone written as a WAV file
		File wav = new File(getCacheDir(), "library_example.wav");
		writeTone(wav, 3);
		((AudioPlayer) find("audio")).loadPlayer(wav);

		// An image file, decoded at the view's size on a worker thread, then faded in
		File png = new File(getCacheDir(), "library_example.png");
		writePng(png, picture(640, 320, 0xFF6D4C41, "photo file"));
		((FileImageView) find("file_image")).setFileAsynchronously(Suppliers.ofInstance(png));

		((RotatedImageView) find("rotated")).setRotation(30);

		ImageViewAnimator animator = (ImageViewAnimator) find("animator");
		animator.addView(new ImageViewAnimator.ImageAnimationView(this, picture(200, 48, 0xFF43A047, "frame 1"), 0, 0));
		animator.addView(new ImageViewAnimator.ImageAnimationView(this, picture(200, 48, 0xFF8E24AA, "frame 2"), 0, 0));
		animator.setInAnimation(this, android.R.anim.fade_in);
		animator.setOutAnimation(this, android.R.anim.fade_out);

		((InfiniteSpinner) find("spinner")).setDelegate(new InfiniteSpinner.Delegate() {
			public int getSpinnerItemCount(InfiniteSpinner spinner) { return DAYS.length; }
			public View getSpinnerItemView(InfiniteSpinner spinner, int index) { return label(DAYS[index], 0, 16); }
			public void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View view) { ((TextView) view).setTextColor(Color.RED); }
			public void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View view) { ((TextView) view).setTextColor(Color.BLACK); }
		});

		((SlideoutLayout) find("slideout")).triggerExpand();

		((SlidingViewGroup) find("sliding")).setDelegate(new SlidingViewGroup.Delegate() {
			public View sliderViewToReveal(SlidingViewGroup slider, SlidingViewGroup.Side side, Object info) {
				return side == SlidingViewGroup.Side.FRONT ? label("front: swipe me", 0xFFFFFFFF, 8) : label("under " + side, 0xFFFFAB91, 8);
			}
			public boolean sliderShouldListenForSwipeGestures(SlidingViewGroup slider, SlidingViewGroup.Side side) { return true; }
			public void onSlideComplete(SlidingViewGroup slider, SlidingViewGroup.Side side, boolean hidden, Object info) {}
			public int sliderResourceIdForFrontShadow(SlidingViewGroup slider, SlidingViewGroup.Side side) { return 0; }
		});

		// A tap on a menu unfolds its two items, or folds them away
		final AccordionMenuView accordion = (AccordionMenuView) find("accordion");
		for (int i = 0; i < 3; i++)
		{
			final AccordionMenuView.IndexPath path = new AccordionMenuView.IndexPath(i);
			View menu = label("menu " + i, 0xFFCFD8DC, 6);
			menu.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (accordion.doesIndexPathHaveChildren(path))
						accordion.collapseChildrenUnderIndexPath(path, null);
					else
						accordion.expandChildrenAtIndexPath(Arrays.<View>asList(label("  item " + path.lastIndex() + ".0", 0xFFECEFF1, 6),
								label("  item " + path.lastIndex() + ".1", 0xFFECEFF1, 6)), path, (AccordionFoldAnimation.Delegate) null);
				}
			});
			accordion.addChildWithIndexPath(menu, path);
		}

		new ParallaxPager((ParallaxPagingView) find("parallax")) {
			public int itemCount() { return 3; }
			public ParallaxPagingView.Item itemForPage(int page) {
				// A page as wide as the screen, and behind it a band moving at half its speed
				TextView title = label("page " + page + "  (drag)", 0, 8);
				title.setTextColor(Color.WHITE);
				title.setLayoutParams(new ViewGroup.LayoutParams(getResources().getDisplayMetrics().widthPixels * 9 / 10, ViewGroup.LayoutParams.WRAP_CONTENT));
				return new ParallaxPagingView.Item(page, ImmutableMap.<View, Double>of(label("   ", 0xFF546E7A + page * 0x202020, 4), 0.5, title, 1.0));
			}
		}.attach();

		// Tiles by level of detail, with one marker over them
		final TiledImageView tiles = new TiledImageView(this);
		tiles.setMap("library/tiles", 1024, 1024, 512, 512, 2);
		final AnnotationLayout annotations = (AnnotationLayout) find("annotations");
		((PanZoomView) find("tiled_pan")).setDelegate(new PanZoomDelegateWrapper(tiles) {
			public void onPanZoom(PanZoomView view) {
				super.onPanZoom(view);
				annotations.onPanZoom(view);
			}
		});
		annotations.setDelegate(new SingleAnnotationDelegate() {
			protected Point getAnnotationPosition() { return new Point(512, 512); }
			protected View getAnnotationView() { return label("marker", 0xFFFFEB3B, 4); }
		});

		PanZoomableImageView image = new PanZoomableImageView(this);
		image.setImageBitmap(picture(600, 300, 0xFF00897B, "pan, pinch, double tap"));
		((PanZoomView) find("image_pan")).setDelegate(image);

		// Points of interest north, east and south of the place
		ar = (AROverlayView) find("ar");
		ar.addPOI(poi(0.002, 0, 0xFF4CAF50, "N"));
		ar.addPOI(poi(0, 0.003, 0xFFFF9800, "E"));
		ar.addPOI(poi(-0.002, 0, 0xFFF44336, "S"));

		try {
			VectorImage vector = new VectorImage(new DataInputStream(getAssets().open("library/star.vec")));
			Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
			vector.setDimensions(240, 240);
			vector.setTransform(vector.getOffsetX(), vector.getOffsetY(), 1, 1);
			vector.draw(new Canvas(bitmap), new RectF(0, 0, 240, 240));
			((ImageView) find("vector")).setImageBitmap(bitmap);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		ListView list = (ListView) find("list");
		list.setAdapter(new SeparatorAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, DAYS),
				new SeparatorAdapter.ISeparatorDelegate() {
					public Object getSeparatorId(int index) { return index < 5 ? "weekday" : "weekend"; }
					public View getSeparatorView(int index, Object id, View convert, ViewGroup parent) {
						return label(index == 0 || index == 5 ? id.toString() : "", 0xFFB0BEC5, 0);
					}
				}));

		IrregularGridView grid = (IrregularGridView) find("grid");
		for (int i = 0; i < 30; i++)
			grid.addGridView(new Tile(i));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ar.onResume();
	}

	@Override
	protected void onPause()
	{
		ar.onPause();
		super.onPause();
	}

	/** A lazily loaded grid cell: its picture is made on the loading thread, shown on the UI thread. */
	class Tile extends LazyLoadView
	{
		final int n;
		Bitmap bitmap;

		Tile(int n)
		{
			super(LibraryExample.this);
			this.n = n;
		}

		@Override
		protected boolean onLoad()
		{
			// Heights cycle through 60, 100 and 140 pixels as n mod 3 goes 0, 1, 2, and the hue
			// steps 37 degrees per tile, wrapping at 360.
			bitmap = picture(120, 60 + 40 * (n % 3), Color.HSVToColor(new float[] { n * 37 % 360, 0.5f, 0.9f }), "tile " + n);
			return true;
		}

		@Override
		protected void onUpdateUI()
		{
			ImageView view = new ImageView(getContext());
			view.setImageBitmap(bitmap);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, bitmap.getHeight()));
		}

		@Override
		protected void onUnloadUI()
		{
			removeAllViews();
		}
	}

	public View find(String tag)
	{
		return getWindow().getDecorView().findViewWithTag(tag);
	}

	TextView label(String text, int background, int padding)
	{
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextColor(Color.BLACK);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setPadding(padding * 2, padding, padding * 2, padding);
		if (background != 0)
			view.setBackgroundColor(background);
		return view;
	}

	/** A placeholder picture: a solid colour with a word on it. */
	static Bitmap picture(int w, int h, int color, String word)
	{
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(color);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(Math.min(h / 2f, 28));
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		canvas.drawText(word, 8, h / 2f + paint.getTextSize() / 3, paint);
		return bitmap;
	}

	AROverlayView.IPointOfInterest poi(final double dLat, final double dLon, final int color, final String word)
	{
		final Bitmap image = picture(40, 40, color, word);
		return new AROverlayView.IPointOfInterest() {
			public double getLatitude() { return LATITUDE + dLat; }
			public double getLongitude() { return LONGITUDE + dLon; }
			public double getAltitude() { return Double.NaN; }
			public double getHeight() { return 40; }
			public boolean useHeightAsFixedSize() { return true; }
			public Bitmap getImage() { return image; }
		};
	}

	static void writePng(File file, Bitmap bitmap)
	{
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A 440 Hz tone of the given seconds, 8 kHz mono 16-bit PCM in a WAV file. */
	static void writeTone(File file, int seconds)
	{
		int rate = 8000, samples = rate * seconds;
		// The 44 bytes are the standard WAV header, and each sample takes 2 bytes; for 3 seconds
		// that gives 24000 samples, 48000 data bytes and a RIFF size of 36 + 48000 = 48036.
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
		for (int i = 0; i < samples; i++)
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(b.array());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
