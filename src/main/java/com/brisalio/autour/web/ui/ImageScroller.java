/*
 * Shows one bitmap that can be panned and zoomed, and reports pans and confirmed single taps to an
 * optional listener. An image comes either from app storage or from a URL. A stored file is
 * decoded at a power-of-two sample so that its longer side fits MAX_IMAGE_SIZE. A URL is read on a
 * background thread and handed to the UI thread. Both paths end in setImageBitmap, which swaps the
 * bitmap and has PanZoomView recompute its scales. imageRatio keeps the sample of the latest load,
 * so callers can map file pixels to bitmap pixels before using zoomToPoint, screenX or screenY.
 */
package com.brisalio.autour.web.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.brisalio.util.Debug;
import com.brisalio.util.Platform;
import com.brisalio.widget.PanZoomView;
import com.brisalio.widget.PanZoomableImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * A pan-and-zoom image: a PanZoomView over a PanZoomableImageView. Image coordinates are those
 * of the loaded bitmap; a file too large for one texture is decoded at a fraction of its size,
 * which getImageRatio gives.
 */
public class ImageScroller extends PanZoomView {
    /**
     * This is the longest side, in pixels, that a file's decoded bitmap may have; larger files are
     * halved again and again until they fit.
     */
    static private final int MAX_IMAGE_SIZE = 2048;

    /**
     * imageScrollerScrolled is called from every onPanZoom. imageScrollerClicked is called from
     * onSingleTapConfirmed, which does not fire for a tap that turns into a double tap.
     */
    public static interface Listener {
        public void imageScrollerScrolled(ImageScroller scroller);
        public void imageScrollerClicked(ImageScroller scroller);
    }

    private Activity parent;
    private Listener listener;
    private PanZoomableImageView imageView;
    /**
     * This is the number of bitmap pixels per file pixel for the latest successful load: 1/sample
     * for a file and 1 for a URL.
     */
    private float imageRatio = 1f;

    public ImageScroller(Context context, Activity parent) {
        this(context, parent, null);
    }

    public ImageScroller(Context context, Activity parent, Listener listener) {
        super(context);
        this.parent = parent;
        this.listener = listener;
        imageView = new PanZoomableImageView(context);
        setDelegate(imageView);
        setDoubleTapListener(new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (ImageScroller.this.listener != null) {
                    ImageScroller.this.listener.imageScrollerClicked(ImageScroller.this);
                }
                // The listener runs first; performClick then lets ordinary click listeners and
                // accessibility see the same tap.
                performClick();
                return true;
            }
        });
    }

    public Drawable getDrawable() {
        return imageView.getDrawable();
    }

    public void setImageBitmap(Bitmap bitmap, String fileName) {
        Debug.print("[ImageScroller] showing " + fileName);
        imageView.setImageBitmap(bitmap);
        // The zoom limits depend on the bitmap's size, so they are recomputed after every new
        // bitmap.
        recalculateScales();
    }

    /**
     * Loads a file of the app's storage, such as "files/12_3.png". Returns false when it is
     * missing or not an image.
     */
    public boolean loadImageFromFile(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight and allocates no pixels.
            options.inJustDecodeBounds = true;
            InputStream in = Platform.openFileInput(path);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            int sample = 1;
            // For example, a 5000x3000 file gives 5000/1 and 5000/2=2500, both over 2048, and
            // 5000/4=1250 fits. So sample is 4, the bitmap is about 1250x750, and imageRatio
            // becomes 0.25.
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_IMAGE_SIZE) {
                sample *= 2;
            }
            // Fresh options turn inJustDecodeBounds off, so this pass decodes pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap;
            in = Platform.openFileInput(path);
            try {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            // A null bitmap here means the data is not an image decoder can read.
            if (bitmap == null) {
                return false;
            }
            imageRatio = 1f / sample;
            setImageBitmap(bitmap, path);
            return true;
        } catch (Exception e) {
            Debug.error("[ImageScroller] cannot load " + path);
            return false;
        }
    }

    /**
     * Fetches and decodes the image on its own thread and shows it on the UI thread.
     */
    public void loadImageFromURL(final String url) {
        // A URL image is decoded without sampling, so the ratio set for it is 1.
        new Thread(new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    Debug.error("[ImageScroller] cannot load " + url);
                }
                // If the fetch or decode fails, nothing changes on screen.
                if (bitmap != null) {
                    final Bitmap loaded = bitmap;
                    // The bitmap and imageRatio are changed on the UI thread, through the parent
                    // activity, so they change together with the view.
                    parent.runOnUiThread(new Runnable() {
                        public void run() {
                            imageRatio = 1f;
                            setImageBitmap(loaded, url);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Centres the image point, zooming in first when the image is zoomed out.
     */
    public void zoomToPoint(double x, double y) {
        // Example: with a minimum scale of 0.5 and a maximum of 4, a zoomed-out image goes to 1.0.
        // An image that is already zoomed keeps its scale and is only recentred.
        float scale = isZoomed() ? zoomScale() : Math.min(maxZoomScale(), minZoomScale() * 2);
        // The point is truncated to whole bitmap pixels.
        zoomToContentPoint(scale, (int) x, (int) y);
    }

    public float getImageRatio() {
        return imageRatio;
    }

    /** Screen position of an image x, as the image is drawn. */
    public float screenX(float x) {
        // Example: with scrollPointContentX() at 100 and zoomScale() at 2, image x 150 lands at
        // 100.
        return (x - scrollPointContentX()) * zoomScale();
    }

    public float screenY(float y) {
        return (y - scrollPointContentY()) * zoomScale();
    }

    public boolean isZoomed() {
        // This is false exactly at the minimum scale.
        return zoomScale() > minZoomScale();
    }

    @Override
    protected void onPanZoom() {
        // The listener hears of the change only after PanZoomView's own handling.
        super.onPanZoom();
        if (listener != null) {
            listener.imageScrollerScrolled(this);
        }
    }
}
