package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.brisalio.threading.ThreadUtil;
import com.brisalio.util.Animations;
import com.brisalio.util.Debug;
import com.brisalio.util.Threading;
import com.brisalio.util.ViewUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

/**
 * An ImageView that loads a file supplied by a {@link com.google.common.base.Supplier} during layout.
 */
public class FileImageView extends ImageView {

    /**
     * One pool of two threads is shared by every instance, so asynchronous decodes queue behind
     * each other.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * True while a supplier is set but not yet decoded; decoding waits for onLayout, when the view
     * size is known.
     */
    private boolean dirty;
    private Supplier<File> fileSupplier;
    private ListenableFuture<File> fileFuture;
    private boolean asynchronous;
    private boolean skipLoadAnimation;
    /**
     * Completed with true or false by getScaledBitmap, or with false on detach; a later set on a
     * completed future has no effect.
     */
    private SettableFuture<Boolean> future;

    public FileImageView(Context context) {
        this(context, null, 0);
    }

    public FileImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FileImageView);
        setSkipLoadAnimation(a.getBoolean(R.styleable.FileImageView_skipLoadAnimation, false));
        a.recycle();
    }

    /**
     * Sets the file for this FileImageView.
     * <p/>
     * It is up to caller to keep the supplier bound to the new desired result, this class does not listen for updates.
     * <p/>
     * This method may be called before the view is added to the view hierarchy and before it is measured.
     *
     * @param fileSupplier A bound supplier that returns the file to load.
     */
    public void setFile(Supplier<File> fileSupplier) {
        synchronized (this) {
            // Cancels a pending setFileFuture so its completion cannot replace this supplier.
            if (fileFuture != null) {
                fileFuture.cancel(true);
                fileFuture = null;
            }
            asynchronous = false;
            this.fileSupplier = fileSupplier;
            setImageDrawable(null);
            dirty = true;
            // The resulting layout pass runs load through onLayout.
            ViewUtils.postRequestLayout(this);
        }
    }

    /**
     * Sets the file for this FileImageView using the executor.
     * <p/>
     * It is up to caller to keep the supplier bound to the new desired result, this class does not listen for updates.
     * <p/>
     * This method may be called before the view is added to the view hierarchy and before it is measured.
     *
     * @param fileSupplier A bound supplier that returns the file to load.
     */
    public Future<Boolean> setFileAsynchronously(Supplier<File> fileSupplier) {
        synchronized (this) {
            if (fileFuture != null) {
                fileFuture.cancel(true);
                fileFuture = null;
            }
            asynchronous = true;
            this.fileSupplier = fileSupplier;
            setImageDrawable(null);
            dirty = true;
            ViewUtils.postRequestLayout(this);
        }
        // Each call replaces the stored future; only the latest one is completed by this view.
        return future = SettableFuture.create();
    }

    /**
     * Sets the file for this FileImageView using a Future.
     * <p/>
     * This method may be called before the view is added to the view hierarchy and before it is measured.
     *
     * @param fileFuture A future for the file to load.
     */
    public void setFileFuture(final ListenableFuture<File> fileFuture) {
        synchronized (this) {
            if (this.fileFuture != null) {
                this.fileFuture.cancel(true);
            }
            this.fileFuture = fileFuture;
            fileSupplier = null;
            setImageDrawable(null);
            asynchronous = false;
            // Nothing loads until the future completes, so no layout-time load is scheduled here.
            dirty = false;
        }

        ThreadUtil.addFutureListener(fileFuture, new ThreadUtil.IFutureListener<File>() {

            @Override
            public void onFutureComplete(final File result) {
                synchronized (FileImageView.this) {
                    if (FileImageView.this.fileFuture != fileFuture) {
                        return;
                    }
                    // Cleared before setFile so setFile does not cancel the future that just
                    // completed. The file is then decoded synchronously on the next layout.
                    FileImageView.this.fileFuture = null;
                    FileImageView.this.setFile(new Supplier<File>() {
                        @Override
                        public File get() {
                            return result;
                        }
                    });
                }
            }

            @Override
            public void onFutureError(Exception e) {
                synchronized (FileImageView.this) {
                    if (FileImageView.this.fileFuture != fileFuture) {
                        return;
                    }
                    FileImageView.this.fileFuture = null;
                }
            }
        });
    }

    /**
     * If true, when changing the image using {@link FileImageView#setFileAsynchronously} there will not be an
     * animation on load.
     */
    public boolean isSkipLoadAnimation() {
        return skipLoadAnimation;
    }

    /**
     * If true, when changing the image using {@link FileImageView#setFileAsynchronously} there will not be an
     * animation on load.
     */
    public void setSkipLoadAnimation(boolean skipLoadAnimation) {
        this.skipLoadAnimation = skipLoadAnimation;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        synchronized (this) {
            // dirty is cleared so later layouts do not decode the same file again.
            if (fileSupplier != null && dirty) {
                dirty = false;
                load(right - left, bottom - top);
            }
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // A pending asynchronous load reports false once the view leaves the window.
        if (future != null) {
            future.set(false);
        }

        synchronized (this) {
            if (fileFuture != null) {
                fileFuture.cancel(true);
            }
        }
    }

    private void load(final int desiredWidth, final int desiredHeight) {
        if (asynchronous) {
            final Supplier<File> supplier = fileSupplier;
            // Decoding runs on the shared pool; the bitmap is applied on the UI thread 300 ms
            // later.
            Threading.submitFor(this, executor, new Threading.Task<FileImageView>() {
                @Override
                public void run(@Nonnull FileImageView view) {
                    Bitmap scaledBitmap = view.getScaledBitmap(desiredWidth, desiredHeight);
                    if (scaledBitmap != null) {
                        final SetImageBitmapRunnable setImage = new SetImageBitmapRunnable(scaledBitmap);
                        ViewUtils.postDelayed(view, new ViewUtils.WeakRunnable<FileImageView>() {
                            @Override
                            public void run(FileImageView current) {
                                if (current.isCurrentSupplier(supplier)) {
                                    setImage.run(current);
                                }
                            }
                        }, 300);
                    }
                }
            });
        } else {
            Bitmap scaledBitmap = getScaledBitmap(desiredWidth, desiredHeight);
            if (scaledBitmap != null) {
                setImageBitmap(scaledBitmap);
            }
        }
    }

    private synchronized boolean isCurrentSupplier(Supplier<File> supplier) {
        return fileSupplier == supplier;
    }

    private Bitmap getScaledBitmap(int desiredWidth, int desiredHeight) {
        Supplier<File> supplier;
        synchronized (this) {
            supplier = fileSupplier;
        }
        File file = supplier == null ? null : supplier.get();
        if (file != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only outWidth and outHeight, without allocating pixels.
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;
            options.inScaled = false;

            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            // A zero size gives sample size 1. For example, 2000x1500 into 400x300 gives 5 for
            // both, so inSampleSize is 5.
            int widthSampleSize = desiredWidth == 0 ? 1 : options.outWidth / desiredWidth;
            int heightSampleSize = desiredHeight == 0 ? 1 : options.outHeight / desiredHeight;

            options.inJustDecodeBounds = false;
            // pick the higher sample size out of width and height, but at least 1
            options.inSampleSize = Math.max(1, Math.max(widthSampleSize, heightSampleSize));

            Bitmap fileBitmap = null;

            Bitmap result = null;
            // On OutOfMemoryError the sample size doubles, e.g. 1, 2, 4, 8, then stops at 16. A
            // start of 15 or more is tried once.
            final int initialSampleSize = options.inSampleSize;
            while (options.inSampleSize == initialSampleSize || options.inSampleSize < 15) {
                try {
                    ViewUtils.printIfDebugTag(this, "Decoding %s (%dx%d), with sample: %d (%dx%d), desired size: %dx%d", file.getName(), options.outWidth, options.outHeight, options.inSampleSize, widthSampleSize, heightSampleSize, desiredWidth, desiredHeight);
                    fileBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    if (fileBitmap == null) {
                        break;
                    }

                    double ratioWidth = (double) desiredWidth / fileBitmap.getWidth();
                    double ratioHeight = (double) desiredHeight / fileBitmap.getHeight();

                    // scale so the bitmap covers the desired size; the view's minimum size is set to the scaled size,
                    // but a new bitmap is only created when scaling down
                    double scale = Math.max(ratioWidth, ratioHeight);
                    int scaledWidth = (int) (fileBitmap.getWidth() * scale);
                    int scaledHeight = (int) (fileBitmap.getHeight() * scale);

                    // On the pool thread, view setters are posted to the UI thread instead of
                    // called directly.
                    if (asynchronous) {
                        ViewUtils.post(this, new SetMinimumSizeRunnable(scaledWidth, scaledHeight));
                    } else {
                        setMinimumWidth(scaledWidth);
                        setMinimumHeight(scaledHeight);
                    }

                    if (scale < 1 && scale > 0) {
                        ViewUtils.printIfDebugTag(this, "Scaling %s to: %dx%d", file.getName(), scaledWidth, scaledHeight);
                        result = Bitmap.createScaledBitmap(fileBitmap, scaledWidth, scaledHeight, false);
                    } else {
                        result = fileBitmap;
                        // Nulled so the finally block does not recycle the bitmap being returned;
                        // after a scaled copy the original is recycled there.
                        fileBitmap = null;
                    }
                    break;
                } catch (OutOfMemoryError e) {
                    Debug.print("Failed to decode image at sample size " + options.inSampleSize + " (" + e.toString() + "), will try bumping sample size.");
                    ViewUtils.printIfDebugTag(this, "Loading %s caused OOM, will bump sample size", file.getName());
                } finally {
                    if (fileBitmap != null) {
                        fileBitmap.recycle();
                        fileBitmap = null;
                    }
                }

                // try again with a higher sample size
                options.inSampleSize *= 2;
            }

            if (result == null) {
                // we couldn't load the image before the sample size reached its max
                if (future != null) {
                    future.set(false);
                }
                ViewUtils.printIfDebugTag(this, "Loading %s aborted at sample: %d.", file.getName(), options.inSampleSize);
            } else {
                if (future != null) {
                    future.set(true);
                }
            }
            return result;
        } else {
            if (future != null) {
                future.set(false);
            }
            ViewUtils.printIfDebugTag(this, "No file supplied.");
            return null;
        }

    }

    /**
     * Sets the decoded bitmap on the UI thread and fades it in for 200 ms unless load animation is
     * skipped.
     */
    private static class SetImageBitmapRunnable implements ViewUtils.WeakRunnable<FileImageView> {
        private final Bitmap scaledBitmap;

        public SetImageBitmapRunnable(Bitmap scaledBitmap) {
            this.scaledBitmap = scaledBitmap;
        }

        @Override
        public void run(FileImageView view) {
            view.setImageBitmap(scaledBitmap);
            if (!view.isSkipLoadAnimation()) {
                Animations.startFadeIn(view, 200);
            }
        }
    }

    /**
     * Applies the scaled size as minimum width and height on the UI thread for the asynchronous
     * path.
     */
    private static class SetMinimumSizeRunnable implements ViewUtils.WeakRunnable<FileImageView> {
        private final int scaledWidth;
        private final int scaledHeight;

        public SetMinimumSizeRunnable(int scaledWidth, int scaledHeight) {
            this.scaledWidth = scaledWidth;
            this.scaledHeight = scaledHeight;
        }

        @Override
        public void run(FileImageView view) {
            view.setMinimumWidth(scaledWidth);
            view.setMinimumHeight(scaledHeight);
        }
    }
}
