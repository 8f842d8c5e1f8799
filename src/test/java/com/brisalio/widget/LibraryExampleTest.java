/*
 * Drives each control of the LibraryExample activity under Robolectric, with native graphics on a
 * 411 by 1500 dp screen, then checks its state, its layout geometry and the pixels it draws.
 * Before every test the media and device hooks are installed, a fresh activity is built into field
 * a, the device is placed at the example's coordinates at heading 0, and 500 ms pass. Tests reach
 * controls through a.find and send built touch events. They advance time through idle and waitFor,
 * which step the main looper's clock while giving real time to the controls' own threads; draw and
 * pixel turn a view into a bitmap to read its colours.
 */
package com.brisalio.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisalio.component.CustomTypefaceSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.google.common.base.Suppliers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import stubs.Device;
import stubs.HostMedia;
import stubs.LibraryExample;

/** The controls library, each control as its example (stubs.LibraryExample) puts it on screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h1500dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryExampleTest
{
	/**
	 * Rebuilt before each test, so state a test leaves on a control does not reach the next one.
	 */
	private LibraryExample a;

	@Before
	public void start()
	{
		// HostMedia and Device are installed before the activity is built, so they are in place
		// when its setup runs.
		HostMedia.install();
		Device.install();
		// setup() carries the activity through create, start, resume and becoming visible, so its
		// views exist before the location is set.
		a = Robolectric.buildActivity(LibraryExample.class).setup().get();
		// The third argument is the heading: 0 here, which the AR test later turns to 90 to face
		// east.
		Device.standAt(LibraryExample.LATITUDE, LibraryExample.LONGITUDE, 0);
		// Gives the first layout and posted work time, so tests find their views already sized.
		idle(500);
	}

	@Test
	public void audioPlayerPlaysPausesSeeksAndShowsTheTimeBubble() throws Exception
	{
		AudioPlayer audio = (AudioPlayer) a.find("audio");
		ImageButton button = audio.findViewById(R.id.play_pause_btn);
		SeekBar seek = audio.findViewById(R.id.seekbar);
		assertTrue(button.isEnabled());
		button.performClick();
		assertTrue(button.isActivated());
		// 400 ms of playback must move the position past 0 before the second click pauses it.
		idle(400);
		assertTrue(audio.getCurrentPosition() > 0);
		button.performClick();
		assertFalse(button.isActivated());

		// A drag on the bar seeks to its place and shows the bubble above the thumb
		int y = seek.getHeight() / 2, x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2;
		// x is the middle of the bar's track between its paddings; the drag starts 30 px left of
		// it and moves onto it, so the progress should land near 50 of 100.
		long t = SystemClock.uptimeMillis();
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 30, y, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		idle(300);
		assertEquals(50, seek.getProgress(), 10);
		// The expected position treats the clip as 3000 ms long: progress 50 gives 50 * 3000 / 100
		// = 1500 ms, allowed to be 200 ms off.
		assertEquals(seek.getProgress() * 3000 / 100, audio.getCurrentPosition(), 200);
		Bitmap drawn = draw(audio);
		// The bubble counts as shown when more than 100 pixels between the player's top and the
		// bar's top have exactly that colour.
		assertTrue(count(drawn, 0, 0, drawn.getWidth(), seek.getTop(), 0xFFFFF59D) > 100);
		// The finger lifts only after the drawing, so the check above sees the drag still in
		// progress.
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void fileImageViewDecodesItsFileToCoverItsSizeAndFadesIn() throws Exception
	{
		FileImageView view = (FileImageView) a.find("file_image");
		// The file reaches the view through a supplier that always returns the same File; the
		// returned future must yield true once loaded.
		Future<Boolean> loaded = view.setFileAsynchronously(Suppliers.ofInstance(new File(a.getCacheDir(), "library_example.png")));
		// Nothing is shown right after the call, so the decoding does not finish inside it.
		assertNull(view.getDrawable());
		// Caught in the millisecond the picture comes: it fades in
		for (int i = 0; i < 5000 && view.getDrawable() == null; i++) {
			// One main-looper task per real millisecond, up to 5000 rounds, stopping as soon as a
			// drawable is set; small steps catch the fade-in animation before it can end.
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(1);
		}
		assertTrue(view.getAnimation() instanceof AlphaAnimation);
		assertTrue(loaded.get());
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// The 640x320 picture, scaled down to cover the view: one side fits, the other overhangs
		assertTrue(bitmap.getWidth() >= view.getWidth() - 1 && bitmap.getHeight() >= view.getHeight() - 1);
		assertTrue(Math.abs(bitmap.getWidth() - view.getWidth()) <= 1 || Math.abs(bitmap.getHeight() - view.getHeight()) <= 1);
		// The 640 by 320 aspect of 2.0 must survive the scaling to within 0.02.
		assertEquals(2.0, bitmap.getWidth() / (double) bitmap.getHeight(), 0.02);
	}

	@Test
	public void layoutsSizeAndPlaceTheirChildren()
	{
		// FractionalLinearLayout: half the width it is offered
		View fractional = a.find("fractional");
		ViewGroup column = (ViewGroup) fractional.getParent();
		// Compared in whole pixels: an odd content width such as 379 expects 189.
		assertEquals((column.getWidth() - column.getPaddingLeft() - column.getPaddingRight()) / 2, fractional.getWidth());

		// TristanRelativeLayout: as high as its drawable, the badge centred on the host's top-right corner
		ViewGroup relative = (ViewGroup) a.find("relative");
		View host = relative.getChildAt(0), badge = a.find("badge");
		// The drawable is found by name at run time through getIdentifier; its intrinsic height
		// must equal the layout's height.
		assertEquals(a.getResources().getDrawable(a.getResources().getIdentifier("library_example_bar", "drawable", a.getPackageName())).getIntrinsicHeight(), relative.getHeight());
		// The badge's centre must lie within 1 px of the host's right edge and, below, of its top
		// edge.
		assertEquals(host.getRight(), (badge.getLeft() + badge.getRight()) / 2, 1);
		assertEquals(host.getTop(), (badge.getTop() + badge.getBottom()) / 2, 1);

		// RotatedImageView: a square that holds the image in any rotation
		RotatedImageView rotated = (RotatedImageView) a.find("rotated");
		assertEquals(rotated.getViewSize(), rotated.getWidth());
		assertEquals(rotated.getViewSize(), rotated.getHeight());

		// TranslucentHeaderLayout: the scrolled content starts below the header
		View header = a.find("header");
		View content = ((ViewGroup) a.find("scroll")).getChildAt(0);
		// Top padding of at least the header's height keeps the first content from starting under
		// the header.
		assertTrue(content.getPaddingTop() >= header.getHeight());
	}

	@Test
	public void tristanTextControlsUppercaseInTheirAssetTypeface()
	{
		TristanButton button = (TristanButton) a.find("button");
		TristanEditText edit = (TristanEditText) a.find("edit");
		assertEquals("TRISTAN BUTTON", button.getText().toString());
		assertEquals("EDIT TEXT", edit.getText().toString());
		// Not the default typeface, and assertSame requires both controls to hold the very same
		// Typeface object.
		assertNotEquals(Typeface.DEFAULT, button.getTypeface());
		assertSame(button.getTypeface(), edit.getTypeface());
		button.setChecked(true);
		// Checking must make state_checked part of the drawable state, where state-based drawables
		// can react to it.
		assertTrue(contains(button.getDrawableState(), android.R.attr.state_checked));
	}

	@Test
	public void tristanImageViewStretchesAndDimsOnTouch()
	{
		TristanImageView image = (TristanImageView) a.find("image");
		View row = (View) image.getParent();
		// A fifth of the row's width, within 1 px for integer rounding.
		assertEquals(row.getWidth() / 5, image.getWidth(), 1);
		image.setPressed(true);
		// Pressing must set a colour filter on the image.
		assertNotNull(image.getColorFilter());
	}

	@Test
	public void imageViewAnimatorSizesItsFramesAndShowsTheNext()
	{
		ImageViewAnimator animator = (ImageViewAnimator) a.find("animator");
		animator.showNext();
		// 600 ms lets the change to the next frame finish before the displayed child is read.
		idle(600);
		assertEquals(1, animator.getDisplayedChild());
		assertEquals(animator.getWidth(), animator.getChildAt(1).getWidth());
	}

	@Test
	public void infiniteSpinnerPicksAroundTheEnd()
	{
		InfiniteSpinner spinner = (InfiniteSpinner) a.find("spinner");
		assertEquals(0, spinner.getSelectedIndex());
		// Sunday is one step back from Monday, not six ahead
		spinner.selectIndex(6);
		// 500 ms lets the spinner settle on index 6, reached one step back from 0.
		idle(500);
		assertEquals(6, spinner.getSelectedIndex());
		// The selected Sun is the visible item whose right edge passes the spinner's middle, and
		// it must be drawn red.
		TextView sun = shown(spinner, "Sun", spinner.getWidth() / 2);
		assertEquals(Color.RED, sun.getCurrentTextColor());
		// A Mon item starts at or right of Sun's right edge, so the list goes on past its end back
		// to its start.
		assertTrue(shown(spinner, "Mon", sun.getRight()).getLeft() >= sun.getRight());

		// Without a background and below the top of its parent, the arrow still shows at the spinner's bottom
		InfiniteSpinner bare = new InfiniteSpinner(a, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.arrowDrawable, "@drawable/library_example_dot").addAttribute(R.attr.arrowOnTop, "false").build());
		// The bare spinner has no background, only the arrow attributes; placed just after the
		// spinner in the same parent with the same height, its top lies below the parent's top.
		ViewGroup parent = (ViewGroup) spinner.getParent();
		parent.addView(bare, parent.indexOfChild(spinner) + 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spinner.getHeight()));
		idle(100);
		assertTrue(bare.getTop() > 0);
		Bitmap dot = ((BitmapDrawable) a.getResources().getDrawable(a.getResources().getIdentifier("library_example_dot", "drawable", a.getPackageName()))).getBitmap();
		// The dot's centre pixel must appear at the bare spinner's horizontal centre, half the
		// dot's height above its bottom edge, in a drawing of the whole parent; bare.getLeft()
		// shifts getCenterX into the parent's coordinates.
		assertEquals(dot.getPixel(dot.getWidth() / 2, dot.getHeight() / 2), pixel(draw(parent), bare.getLeft() + bare.getCenterX(), bare.getBottom() - dot.getHeight() / 2));
	}

	@Test
	public void irregularGridLoadsPagesAsTheyScrollNear()
	{
		IrregularGridView grid = (IrregularGridView) a.find("grid");
		// Some but not all items are placed at first: between 1 and 29.
		int first = placed(grid);
		assertTrue(first > 0 && first < 30);
		// Every item placed so far must already be loaded; rows are the grid's children and items
		// are their children.
		for (int i = 0; i < grid.getChildCount(); i++)
			for (int j = 0; j < ((ViewGroup) grid.getChildAt(i)).getChildCount(); j++)
				assertTrue(((LazyLoadView) ((ViewGroup) grid.getChildAt(i)).getChildAt(j)).isLoaded());
		// Scrolling to the end brings the next pages
		TristanScrollView scroll = (TristanScrollView) a.find("scroll");
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		// Each poll scrolls to the content's height again, since the content grows as pages
		// arrive, and invalidates the scroll view before counting placed items.
		waitFor(() -> {
			scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
			scroll.invalidate();
			return placed(grid) > first;
		});
	}

	@Test
	public void panZoomViewZoomsOnDoubleTapDragsPinchesAndPassesTaps()
	{
		PanZoomView pan = (PanZoomView) a.find("image_pan");
		float min = pan.zoomScale();
		// The view starts at its minimum zoom.
		assertEquals(pan.minZoomScale(), min, 0.001);
		// A tap is left to the image
		boolean[] clicked = { false };
		// The tap must reach the image child, whose click listener records it through a
		// one-element array that the lambda can write to.
		pan.getChildAt(0).setOnClickListener(v -> clicked[0] = true);
		long t = SystemClock.uptimeMillis();
		pan.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		pan.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 50, 0));
		// 400 ms lets the lone tap be reported as a click before the flag is read.
		idle(400);
		assertTrue(clicked[0]);

		doubleTap(pan, 200, 60);
		assertEquals(pan.maxZoomScale(), pan.zoomScale(), 0.001);

		int x = pan.scrollPointContentX();
		t = SystemClock.uptimeMillis();
		pan.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 60, 0));
		pan.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, 60, 0));
		pan.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 120, 60, 0));
		pan.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 120, 60, 0));
		// The finger moves 80 px left, so the content point at the scroll position moves right by
		// 80 divided by the zoom: at zoom 2, 40 content units, within 1.
		assertEquals(x + 80 / pan.zoomScale(), pan.scrollPointContentX(), 1);
		idle(400);

		// Fingers moving together zoom out
		float before = pan.zoomScale();
		// Fingers 360 px apart (20 and 380) end 160 px apart (120 and 280), which must lower the
		// zoom.
		pinch(pan, 20, 380, 120, 280);
		assertTrue(pan.zoomScale() < before);
	}

	@Test
	public void tiledImageLoadsTilesByLevelOfDetailUnderItsMarker()
	{
		PanZoomView pan = (PanZoomView) a.find("tiled_pan");
		AnnotationLayout annotations = (AnnotationLayout) a.find("annotations");
		// Zoomed out, the one coarse tile shows (orange)
		waitFor(() -> near(pixel(draw(pan), 20, 20), 0xFFEF6C00));
		// Tiles are told apart by colour: the coarse one must show first, then, after zooming in
		// at 20,20, the fine one.
		doubleTap(pan, 20, 20);
		// Zoomed in at the top-left corner, the first fine tile (blue)
		waitFor(() -> near(pixel(draw(pan), 20, 20), 0xFF1565C0));

		// The marker stands on content point 512,512
		View marker = annotations.getAnnotationView(0, 0);
		// Content point 512 maps to (512 - scroll point) * zoom in view pixels, e.g. scroll 400 at
		// zoom 2 gives 224; the marker's centre must be within 2 px of it.
		float zoom = pan.zoomScale();
		assertEquals((512 - pan.scrollPointContentX()) * zoom, (marker.getLeft() + marker.getRight()) / 2f, 2);
		assertEquals((512 - pan.scrollPointContentY()) * zoom, (marker.getTop() + marker.getBottom()) / 2f, 2);
	}

	@Test
	public void arOverlayPlacesPointsFromLocationAndHeading()
	{
		AROverlayView ar = (AROverlayView) a.find("ar");
		View north = ar.getChildAt(0), east = ar.getChildAt(1);
		// At heading 0 the first child, north, is centred and the second, east, starts past the
		// right edge.
		assertEquals(ar.getWidth() / 2f, (north.getLeft() + north.getRight()) / 2f, 2);
		assertTrue(east.getLeft() >= ar.getWidth());
		// Turned east, the eastern point comes to the middle
		Device.standAt(LibraryExample.LATITUDE, LibraryExample.LONGITUDE, 90);
		// At heading 90 east comes to the middle within 4 px and north leaves past the left edge.
		idle(200);
		assertEquals(ar.getWidth() / 2f, (east.getLeft() + east.getRight()) / 2f, 4);
		assertTrue(north.getRight() <= 0);
	}

	@Test
	public void slidingViewsMoveAside()
	{
		// Grown, the slide-out panel slides out from where its edge was
		SlideoutLayout slideout = (SlideoutLayout) a.find("slideout");
		int left = slideout.getLeft();
		((TextView) slideout.getChildAt(0)).setText("slide-out panel, grown");
		// The text grows before triggerExpand so the panel needs more room.
		slideout.triggerExpand();
		// Measuring and laying out the decor view by hand at its current size applies the new size
		// at once, without running the looper, so the translate animation is still attached when
		// checked.
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		assertTrue(slideout.getLeft() < left);
		assertTrue(slideout.getAnimation() instanceof TranslateAnimation);

		SlidingViewGroup sliding = (SlidingViewGroup) a.find("sliding");
		sliding.slideToRevealSide(SlidingViewGroup.Side.LEFT, null, false);
		idle(300);
		assertEquals(SlidingViewGroup.Side.LEFT, sliding.getSideShowing());
		// After revealing the left side there must be two children, the one under the left side
		// first.
		assertEquals(2, sliding.getChildCount());
		assertEquals("under LEFT", ((TextView) sliding.getChildAt(0)).getText().toString());
	}

	@Test
	public void accordionKeepsItsMenuInOrderAndUnfolds()
	{
		AccordionMenuView accordion = (AccordionMenuView) a.find("accordion");
		assertEquals(3, accordion.getChildCount());
		// Clicking menu 1 must insert its two items right after it, each indented by two spaces.
		accordion.getChildAt(1).performClick();
		String[] order = { "menu 0", "menu 1", "  item 1.0", "  item 1.1", "menu 2" };
		for (int i = 0; i < order.length; i++)
			assertEquals(order[i], ((TextView) accordion.getChildAt(i)).getText().toString());
		// 1200 ms lets the unfolding finish: item 1.0 has height and item 1.1 starts exactly at
		// its bottom.
		idle(1200);
		assertTrue(accordion.getChildAt(2).getHeight() > 0);
		assertEquals(accordion.getChildAt(2).getBottom(), accordion.getChildAt(3).getTop());
		// A second click folds the items away, back to three children.
		accordion.getChildAt(1).performClick();
		idle(1200);
		assertEquals(3, accordion.getChildCount());
	}

	@Test
	public void parallaxPagerPagesWithTheBandAtHalfSpeed()
	{
		ParallaxPagingView paging = (ParallaxPagingView) a.find("parallax");
		// Kept from before paging to check below that this item still reports page 0.
		ParallaxPagingView.Item page0 = ((ParallaxPager) paging.getDelegate()).currentItem();
		View band = paging.getChildAt(0), title = paging.getChildAt(1);
		int bandX = band.getLeft(), titleX = title.getLeft();
		paging.navigateToPage(1, false);
		idle(200);
		assertEquals(1, ((ParallaxPager) paging.getDelegate()).currentItem().getPage());
		assertEquals(0, page0.getPage());
		// The band moves half as far as the title, within 2 px: a title shift of 200 px expects
		// 100.
		assertEquals((title.getLeft() - titleX) / 2f, band.getLeft() - bandX, 2);
	}

	@Test
	public void vectorRichTextAndSeparatedList()
	{
		Bitmap star = ((BitmapDrawable) ((android.widget.ImageView) a.find("vector")).getDrawable()).getBitmap();
		// The vector image is read back as a bitmap and checked at two fixed points against exact
		// colours.
		assertEquals(0xFFFFC107, pixel(star, 120, 130));
		assertEquals(0xFF1565C0, pixel(star, 5, 120));

		Spanned rich = (Spanned) ((TextView) a.find("rich_text")).getText();
		String text = rich.toString();
		assertEquals("Rich tags and asset bold markup", text);
		// Spans before " and" must include a CharacterStyle wrapping a bold StyleSpan, and it must
		// start at "tags".
		CharacterStyle[] tag = rich.getSpans(0, text.indexOf(" and"), CharacterStyle.class);
		assertEquals(Typeface.BOLD, ((StyleSpan) tag[0].getUnderlying()).getStyle());
		assertEquals(text.indexOf("tags"), rich.getSpanStart(tag[0]));
		CustomTypefaceSpan[] asset = rich.getSpans(0, text.length(), CustomTypefaceSpan.class);
		assertEquals(text.indexOf("asset bold"), rich.getSpanStart(asset[0]));

		ListAdapter list = ((ListView) a.find("list")).getAdapter();
		// The 14 entries include the section headers "weekday" at 0 and "weekend" at 10; the
		// header at 0 must be disabled.
		assertEquals(14, list.getCount());
		assertEquals("weekday", list.getItem(0));
		assertEquals("Mon", list.getItem(1));
		assertEquals("weekend", list.getItem(10));
		assertFalse(list.isEnabled(0));
	}

	// ---- helpers

	/** Lets time pass for the main looper and the controls' own threads. */
	private void idle(long ms)
	{
		// Each round advances the main looper's clock by 20 ms and sleeps 5 ms of real time for
		// the controls' threads, so idle(500) runs 25 rounds; other counts round up, e.g. idle(30)
		// advances 40 ms.
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try { Thread.sleep(5); } catch (InterruptedException e) { }
		}
	}

	private void waitFor(BooleanSupplier condition)
	{
		// At most 200 polls of 50 ms, 10 s of looper time; the final assert runs the condition
		// once more, so side effects such as scrolling happen then too.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			idle(50);
		assertTrue(condition.getAsBoolean());
	}

	private void doubleTap(View v, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		// Two taps 100 ms apart, each lifted after 30 ms, so the event times read as a double tap;
		// the 400 ms afterwards give the control time to react.
		for (long d : new long[] { 0, 100 }) {
			v.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d, MotionEvent.ACTION_DOWN, x, y, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d + 30, MotionEvent.ACTION_UP, x, y, 0));
		}
		idle(400);
	}

	/** Two fingers on one line, from a1,b1 to a2,b2 apart. */
	private void pinch(View v, float a1, float b1, float a2, float b2)
	{
		// Finger 0 goes down at a1 and finger 1 joins at b1 after 10 ms; ten moves over 200 ms
		// bring them linearly to a2 and b2, e.g. 20 to 120 in steps of 10; then finger 1 lifts,
		// then finger 0. Both stay on the view's middle row.
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a1, y, 0));
		// Pointer index 1 is packed into the action's index bits to say which pointer went down.
		v.dispatchTouchEvent(two(t, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a1, b1, y));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(two(t, 10 + 20 * i, MotionEvent.ACTION_MOVE, a1 + (a2 - a1) * i / 10, b1 + (b2 - b1) * i / 10, y));
		v.dispatchTouchEvent(two(t, 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a2, b2, y));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 260, MotionEvent.ACTION_UP, a2, y, 0));
	}

	private static MotionEvent two(long t, long d, int action, float x0, float x1, float y)
	{
		// Pointer ids 0 and 1 as fingers with pressure and size 1; obtain below gets pointer count
		// 2, no meta or button state, precision 1, and device, edge flags, source and flags 0.
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			p[i].id = i;
			p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			c[i].x = i == 0 ? x0 : x1;
			c[i].y = y;
			c[i].pressure = 1;
			c[i].size = 1;
		}
		return MotionEvent.obtain(t, t + d, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static Bitmap draw(View v)
	{
		// The bitmap takes the view's current size, so the view must already be laid out with
		// non-zero width and height.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private static int pixel(Bitmap b, int x, int y)
	{
		return b.getPixel(x, y);
	}

	/** JPEG tiles hold their colour within a few steps. */
	private static boolean near(int c, int expected)
	{
		// Red, green and blue must each be within 23 steps of the expected colour; alpha is not
		// compared.
		return Math.abs(Color.red(c) - Color.red(expected)) < 24 && Math.abs(Color.green(c) - Color.green(expected)) < 24 && Math.abs(Color.blue(c) - Color.blue(expected)) < 24;
	}

	private static int count(Bitmap b, int left, int top, int right, int bottom, int color)
	{
		int n = 0;
		// Counts exact ARGB matches over columns left to right - 1 and rows top to bottom - 1.
		for (int x = left; x < right; x++)
			for (int y = top; y < bottom; y++)
				if (b.getPixel(x, y) == color)
					n++;
		return n;
	}

	private static boolean contains(int[] values, int value)
	{
		for (int v : values)
			if (v == value)
				return true;
		return false;
	}

	/** The shown item with that text whose right edge is past x. */
	private static TextView shown(ViewGroup spinner, String text, int x)
	{
		// Returns the first matching child in child order.
		for (int i = 0; i < spinner.getChildCount(); i++) {
			View v = spinner.getChildAt(i);
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.getVisibility() == View.VISIBLE && v.getRight() > x)
				return (TextView) v;
		}
		// fail throws, so the null return is never reached.
		fail("no " + text + " right of " + x);
		return null;
	}

	private static int placed(IrregularGridView grid)
	{
		// Sums the items of every row, the grid's children being the rows.
		int n = 0;
		for (int i = 0; i < grid.getChildCount(); i++)
			n += ((ViewGroup) grid.getChildAt(i)).getChildCount();
		return n;
	}
}
