package com.brisalio.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.base.Throwables;
import com.brisalio.util.Animations;
import com.brisalio.util.Threading;
import com.brisalio.util.ViewUtils;

import java.util.concurrent.Future;

import javax.annotation.Nonnull;

/**
 * Represents a view that could contain lazy loaded content. When this view is
 * visible, it will load its content asynchronously from a background thread.
 *
 * <p>A delegate may be set that receives load notifications so the view can
 * show loading/unloading animations.</p>
 */
public abstract class LazyLoadView extends FrameLayout {
    /**
     * Receives callbacks from the loading/unloading process for the view.
     */
    public static interface Delegate {
        /**
         * Indicates that the view is now loading.
         *
         * @param view the view that is loading
         */
        public void onLoading(LazyLoadView view);

        /**
         * Indicates that the view is now loaded.
         *
         * @param view the view that has been loaded
         * @param wasSuccessful whether the load was successful (true) or not (false)
         */
        public void onLoaded(LazyLoadView view, boolean wasSuccessful);
    }

    /**
     * Delegate callbacks are not confined to the UI thread: a failed load reports onLoaded from
     * the loading thread through loadContent().
     */
    private Delegate delegate;
    /**
     * Only the latest load task is kept; every path that ends or restarts a load cancels it with
     * interruption first.
     */
    private Future<?> loadingImageFuture;
    /**
     * True once loaded content has been shown on the UI thread; hideContent() and invalidateLoad()
     * clear it so the next loadContent() shows the content again.
     */
    private boolean visible;
    /**
     * Set together with clearing loading when a load finishes, so a finished task never leaves
     * both flags true.
     */
    private boolean loaded;
    /**
     * Holds onLoad()'s result and is only reported while loaded is true.
     */
    private boolean available;
    private boolean loading;
    private int loadGeneration;

    /**
     * Default false: hiding the view keeps its loaded content unless this is set.
     */
    private boolean unloadWhenInvisible;
    private boolean skipLoadAnimation;

    /**
     * Constructs a view given no attributes. See {@link View#View(Context)}
     * for more information.
     */
    public LazyLoadView(Context context) {
        this(context, null);
    }

