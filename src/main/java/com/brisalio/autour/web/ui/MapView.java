/*
 * Shows a map image in a zoomable, scrollable ImageScroller and overlays marker ImageViews for
 * annotations, an optional annotation bubble, an optional navigator bar and a user-location
 * marker. Map positions are world coordinates: the rectangle x1,y1 to x2,y2 is stretched across
 * the image's intrinsic pixels, and the scroller converts those pixels to screen positions.
 * Selection is deferred: marker touches, navigator arrows and map loads only store a pending index
 * in waitOnSelectedMarker and call requestLayout. onLayout then applies that selection (zoom,
 * bubble, navigator text) before placing every overlay. Location updates follow the same path: the
 * listener stores the fix and requests a layout.
 */
package com.brisalio.autour.web.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.autour.db.Annotation;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.web.R;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapView extends FrameLayout implements ImageScroller.Listener, View.OnClickListener {
    static private final boolean DEBUG = true;
    static private final boolean DEBUG_LOCATION_OFFSET = false;
    static private final double DEBUG_LOCATION_OFFSET_LONG = 80.588881;
    static private final double DEBUG_LOCATION_OFFSET_LAT = 6.950671999999997;
    
    /**
     * World-coordinate corners of the map: x1,y1 is the top-left and x2,y2 the bottom-right. Each
     * setImageBitmap on the scroller resets them to 0,0 and the image's intrinsic size, which
     * overwrites any earlier setTopLeft or setBottomRight call.
     */
    private double x1, y1, x2, y2;
    /**
     * Multiplier for marker, bubble-offset and navigator sizes, taken from the constructor's zoom
     * argument.
     */
    private float scale, padding;
    
    // user location
    private LocationManager locationManager;
    /**
     * One listener instance, so removeUpdates in setLocationServicesEnabled can unregister both
     * providers it was registered for.
     */
    private AutourLocationListener locationListener;
    /**
     * Becomes true on the first accepted fix and false when location services are switched off;
     * layoutAnnotations only shows the user marker while it is true.
     */
    private boolean locationAvailable;
    private boolean locationServicesEnabled;
    private double locationLongitude;
    private double locationLatitude;
    private double locationAccuracy;
    /**
     * Wall-clock millis of the last accepted fix; together with locationProvider it keeps a recent
     * GPS fix from being replaced by a network fix.
     */
    private long locationTime;
    private String locationProvider;
    private ImageView userMarker;
    
    private boolean centered;

    // image data
    private Context context;
    private ImageScroller image;
    
    // annotation data
    private List<Pair<Annotation, ImageView>> annotations;
    /**
     * Index in annotations of the marker whose bubble and navigator text are showing, or -1 when
     * nothing is selected.
     */
    private int selectedMarker;
    /**
     * Selection waiting for the next onLayout, or -1 for none; marker touches, navigator arrows
     * and map loads write it instead of selecting directly.
     */
    private int waitOnSelectedMarker;
    /**
     * Decoded marker bitmaps keyed by image uid, so markers that share an image decode it only
     * once.
     */
    private Map<Long, Bitmap> annotationImageCache;
    private AnnotationBubble bubble;

    private LinearLayout navigator;
    private boolean navigatorEnabled;
    private TextView navigatorText;
    private ImageButton navigatorLeft;
    private ImageButton navigatorRight;
    
    public MapView(Context c, Activity parent, float zoom) {
        this(c, parent, zoom, false);
    }
    
    public MapView(Context c, Activity parent, float zoom, boolean noBubble) {
        super(c);
        context = c;
        scale = zoom;
        initLocationServices();
        // Overrides the scroller's bitmap setter so each new image resets the world bounds to
        // plain image pixels and places the markers again straight away.
        this.image = new ImageScroller(context, parent, this) {
            public void setImageBitmap(Bitmap bitmap, String fileName) {
                super.setImageBitmap(bitmap, fileName);
                x1 = 0.0;
                y1 = 0.0;
                // If there is no drawable, x2 and y2 keep their previous values while x1 and y1
                // are still set to 0.
                if (MapView.this.image.getDrawable() != null) {
                    x2 = MapView.this.image.getDrawable().getIntrinsicWidth();
                    y2 = MapView.this.image.getDrawable().getIntrinsicHeight();
                }
                layoutAnnotations();
            }
        };
        addView(image);
        image.setOnClickListener(this);
        
        annotations = new ArrayList<Pair<Annotation, ImageView>>();
        selectedMarker = -1;
        waitOnSelectedMarker = -1;
        annotationImageCache = new HashMap<Long, Bitmap>();
        
        // With noBubble set, bubble stays null; selection still zooms to the marker and drives the
        // navigator, but no bubble is shown.
        if (!noBubble) {
            this.bubble = new AnnotationBubble(c, this);
        }
    }
    
    public AnnotationBubble getBubble() {
        return this.bubble;
    }
    
    public void setTopLeft(double x, double y) {
        x1 = x;
        y1 = y;
    }
    
    public void setBottomRight(double x, double y) {
        x2 = x;
        y2 = y;
    }
    
    public double getX1() {
        return x1;
    }
    
    public double getY1() {
        return y1;
    }
    
    public double getX2() {
        return x2;
    }
    
    public double getY2() {
        return y2;
    }
    
    /**
     * Maps a world x to image pixels by linear interpolation; for example x1=0, x2=100 and an
     * 800-pixel-wide image give 25 → 200. Needs a drawable on the scroller.
     */
    private double worldToImageX(double x) {
        return ((x - x1) / (x2 - x1)) * image.getDrawable().getIntrinsicWidth();
    }
    
    private double worldToImageY(double y) {
        return ((y - y1) / (y2 - y1)) * image.getDrawable().getIntrinsicHeight();
    }
    
    public void setPadding(float padding) {
        this.padding = padding;
    }
    
    public void setMapCentered(boolean centered) {
        this.centered = centered;
    }
    
    /**
     * Builds the navigator bar: a left arrow, a title that fills the middle, and a right arrow.
     * The bar starts hidden, and selectAnnotationMarkerAtIndex creates it on first use when the
     * navigator is enabled.
     */
    public void loadNavigator() {
        navigator = new LinearLayout(context);
        // The OR gives 0xd9404040, a grey with a partly transparent alpha byte.
        navigator.setBackgroundColor(0x404040 | 0xd9000000);
        navigator.setVisibility(View.GONE);
        navigator.setMinimumHeight((int)(40 * scale));
        navigator.setOrientation(LinearLayout.HORIZONTAL);
        navigator.setGravity(Gravity.CENTER);
        addView(navigator, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        navigatorLeft = new ImageButton(context);
        navigatorLeft.setScaleType(ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams leftlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        // Converts 4 density-independent units to pixels, and uses the result for all four margins
        // of both arrow buttons.
        int margin = Platform.diPixels(4, context);
        leftlp.setMargins(margin, margin, margin, margin);
        leftlp.gravity = Gravity.CENTER;
        leftlp.weight = 0;
        navigatorLeft.setOnClickListener(this);
        navigatorLeft.setPadding(0, 0, 0, 0);
        navigatorLeft.setBackgroundColor(0x00000000);
        navigator.addView(navigatorLeft, leftlp);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_icon_arrow_left);
        // Keeps the arrow from shrinking below its bitmap size times scale.
        navigatorLeft.setMinimumWidth((int)(bitmap.getWidth() * scale));
        navigatorLeft.setMinimumHeight((int)(bitmap.getHeight() * scale));
        navigatorLeft.setImageBitmap(bitmap);
        
        navigatorText = new TextView(context);
        navigatorText.setSingleLine(true);
        navigatorText.setTextSize(10f * scale);
        navigatorText.setGravity(Gravity.CENTER);
        navigatorText.setTextColor(0xffffffff);
        navigatorText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams textlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int currentTextmargin = Platform.diPixels(5, context);
        textlp.setMargins(currentTextmargin, currentTextmargin, currentTextmargin, currentTextmargin);
        textlp.gravity = Gravity.CENTER;
        // The arrows have weight 0 and the text weight 1, so the text gets all the width the
        // arrows leave.
        textlp.weight = 1;
        navigator.addView(navigatorText, textlp);
        
        navigatorRight = new ImageButton(context);
        navigatorRight.setScaleType(ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams rightlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        rightlp.setMargins(margin, margin, margin, margin);
        rightlp.gravity = Gravity.CENTER;
        rightlp.weight = 0;
        navigatorRight.setOnClickListener(this);
        navigatorRight.setBackgroundColor(0x00000000);
        navigatorRight.setPadding(0, 0, 0, 0);
        navigator.addView(navigatorRight, rightlp);
        Bitmap arrowRightImage = BitmapFactory.decodeResource(getResources(), R.drawable.map_icon_arrow_right);
        navigatorRight.setMinimumWidth((int)(arrowRightImage.getWidth() * scale));
        navigatorRight.setMinimumHeight((int)(arrowRightImage.getHeight() * scale));
        navigatorRight.setImageBitmap(arrowRightImage);
    }
    
    /**
     * Steps the selection left or right with wrap-around. For example, with 3 markers and marker 0
     * selected, left gives -1, which wraps to 2. It only schedules the change through
     * waitOnSelectedMarker. Clicks on the map image also arrive here, but they match neither
     * arrow, and nothing happens while no marker is selected.
     */
    public void onClick(View v) {
        if (selectedMarker != -1) {
            int marker = selectedMarker;
            if (v == navigatorLeft) {
                if (--marker < 0) {
                    marker = annotations.size() - 1;
                }
                waitOnSelectedMarker = marker;
                requestLayout();
            } else if (v == navigatorRight) {
                if (++marker >= annotations.size()) {
                    marker = 0;
                }
                waitOnSelectedMarker = marker;
                requestLayout();
            }
        }
    }
    
    /**
     * Clears the current annotations before any check, so a failed load leaves the map with no
     * markers. map.image holds the uid of the image file as a decimal string. Returns false on
     * every failure (no map, no or unparsable uid, missing file record, failed image load) and
     * true once the image has loaded and the map's annotations have been added.
     */
    public boolean loadMap(SiteMap map) {
        clearAnnotations();
		if (map == null || map.image == null || map.image.equals("")) {
			return false;
		}
		//obtain the uid of the map image
		long imageUid;
	   	try { 
			imageUid = Long.parseLong(map.image);
		}
		catch (NumberFormatException e) {
			return false;
		}
		
		//get the filepath of the map image
		FileVersion fv = Datastore.get_file(imageUid);

		if (fv == null)
		{
			Debug.print("Error loading map " + map.uid + " - FileVersion not found");
			return false;
		}
				
		//load the image
		if (!this.image.loadImageFromFile(fv.get_path())) {
		    return false;
		}
		
		List<Annotation> notes = new ArrayList<Annotation>();
		Datastore.get_annotations_by_map(notes, map.uid);
		// -1 asks for no preselected marker.
		addAnnotations(notes, -1);

		return true;
	}
	
	public boolean loadMapByName(String name) {
		SiteMap map = Datastore.get_map(name);
		return loadMap(map);
	}
	
	public boolean loadMapByID(long uid) {
		SiteMap map = Datastore.get_map(uid);
		return loadMap(map);
	}
	
	/**
	 * After loading the annotation's parent map, searches the stored pairs for that uid instead of
	 * using the Datastore order, because addAnnotation skips notes without a marker bitmap.
	 * Returns true once the map loads, even when the note has no marker to select.
	 */
	public boolean loadMapByAnnotationID(long uid) {
		Annotation note = Datastore.get_annotation(uid);
		if (note != null) {
			SiteMap m = Datastore.get_map(note.parent);
			if (loadMap(m)) {
				for (int i = 0; i < annotations.size(); i++) {
					Pair<Annotation, ImageView> p = annotations.get(i);
					if (p.first.uid == uid) {
						waitOnSelectedMarker = i;
						requestLayout();
					}
				}
				return true;
			}
		}
		return false;
	}

	public void navigatorPressed() {
	}
	
	/**
	 * Applies a selection immediately. It returns before touching any state while there is no
	 * image or the intrinsic height is -1, so a pending waitOnSelectedMarker survives until an
	 * image is present. An out-of-range index, such as -1, clears the selection and hides the
	 * bubble and navigator. Choosing the index that is already selected does nothing.
	 */
	public void selectAnnotationMarkerAtIndex(int index) {
        if (image.getDrawable() == null || image.getDrawable().getIntrinsicHeight() == -1) {
            return;
        }
        waitOnSelectedMarker = -1;
        if (index < 0 || index >= annotations.size()) {
            selectedMarker = -1;
            if (bubble != null && bubble.getParent() != null) {
            removeView(bubble);
            }
            if (navigator != null) {
                navigator.setVisibility(View.GONE);
            }
    
            return;
        }
        if (selectedMarker != index) {
            Pair<Annotation, ImageView> element = annotations.get(index);
            Annotation note = element.first;
            ImageView mark = element.second;
            // Annotation positions are scaled by the scroller's image ratio before the
            // world-to-image mapping, the same way layoutAnnotations places the markers.
            image.zoomToPoint(
                    worldToImageX((note.position.x * image.getImageRatio())),
                    worldToImageY((note.position.y * image.getImageRatio())));
            // A null bubble counts as a successful load. If the bubble rejects the note,
            // selectedMarker keeps its old value and the navigator is left unchanged, although the
            // zoom has already happened.
            if (bubble == null || bubble.loadAnnotation(note, Datastore.get_language())) {
                if (bubble != null && bubble.getParent() == null) {
                    FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.NO_GRAVITY);
                    addView(bubble, layout);
                }
                selectedMarker = index;
                if (navigatorEnabled) {
                    if (navigator == null) {
                        loadNavigator();
                    }
                    navigator.setVisibility(View.VISIBLE);
                    
                    // prefer the title, fall back to the text
                    String title;
                    // Titles and texts are looked up by the current Datastore language. The text
                    // stands in when the title is null or empty, and an empty string is used when
                    // both are missing.
                    title = note.title.get(Datastore.get_language());
                    if (title == null || title.length() == 0) {
                        title = note.text.get(Datastore.get_language());
                    }
                    if (title == null) {
                        title = "";
                    }
                    navigatorText.setText(title);
                }
                // The bubble must be measured and laid out against the newly selected marker.
                requestLayout();
            }
        }
    }
    
    /**
     * Returns the bitmap from the cache, or else decodes the file found through Datastore and
     * caches it. It returns null when the file record is missing, reading throws, or decoding
     * yields nothing. Failures are not cached, so a later call tries again.
     */
    private Bitmap getAnnotationImage(long image_uid) {
        Bitmap bitmap = null;
        bitmap = annotationImageCache.get(image_uid);
        if (bitmap == null) {
            FileVersion file = Datastore.get_file(image_uid);
            if (file == null) {
                Debug.error("Annotation image " + image_uid + " missing or not downloaded.");
            } else {
                try {
                    InputStream in = Platform.openFileInput(file.get_path());
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        // Closing in finally releases the stream even when decoding throws; the
                        // outer catch then turns that into a null result.
                        if (in != null) {
                            in.close();
                        }
                    }
                    
                    if (file.get_path().endsWith(".9.png")) {
                        bitmap.getNinePatchChunk();
                    }
                }
                catch (Exception e) {
                    Debug.error("Exception loading annotation image.");
                    return null;
                }
                
                if (bitmap == null) {
                    Debug.error("Annotation image " + image_uid + " missing or corrupt.");
                    return null;
                } else {
                    annotationImageCache.put(image_uid, bitmap);
                }
            }
        }
        
        return bitmap;
    }
    
    /**
     * note.image must parse as a long, and a value of 0 or less means no marker. Notes without a
     * loadable bitmap are skipped, so indices in annotations can drift from indices in the
     * caller's list.
     */
    private void addAnnotation(Annotation note) {
        long image_uid;
        try { 
            image_uid = Long.parseLong(note.image);
        } catch (NumberFormatException e) {
            Debug.print("Error parsing image id for annotation id " + note.uid);
            return;
        }
            
        if (image_uid <= 0) {
            Debug.print("Annotation id " + note.uid + " has no image.");
        } else {
            Bitmap bitmap = getAnnotationImage(image_uid);
            if (bitmap != null) {
                // When a finger goes down on a marker, the marker finds its own index by identity
                // in annotations and schedules it for selection. Returning true for every action
                // consumes the whole gesture.
                ImageView iv = new ImageView(context) {
                    public boolean onTouchEvent(MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            for (int i = 0; i < annotations.size(); i++) {
                                Pair<Annotation, ImageView> pair = annotations.get(i);
                                if (pair.second == this) {
                                    waitOnSelectedMarker = i;
                                    requestLayout();
                                }
                            }
                            return true;
                        }
                        return true;
                    }
                };
                iv.setImageBitmap(bitmap);
                iv.setScaleType(ScaleType.FIT_CENTER);
                // These parameters only add the view to the layout. Its real bounds are set by
                // layoutAnnotation on each onLayout.
                FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT,
                        Gravity.NO_GRAVITY);
                addView(iv, layout);
                annotations.add(new Pair<Annotation, ImageView>(note, iv));
            }
        }
    }
    
    /**
     * selected indexes into notes, so it is shifted by the number of markers already present. For
     * example, with 2 existing markers and selected=1 the pending index is 3, and it is set only
     * if at least 4 markers now exist.
     */
    public void addAnnotations(List<Annotation> notes, int selected) {
        int offset = annotations.size();
        for (Annotation note : notes) {
            addAnnotation(note);
        }
        
        if (selected > -1 && selected + offset < annotations.size()) {
            waitOnSelectedMarker = selected + offset;
        }
        requestLayout();
    }

    public void setAnnotations(List<Annotation> notes, int selectedIndex) {
        clearAnnotations();
        addAnnotations(notes, selectedIndex);
    }

    /**
     * Removes the marker views and empties the list, drops the selection, and hides the bubble and
     * navigator. Cached bitmaps stay for reuse.
     */
    public void clearAnnotations() {
        for (Pair<Annotation, ImageView> pair : annotations) {
            ImageView view = pair.second;
            removeView(view);
        }
        
        annotations.clear();
        selectedMarker = -1;
        if (bubble != null && bubble.getParent() != null) {
            removeView(bubble);
        }
        if (navigator != null) {
            navigator.setVisibility(View.GONE);
        }
    }
    
    /**
     * Order matters here. The scroller fills the view first. Then, when the map is zoomed out and
     * nothing is pending, the selection is dropped, so zooming out hides the bubble. A pending
     * selection is applied next, so its zoom and bubble content are in place before the markers
     * and the bubble are positioned.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        image.layout(0, 0, r - l, b - t);
        if (!image.isZoomed() && waitOnSelectedMarker < 0) {
            selectAnnotationMarkerAtIndex(-1);
        }
        if (waitOnSelectedMarker > -1) {
            selectAnnotationMarkerAtIndex(waitOnSelectedMarker);
        }
        layoutAnnotations();
        if (navigator != null) {
            navigator.bringToFront();
            // Made by the first selection during a layout, it has had no measure pass of its own.
            navigator.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            navigator.layout(0, 0, r - l, navigator.getMeasuredHeight());
        }
    }

    /**
     * Centres the drawable, scaled by scale, on the screen point of world x,y plus the scaled
     * offset. For example, a 20x30 drawable at scale 1.5 is 30x45; at screen point (100,200) with
     * no offset the bounds become 85,177 to 115,222 after truncation.
     */
    public void layoutAnnotation(ImageView layoutView, double x, double y, double offsetX, double offsetY, double scale) {
        Drawable drawable = layoutView.getDrawable();
        if (drawable != null) {
            double w = drawable.getIntrinsicWidth() * scale;
            double h = drawable.getIntrinsicHeight() * scale;
            double newx = image.screenX((float)worldToImageX(x)) + (offsetX * scale) - (w / 2);
            double newy = image.screenY((float)worldToImageY(y)) + (offsetY * scale) - (h / 2);
            layoutView.layout((int)newx, (int)newy, (int)(newx + w), (int)(newy + h));
            if (layoutView == userMarker)
            {
            	Debug.print("mapview your location is here:  lat: " + x + " long: " + y + " = x: " + newx + " y: " + newy);
            }
        }
    }
    
    /**
     * Places the bubble from its measured size, centred horizontally above the marker, and then
     * keeps it inside the image's horizontal extent. If its content area would overlap the marker,
     * it is moved beside the marker instead, and it is flipped below the marker when it would run
     * past the image top.
     */
    public void layoutBubble(Annotation note, ImageView mark, double scale) {
        if (bubble != null) {
            double imageRatio = image.getImageRatio();
            double x = note.position.x * imageRatio;
            double y = note.position.y * imageRatio;
            double offx = note.offset.x * scale * imageRatio;
            double offy = note.offset.y * scale * imageRatio;
            double markW = 0.0f, markH = 0.0f;
            Drawable markD = mark.getDrawable();
            if (markD != null) {
                markW = markD.getIntrinsicWidth() * scale;
                markH = markD.getIntrinsicHeight() * scale;
            }
            double newx = image.screenX((float)worldToImageX(x)) + offx;
            double newy = image.screenY((float)worldToImageY(y)) + offy - (markH / 2);
            double w = bubble.getMeasuredWidth();
            double h = bubble.getMeasuredHeight();
            
            // center
            newx -= (w / 2);
            newy -= h;
            
            // screen bounds
            if (newx < image.screenX(0)) {
            newx = image.screenX(0);
            }
            if (newx + w > image.screenX((float)worldToImageX(x2))) {
                newx = image.screenX((float)worldToImageX(x2)) - w;
            }
            
            // bubble doesn't cover mark
            double onscreenMarkX = image.screenX((float)worldToImageX(x));
            double onscreenMarkY = image.screenY((float)worldToImageY(y));
            int insetBottom = bubble.getBackgroundImageContentInsetBottom();
            int insetLeft = bubble.getBackgroundImageContentInsetLeft();
            int insetRight = bubble.getBackgroundImageContentInsetRight();
            int insetTop = bubble.getBackgroundImageContentInsetTop();
            // If the content's left edge is right of the marker, the bubble moves to the marker's
            // right. temph is then computed from the insets; for example h=100, top 10 and bottom
            // 20 give 65, so a marker middle at y=300 yields newy=235.
            if (newx + insetLeft > onscreenMarkX) {
                newx = onscreenMarkX + markW;
                double temph = ((h - insetTop + insetBottom) / 2) + insetTop;
                newy = (onscreenMarkY + markH / 2) - temph;
            }
            // The mirror case: if the content's right edge ends left of the marker centre, the
            // bubble moves to the marker's left and uses the same vertical rule.
            if (newx + w - insetRight < onscreenMarkX + markW / 2) {
                newx = onscreenMarkX - w - markW / 2;
                double temph = ((h - insetTop + insetBottom) / 2) + insetTop;
                newy = (onscreenMarkY + markH / 2) - temph;
            }
            
            // screen bounds check
            if (newy < image.screenY(0)) {
                newy = image.screenY((float)worldToImageY(y)) + offy + markH / 2;
            }
            if (newy + h > image.screenY((float)worldToImageY(y2))) {
                newy = image.screenY((float)worldToImageY(y2)) - h;
            }
            
            Debug.print("layout out bubble: " + (int)newx + " " + (int)newy + " " + (int)w + " " + (int)h, true); 
            bubble.layout((int)newx, (int)newy, (int)(newx + w), (int)(newy + h));
        }
    }
    
    /**
     * Places every marker and then the user marker, bubble and navigator, bringing each of the
     * last three to the front in that order so the navigator ends up on top. Annotation offsets
     * are scaled by the image ratio and display density. The location is passed straight through
     * as world x = longitude and y = latitude, so the world bounds must be in those units for the
     * user marker to line up.
     */
    public void layoutAnnotations() {
        if (image.getDrawable() == null) {
            return;
        }
        float scale = this.scale;
        double displayDensity = getResources().getDisplayMetrics().density;
        double imageRatio = image.getImageRatio();
        
        for (Pair<Annotation, ImageView> pair : annotations) {
            Annotation note = pair.first;
            ImageView view = pair.second;
            double offsetX = note.offset.x * imageRatio * displayDensity;
            double offsetY = note.offset.y * imageRatio * displayDensity;
            layoutAnnotation(view, note.position.x * imageRatio, note.position.y * imageRatio, offsetX, offsetY, scale);
        }
        
        if (locationServicesEnabled && userMarker != null && userMarker.getParent() != null) {
            if (locationAvailable) {
				userMarker.setVisibility(View.VISIBLE);
                userMarker.bringToFront();
                layoutAnnotation(userMarker, locationLongitude, locationLatitude, 0, 0, scale);
            } else {
                userMarker.setVisibility(View.INVISIBLE);
            }
        }
        // The size check keeps a stale selectedMarker from indexing past the end of the list.
        if (bubble != null && bubble.getParent() != null && selectedMarker != -1 && selectedMarker < annotations.size()) {
            Pair<Annotation, ImageView> element = annotations.get(selectedMarker);
            Annotation note = element.first;
            ImageView mark = element.second;
            layoutBubble(note, mark, scale);
            bubble.bringToFront();
        }
        if (navigator != null) {
            navigator.bringToFront();
        }
    }

    /**
     * Scrolling or zooming moves every overlay, so a new layout is requested.
     */
    public void imageScrollerScrolled(ImageScroller scroller) {
        requestLayout();
    }
    
    /**
     * A tap on the bare map clears the selection directly rather than through the pending index.
     */
    public void imageScrollerClicked(ImageScroller scroller) {
        selectAnnotationMarkerAtIndex(-1);
    }

    /**
     * Disabling hides the bar at once. Enabling takes effect at the next selection, which creates
     * the bar if needed.
     */
    public void setAnnotationNavigatorEnabled(boolean b) {
        this.navigatorEnabled = b;
        if (navigator != null && !navigatorEnabled) {
            navigator.setVisibility(View.GONE);
        }
    }
    
    public boolean hasLocation() {
        return locationAvailable;
    }
    
    public double getLocationLongitude() {
        return locationLongitude;
    }
    
    public double getLocationLatitude() {
        return locationLatitude;
    }
    
    public double getLocationAccuracy() {
        return locationAccuracy;
    }
    
    /**
     * Only location changes are handled; provider and status callbacks are ignored.
     */
    private class AutourLocationListener implements LocationListener {
        public void onLocationChanged(Location location) {
            loadLocation(location);
        }
    
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    
        public void onProviderEnabled(String provider) {
        }
    
        public void onProviderDisabled(String provider) {
        }
    }
    
    /**
     * Only looks up the service and creates the listener. Updates start in
     * setLocationServicesEnabled.
     */
    private void initLocationServices() {
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new AutourLocationListener();
        locationAvailable = false;
    }
    
    /**
     * Rejects a network fix while a GPS fix less than 5 * 60 * 1000 = 300000 ms old is held. Any
     * other fix replaces the stored one and stamps it with the current time.
     */
    private void loadLocation(Location location) {
        // a recent gps fix is not replaced by a network fix
        if (locationAvailable && LocationManager.NETWORK_PROVIDER.equals(location.getProvider()) && LocationManager.GPS_PROVIDER.equals(locationProvider) && System.currentTimeMillis() - locationTime < 5 * 60 * 1000) {
            return;
        }
        locationAvailable = true;
        locationLongitude = location.getLongitude();
        locationLatitude = location.getLatitude();
        // An accuracy of 0 stands for "not reported".
        locationAccuracy = location.hasAccuracy() ? location.getAccuracy() : 0;
        locationTime = System.currentTimeMillis();
        locationProvider = location.getProvider();
        
        // The offsets are added only while both debug flags are true.
        if (DEBUG && DEBUG_LOCATION_OFFSET) {
            locationLongitude += DEBUG_LOCATION_OFFSET_LONG;
            locationLatitude += DEBUG_LOCATION_OFFSET_LAT;
        }
        
        requestLayout();
    }
    
    /**
     * The marker starts invisible; layoutAnnotations shows it once a fix is available.
     */
    private void loadUserMarker() {
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.map_annotation_user);
        userMarker = new ImageView(context);
        userMarker.setImageBitmap(b);
        userMarker.setScaleType(ScaleType.FIT_CENTER);
        userMarker.setVisibility(View.INVISIBLE);
    }
    
    /**
     * The equality check means repeated calls with the same value neither register the listener
     * twice nor add the marker view twice. Updates are requested from both providers at most every
     * 10000 ms, with no minimum distance. The last known GPS fix is preferred, and the network fix
     * is used only when there is no GPS fix.
     */
    public void setLocationServicesEnabled(boolean locationServicesEnabled) {
        if (locationServicesEnabled == this.locationServicesEnabled) {
            return;
        }
        this.locationServicesEnabled = locationServicesEnabled;
        if (locationServicesEnabled) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListener);
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                loadLocation(location);
            } else {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    loadLocation(location);
                }
            }
            
            if (userMarker == null) {
	            loadUserMarker();
            }
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT,
                    Gravity.NO_GRAVITY);
            addView(userMarker, layout);
            requestLayout();
        } else {
            // Unregisters both providers and hides the marker. The last coordinates stay stored
            // but hasLocation reports false.
            locationManager.removeUpdates(locationListener);
            locationAvailable = false;
            removeView(userMarker);
        }        
    }

    /**
     * Zooms the scroller to the stored location. Before any fix, longitude and latitude are still
     * 0.
     */
    public void focusOnLocation() {
    	image.zoomToPoint(worldToImageX(locationLongitude), worldToImageY(locationLatitude));
    }    
}
