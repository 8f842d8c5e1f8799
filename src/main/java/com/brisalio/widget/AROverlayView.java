package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.brisalio.component.ARTracker;
import com.brisalio.component.GeoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A view that places images of points of interest over the camera feed. It listens to an {@link ARTracker} and
 * lays out each POI at its projected onscreen position whenever the tracker fires an update.
 * <p>
 *     The fields latitude, longitude, and altitude are used to compute the projected position.
 * </p>
 * <p>
 *     After each layout pass the {@link com.brisalio.widget.AROverlayView.Delegate} is told the new onscreen rectangle of every POI.
 * </p>
 *
 */
public class AROverlayView extends ThreadedLayout implements ARTracker.Delegate {

	/** The delegate to update views right after they're moved */
	private Delegate delegate = null;
	/**
	 * Holds one entry per POI, in insertion order. Each entry's ImageView is also a child of this
	 * layout.
	 */
	List<POIView> poiViews;
	private ARTracker tracker;

	public AROverlayView(Context context, AttributeSet attrs) { super(context, attrs); initView(); }
	public AROverlayView(Context context) { super(context); initView(); }

	private void initView() {
		poiViews = new ArrayList<POIView>();
		// This view is the tracker's delegate, so every tracker update triggers a relayout through
		// onARUpdate.
		tracker = new ARTracker(getContext(), false);
		tracker.setDelegate(this);
	}

	/**
	 * Forwards lifecycle so the tracker stops and restarts with the host.
	 */
	public void onPause() { tracker.onPause(); }
	public void onResume() { tracker.onResume(); }

	/**
	 * Removes only the POI image views. Any other children stay.
	 */
	public void clearPOIs() {
		for (POIView poiView : poiViews) {
			removeView(poiView.getImageView());
		}
		poiViews.clear();
	}

	/**
	 * Create a view for the POI and append it to the child views
	 * @param poi The POI to add
	 */
	public void addPOI(IPointOfInterest poi) {
		POIView poiView = new POIView(poi, getContext());
		poiViews.add(poiView);
		addView(poiView.getImageView());
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	@Override
	protected Map<View, Viewpos> createUpdatedLayout() {
		// Starts from the base layout so non-POI children keep their positions. Each POI's entry
		// overrides its image view.
		Map<View, Viewpos> child_to_rect = super.createUpdatedLayout();
		for (POIView poiView : poiViews) {
			GeoUtil.Coordinate coordinate = new GeoUtil.Coordinate(poiView.getPOI().getLatitude(), poiView.getPOI().getLongitude());
			float scale;
			if (poiView.getPOI().useHeightAsFixedSize()) {
				// Divides the fixed pixel height by the view height, so h below comes back to the
				// POI's height. Example: 120 px in a 600 px view gives scale 0.2, and h = 0.2 *
				// 600 = 120.
				scale = (float)poiView.getPOI().getHeight() / getHeight();
			} else {
				scale = (float)tracker.screenImageScale(
						coordinate,
						poiView.getPOI().getAltitude(),
						poiView.getPOI().getHeight(),
						poiView.getImageHeight(),
						getHeight());
			}

			// h is the onscreen height. m is onscreen pixels per bitmap pixel, and w keeps the
			// bitmap's aspect ratio. Example: a 200x100 bitmap with h = 120 gives m = 1.2 and w =
			// 240.
			float h = scale * getHeight(),
					m = h / poiView.getImageHeight(),
					w = m * poiView.getImageWidth();
			// Center the image on the projected point
			float x = (float) (tracker.screenX(coordinate, getWidth()) - w / 2);
			float y = (float) (tracker.screenY(coordinate, poiView.getPOI().getAltitude(), getHeight()) - h / 2);
			// The rectangle is truncated to whole pixels.
			Viewpos viewpos = new Viewpos((int)x, (int)y, (int)(x + w), (int)(y + h));
			child_to_rect.put(poiView.getImageView(), viewpos);
		}

		return child_to_rect;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Reads positions after the base layout, so the delegate receives the rectangles that were
		// just applied.
		super.onLayout(changed, l, t, r, b);
		if (delegate != null) {
			for (POIView poiView : poiViews) {
				View view = poiView.getImageView();
				RectF rect = new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
				delegate.updatePOIPosition(this, poiView.getPOI(), rect);
			}
		}
	}

	@Override
	public void onARUpdate(ARTracker tracker) {
		updateLayout();
	}

	private static class POIView {
		private IPointOfInterest poi;
		private ImageView imageView;
		private int w, h;

		public POIView(IPointOfInterest poi, Context context) {
			this.poi = poi;
			imageView = new ImageView(context);
			// getImage must not return null. Width and height are read once, so the aspect ratio
			// is fixed when the POI is added.
			Bitmap bitmap = poi.getImage();
			w = bitmap.getWidth();
			h = bitmap.getHeight();
			imageView.setImageBitmap(bitmap);
		}

		public IPointOfInterest getPOI() { return poi; }
		public ImageView getImageView() { return imageView; }
		public int getImageWidth() { return w; }
		public int getImageHeight() { return h; }
	}

	/**
	 * An object to display
	 */
	public static interface IPointOfInterest {

		/** The latitude, in degrees */
		public double getLatitude();
		/** The longitude, in degrees */
		public double getLongitude();
		/** The altitude, in meters. */
		public double getAltitude();

		/** The height of the object: in pixels if useHeightAsFixedSize returns true, otherwise in meters. */
		public double getHeight();

		/**
		 * Whether the height is a fixed onscreen size in pixels.
		 * <p>
		 *     Return true to draw the object with a constant pixel height, or false to treat the height as meters
		 *     and scale the object by its projected distance.
		 * </p>
		 */
		public boolean useHeightAsFixedSize();

		/**
		 * Get the photo to display. Its width and height determine the aspect ratio of the onscreen object.
		 */
		public Bitmap getImage();

	}

	/**
	 * A listener for moving views on the screen. The delegate can reorient objects to point in the correct direction.
	 */
	public static interface Delegate {

		/**
		 * Called after layout for every POI with its new onscreen position.
		 * @param overlay The overlay view that was laid out.
		 * @param poi The point of interest being positioned.
		 * @param onscreenPosition The rectangle the POI's image now occupies.
		 */
		public void updatePOIPosition(AROverlayView overlay, IPointOfInterest poi, RectF onscreenPosition);

	}

}