    /**
     * Constructes a view given a set of attributes. See
     * {@link View#View(Context, AttributeSet)} for more information.
     *
     * @param context the context to use for this view
     * @param attrs the attributes to use
     */
    public LazyLoadView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The array must be recycled after reading.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LazyLoadView);
        setSkipLoadAnimation(a.getBoolean(R.styleable.LazyLoadView_skipLoadAnimation, false));
        a.recycle();
    }

    /**
     * Sets whether the view should unload when its visibility is set to
     * something other than {@link View#VISIBLE}.
     *
     * @param unloadWhenInvisible whether the view should unload when invisible
     */
    public void setUnloadWhenInvisible(boolean unloadWhenInvisible) {
        this.unloadWhenInvisible = unloadWhenInvisible;
    }

    /**
     * Returns true if this view should skip the fade in/out animation transition.
     */
    public boolean isSkipLoadAnimation() {
        return skipLoadAnimation;
    }

    /**
     * Sets whether the view should skip the fade in/out animation transitions.
     *
     * @param skipLoadAnimation whether the view should skip animations
     */
    public void setSkipLoadAnimation(boolean skipLoadAnimation) {
        this.skipLoadAnimation = skipLoadAnimation;
        // Drops any running or filled fade so the view does not stay faded out once animations are
        // turned off.
        if(skipLoadAnimation) clearAnimation();
    }

    /**
     * Sets the delegate for this view.
     *
     * @param delegate the delegate to set
     */
    public void setDelegate(Delegate delegate) {
        // A delegate set late is told the current state at once: onLoading if a load runs,
        // otherwise onLoaded with the current availability, but only when the view has a non-zero
        // measured size.
        this.delegate = delegate;

        if(delegate != null) {
            if(loading) {
                delegate.onLoading(this);
            } else if(getMeasuredWidth() != 0 && getMeasuredHeight() != 0) {
                delegate.onLoaded(this, available);
            }
        }
    }

    /**
     * Returns true if the load phase is complete.
     *
     * @return true if the view is loaded and not loading, false if not
     */
    public synchronized boolean isLoaded() {
        return loaded && !loading;
    }

    /**
     * Returns true if the load is still running. This is not thread safe; the
     * view may stop loading after this method returns true. Best used in
     * conjunction with a delegate for callbacks.
     *
     * @return true if the view is still loading, false if not
     */
    public synchronized boolean isLoading() {
        return loading;
    }

    /**
     * Invalidates the load and reloads the content if the view is in a
     * loading/loaded state and the visibility is set to
     * {@link View#VISIBLE}.
     */
    public synchronized void invalidateLoad() {
        // Both flags are captured before they are cleared: isActive decides whether a reload is
        // queued, unload whether the implementor is told to drop content.
        boolean isActive = loaded || loading;
        boolean unload = loaded;

        loaded = false;
        loading = false;
        // Clearing visible lets the reload show the fresh content instead of treating it as
        // already shown.
        visible = false;

        // cancel the loading thread?
        if(loadingImageFuture != null && !loadingImageFuture.isDone()) {
            // cancel(true) interrupts the loading thread; that task's finish step also sees
            // loading false and discards its result.
            loadingImageFuture.cancel(true);
        }

        // The view's context must be an Activity, or the cast throws ClassCastException.
        // onUnload() runs on the calling thread, while onUnloadUI() is posted to the UI thread.
        if(unload) {
            // notify implementor we are unloading
            onUnload();

            // normally we would rely on UI thread processing to safely
            // unload the view and set some minimum measurements; but if
            // we are not visible, and the parent view is not being layed
            // out, this may not occur. to remedy this, post the unloading
            // onto the UI thread non blocking
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // lock view again, so we can check if it still needs
                    // to be unloaded
                    synchronized(LazyLoadView.this) {
                        // if it was reloaded, don't unload it
                        if(!loaded) {
                            // set minimum width and height of view, to better
                            // handle layout/unloading transitions
                            setMinimumWidth(getMeasuredWidth());
                            // Keeping the old measured size as a minimum stops the layout
                            // collapsing between unload and reload; loadContent() resets both
                            // minimums to 0 when new content shows.
                            setMinimumHeight(getMeasuredHeight());

                            // then actually unload the view
                            onUnloadUI();
                        }
                    }
                }
            });
        }

        // reload the view if it was previously loaded and is visible within the view hierarchy
        if(isActive) {
            // The reload task checks its condition without the lock; loadContent() takes the lock
            // and checks loading again, so a load started elsewhere in between is not duplicated.
            Threading.submitFor(getClass(), new Threading.Task<Class<? extends LazyLoadView>>() {
                @Override
                public void run(@Nonnull Class<? extends LazyLoadView> scope) {
                    if(!loaded && !loading && getVisibility() == VISIBLE) {
                        loadContent();
                    }
                }
            });
        }
    }

    /**
     * Returns whether the load was successful or not. This is called from
     * the loading thread and if there was a problem, this should be
     * overriden to return false.
     *
     * @return whether the view loaded without any problem
     */
    protected boolean onLoad() {
        // Runs on the loading thread without the view's lock held, so synchronized methods called
        // on the UI thread are not blocked by a slow load. A thrown exception counts as failure
        // and is rethrown.
        return true;
    }

    /**
     * Called from the UI thread to show the results of this view loading.
     * Implementors will implement this method to show the results of the
     * load.
     */
    protected abstract void onUpdateUI();

    /**
     * Called to unload any previous loading from {@link #onUpdateUI()}.
     * Any measurements prior to removing the content will be saved as the
     * minimum width/height.
     */
    protected abstract void onUnloadUI();

    /**
     * Called to unload any data from {@link #onUpdateUI()}.
     */
    protected void onUnload() {
        // no default implementation
    }

    @Override
    protected void onAttachedToWindow() {
        // Every attached view starts faded out unless animations are skipped; content appears only
        // through the fade-in when it is shown.
        if(!isSkipLoadAnimation()) Animations.startFadeOut(this, 0).fillAfter();
        super.onAttachedToWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        synchronized(this) {
            // load new size
            if(!loading && !loaded && getVisibility() == VISIBLE) {
                // Resizing never restarts a load that is running or finished; only a view with
                // both flags cleared, as after invalidateLoad() or detach, loads here.
                loadContent();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // inform listener if load was completed
        if(delegate != null && loaded) {
            // Called on every layout pass while loaded, so the delegate can get onLoaded many
            // times for the same load.
            delegate.onLoaded(LazyLoadView.this, available);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        synchronized(this) {
            // check loading thread
            loading = false;
            // Both flags are cleared so a later attach and size change start a fresh load.
            // onUnload() below runs outside the lock, and onUnloadUI() is not called on this path.
            loaded = false;
            visible = false;

            // do we need to stop it?
            if(loadingImageFuture != null && !loadingImageFuture.isDone()) {
                loadingImageFuture.cancel(true);
            }
        }

        // unload view, detached means we can't keep it around
        onUnload();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // visibility is the effective value from changedView, which may be an ancestor rather than
        // this view.
        synchronized(this) {
            // become visible?
            if(visibility == VISIBLE) {
                // defer to load method
                loadContent();
            } else {
                if(unloadWhenInvisible) {
                    // invalidateLoad() can queue a reload; that task checks only this view's own
                    // visibility, not an ancestor's.
                    invalidateLoad();
                }

                // defer to hide method
                hideContent();
            }
        }
    }

    /**
     * Loads the content for this view (if it hasn't been loaded
     * already) and shows it once loaded.
     */
    public synchronized void loadContent() {
        // not already loading?
        if(!loading) {
            // did we complete a load phase prior?
            if(loaded) {
                // wasnt available, be sure view is hidden
                if(!available) {
                    // A finished but failed load keeps the view hidden and reports failure. Since
                    // this runs on the loading thread when a load ends, the delegate is called
                    // from that thread.
                    hideContent();

                    // inform listener if load was completed
                    if(delegate != null && loaded) {
                        delegate.onLoaded(LazyLoadView.this, available);
                    }
                }

                // otherwise, already loaded but we need to make the content show
                else if(!visible) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If this view was not already VISIBLE, setVisibility(VISIBLE) below
                            // re-enters onVisibilityChanged() and loadContent() before visible is
                            // set and posts one more runnable; the lock is reentrant, and the
                            // re-check makes that runnable do nothing.
                            synchronized(LazyLoadView.this) {
                                // re-check visible? it could have changed
                                if(loaded && available && !visible) {
                                    // implementor updates the UI here
                                    onUpdateUI();

                                    // available and loaded, unset the minimum width/height
                                    setMinimumWidth(0);
                                    setMinimumHeight(0);

                                    // then set visible
                                    setVisibility(VISIBLE);

                                    // animate it?
                                    if(!isSkipLoadAnimation()) {
                                        Animations.startFadeIn(LazyLoadView.this, 200);
                                    }

                                    // mark as visible
                                    visible = true;
                                }
                            }
                        }
                    });
                }
            }

            // then we must initialize so start
            else {
                // mark as loading
                loading = true;

                // announce to delegate we are now loading
                if(delegate != null) {
                    // onLoading is sent while the view's lock is held, so any other thread calling
                    // a synchronized method here waits until the delegate returns.
                    delegate.onLoading(LazyLoadView.this);
                }

                // cancel previous future, if still running
                if(loadingImageFuture != null && !loadingImageFuture.isDone()) {
                    loadingImageFuture.cancel(true);
                }

                // then add future to thread to load image
                final int generation = ++loadGeneration;
                loadingImageFuture = Threading.submitFor(getClass(), new Threading.Task<Class<? extends LazyLoadView>>() {
                    // onLoad() runs only if loading is still set when the task starts.
                    @Override
                    public void run(@Nonnull Class<? extends LazyLoadView> scope) {
                        // still need to load?
                        if(loading) {
                            // now, try and load the content
                            try {
                                // trigger content loading
                                boolean success = onLoad();

                                // update available with the load result
                                synchronized(LazyLoadView.this) {
                                    // available is written even if the load was cancelled
                                    // meanwhile, unless a newer load has started; it is only
                                    // reported once the finish step below sets loaded.
                                    if(generation == loadGeneration) available = success;
                                }
                            } catch(Throwable t) {
                                // we failed, we are not available
                                synchronized(LazyLoadView.this) {
                                    if(generation == loadGeneration) available = false;
                                }
                                // Throwables.propagate rethrows RuntimeException and Error
                                // unchanged and wraps checked exceptions; the finally block still
                                // completes the phase, so a throwing onLoad() ends like one
                                // returning false.
                                throw Throwables.propagate(t);
                            } finally {
                                // we complete the loading phase
                                synchronized(LazyLoadView.this) {
                                    // cancelled in the meantime?
                                    if(loading && generation == loadGeneration) {
                                        // defer all showing of content to the load method
                                        loaded = true;
                                        loading = false;
                                        // With loaded now set, loadContent() takes the finished
                                        // branch: available content is posted to the UI thread,
                                        // failed content is hidden and reported.
                                        loadContent();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Ends any loading phase and hides the view.
     */
    private synchronized void hideContent() {
        // mark as not loading
        loading = false;

        // cancel previous future, if still running
        if(loadingImageFuture != null && !loadingImageFuture.isDone()) {
            // Clearing loading before cancelling makes a running task's finish step skip, so its
            // result is dropped.
            loadingImageFuture.cancel(true);
        }

        // be sure we are invisible
        ViewUtils.post(this, new ViewUtils.WeakRunnable<LazyLoadView>() {
            // visible is read when the runnable runs, not when it is posted: if the content was
            // shown again in between, the fade-out is skipped.
            @Override
            public void run(LazyLoadView view) {
                // still need to fade it out, do asynchronously on ui thread
                if(!visible && !isSkipLoadAnimation()) {
                    Animations.startFadeOut(view, 0).fillAfter();
                }
            }
        });

        // set to invisible state
        visible = false;
    }
}
