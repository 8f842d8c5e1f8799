package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.brisalio.util.ViewUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A LinearLayout with a constrained number of child containers (row or column).
 * Child views are added to these containers so as to fill
 * the containers evenly.  While a {@link LazyLoadView} is loading, no further views
 * are added.  If more views are queued than fit on screen (counting
 * preloadPages after the end), no view will be added until the user scrolls.
 */
public class IrregularGridView extends LinearLayout implements OnScrollListener {
    /**
     * At least one grid must exist once views are added, because getSmallestGrid reads the first
     * grid.
     */
    private int gridCount;
    private int preloadPages;
    private boolean skipLazyLoadAnimation;
    
    private ScrollHost scroller;
    /**
     * Written under the lazyLoadViewLoading lock. While true, every add pass is skipped.
     */
    private boolean anyLazyLoadViewsLoading = false;
    /**
     * These flags keep at most one pending post for each kind of pass. They are set and cleared
     * under this object's lock.
     */
    private boolean checkAddMoreViewsScheduled = false;
    private boolean offscreenViewUpdateScheduled = false;
    
    private final LinkedList<LinearLayout> grids = Lists.newLinkedList();
    private final LinkedList<View> newViews = Lists.newLinkedList();
    /**
     * Views already placed in a grid, in the order they were placed. newViews holds the queue
     * still waiting for space.
     */
    private final LinkedList<View> addedViews = Lists.newLinkedList();
    /**
     * A view stays in the map as false after it loads. Only a true value blocks adding.
     */
    private final Map<LazyLoadView, Boolean> lazyLoadViewLoading = Maps.newHashMap();
    
    /**
     * Create a new IrregularGridView
     */
    public IrregularGridView(Context context) {
        this(context, null);
    }
    
    /**
     * Create a new IrregularGridView, loading attributes from an XML layout using
     * {@link R.styleable#IrregularGridView}.
     */
    public IrregularGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Children found here are queued like any other view. The setGridCount call below rebuilds
        // the grids and re-queues them.
        for (int i = 0; i < getChildCount(); i++) {
            addGridView(getChildAt(i));
        }
        
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IrregularGridView);
        setGridCount(ta.getInt(R.styleable.IrregularGridView_gridCount, 2));
        setPreloadPages(ta.getInt(R.styleable.IrregularGridView_preloadPages, 2));
        setSkipLazyLoadAnimation(ta.getBoolean(R.styleable.IrregularGridView_skipLoadAnimation, false));
        ta.recycle();
    }
    
    /**
     * Set the number of grid containers to display.
     */
    public void setGridCount(int gridCount) {
        this.gridCount = gridCount;
        rebuildGrids();
    }

    /**
     * Set the orientation.  See {@link LinearLayout#setOrientation} for details.
     */
    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        rebuildGrids();
    }
    
    /**
     * Get the current number of grid containers.
     */
    public int getGridCount() {
        return gridCount;
    }
    
    /**
     * Get the amount of preload, in screens/pages ahead of the current scroll
     * position to load.
     */
    public int getPreloadPages() {
        return preloadPages;
    }
    
    /**
     * Set the amount of preload, in pages ahead of the current scroll
     * position to load as a multiple of the size of the visible pane.
     */
    public void setPreloadPages(int preloadPages) {
        this.preloadPages = preloadPages;
    }
    
    /**
     * Get if lazy-loading views should skip the animation of
     * loading.
     */
    public boolean isSkipLazyLoadAnimation() {
        return skipLazyLoadAnimation;
    }
    
    /**
     * Set if lazy-loading views should skip the animation of loading.
     */
    public void setSkipLazyLoadAnimation(boolean skipLazyLoadAnimation) {
        this.skipLazyLoadAnimation = skipLazyLoadAnimation;
    }
    
    /**
     * Add a view to the grid.  Views are added one at a time as soon as space is
     * available; while a {@link LazyLoadView} is loading, no further views are added.
     * 
     * @param v child view to add.
     */
    public void addGridView(View v) {
        if (v instanceof LazyLoadView) {
            if (isSkipLazyLoadAnimation()) {
                ((LazyLoadView)v).setSkipLoadAnimation(true);
            }
            
            // watch for when this view finishes loading
            ((LazyLoadView)v).setDelegate(new LazyLoadView.Delegate() {
                
                @Override
                public void onLoading(LazyLoadView v) {
                    ViewUtils.printIfDebugTag(IrregularGridView.this, "Started loading: %s", v);
                    synchronized (lazyLoadViewLoading) {
                        lazyLoadViewLoading.put(v, true);
                        anyLazyLoadViewsLoading = true;
                    }
                }
                
                @Override
                public void onLoaded(LazyLoadView v, boolean available) {
                    synchronized (lazyLoadViewLoading) {
                        // put returns the previous value, so only a view that was marked as
                        // loading can clear the flag or schedule an add pass. Repeated or
                        // unexpected callbacks are logged and ignored.
                        if (Boolean.TRUE.equals(lazyLoadViewLoading.put(v, false))) {
                            for (boolean isLoading : lazyLoadViewLoading.values()) {
                                if (isLoading) {
                                    anyLazyLoadViewsLoading = true;
                                    ViewUtils.printIfDebugTag(IrregularGridView.this, "Done loading: %s, others still loading: %s", v, Collections2.filter(lazyLoadViewLoading.entrySet(), new Predicate<Map.Entry<LazyLoadView,Boolean>>() {
                                        @Override
                                        public boolean apply(Map.Entry<LazyLoadView, Boolean> input) {
                                            return input.getValue();
                                        }}));
                                    
                                    return;
                                }
                            }
                            anyLazyLoadViewsLoading = false;
                            ViewUtils.printIfDebugTag(IrregularGridView.this, "Done loading: %s, no more loading, scheduling add pass.", v);
                            
                            // nothing is loading any more, so check for more views to add
                            scheduleCheckAddMoreViews();
                        } else {
                            ViewUtils.printIfDebugTag(IrregularGridView.this, "Done loading: %s, wasn't marked as loading.", v);
                        }
                    }
                }
            });
        }
        
        // queue the view to be added
        newViews.add(v);
        
        scheduleCheckAddMoreViews();
    }
    
    /**
     * Remove the given view.
     * 
     * @param v view to remove.
     */
    public void removeGridView(View v) {
    	// A pending view is only dequeued. A placed view forces a rebuild, which spreads the
    	// remaining views over fresh grids and leaves this one out.
    	if (!newViews.remove(v)) {
    		if (addedViews.remove(v)) {
    			rebuildGrids();
    		}
    	}
    	     
        synchronized (lazyLoadViewLoading) {
            // Only a view still recorded as loading matters here. Removing the last such view
            // unblocks adding.
            if (Boolean.TRUE.equals(lazyLoadViewLoading.remove(v))) {
                for (boolean isLoading : lazyLoadViewLoading.values()) {
                    if (isLoading) {
                        anyLazyLoadViewsLoading = true;
                        return;
                    }
                }
                anyLazyLoadViewsLoading = false;
                
                // nothing is loading any more, so check for more views to add
                scheduleCheckAddMoreViews();
            }
        }
    }
    
    /**
     * Remove all grid views.
     */
    public void removeAllGridViews() {
        // Delegates are detached first so late callbacks from removed LazyLoadViews can no longer
        // touch the loading map or schedule passes.
        for (LinearLayout grid : grids) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View v = grid.getChildAt(i);
                if (v instanceof LazyLoadView) {
                    ((LazyLoadView)v).setDelegate(null);
                }
            }
            
            grid.removeAllViews();
        }

        for (View v : newViews) {
            if (v instanceof LazyLoadView) {
                ((LazyLoadView)v).setDelegate(null);
            }
        }
        
        newViews.clear();
        this.addedViews.clear();
        
        synchronized (lazyLoadViewLoading) {
            lazyLoadViewLoading.clear();
            anyLazyLoadViewsLoading = false;
        }
    }
    
    /**
     * Get the total number of views in this grid view (whether or not visible).
     */
    public int getGridViewCount() {
        return addedViews.size() + newViews.size();
    }
    
    /**
     * Get all grid views (whether or not actually added to the grid).
     */
    public List<View> getGridViews() {
        ImmutableList.Builder<View> gridViews = ImmutableList.builder();
        gridViews.addAll(addedViews);
        gridViews.addAll(newViews);
        return gridViews.build();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof ScrollHost) {
                scroller = (ScrollHost)parent;
                // Registers with every ScrollHost ancestor, so scrolling at any level triggers
                // passes. scroller ends up holding the outermost host found.
                scroller.addOnScrollListener(this);
            }
            
            parent = parent.getParent();
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof ScrollHost) {
                ((ScrollHost)parent).removeOnScrollListener(this);
            }
            
            parent = parent.getParent();
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        // Each added view causes a layout, and this call schedules the next add pass, so the grid
        // fills one view per layout.
        scheduleCheckAddMoreViews();
        scheduleUpdateVisibility();
    }
    
    @Override
    public void onScroll(ScrollHost scroller) {
        scheduleCheckAddMoreViews();
        scheduleUpdateVisibility();
    }
    
    private void scheduleCheckAddMoreViews() {
        synchronized (this) {
            // Collapses repeated requests from layout, scroll and load callbacks into a single
            // pass.
            if (!checkAddMoreViewsScheduled) {
                checkAddMoreViewsScheduled = true;
            } else {
                return;
            }
        }
        
        ViewUtils.printIfDebugTag(this, "Scheduling add pass.");
        // The pass runs 300 ms later. The flag is cleared before the pass so that the pass can
        // schedule the next one.
        ViewUtils.postDelayed(this, new ViewUtils.WeakRunnable<IrregularGridView>() {

            @Override
            public void run(IrregularGridView t) {
                synchronized (t) {
                    checkAddMoreViewsScheduled = false;
                }
                
                t.checkAddMoreViews();
            }
        }, 300L);
    }
    
    private void checkAddMoreViews() {
        // Measured grid sizes are only current once no layout is pending. A null handler means the
        // view is not attached.
        if (anyLazyLoadViewsLoading
                || isLayoutRequested()
                || getHandler() == null) {
            ViewUtils.printIfDebugTag(this, "Skipping add pass, anyLazyLoadViewsLoading: %s, isLayoutRequested: %s, handler: %s", anyLazyLoadViewsLoading, isLayoutRequested(), getHandler());
            return;
        }

        if (newViews.isEmpty()) {
            ViewUtils.printIfDebugTag(this, "Skipping add pass, no more new views to add.");
            return; // no more views to add
        }
        
        final Rect r = new Rect();
        getLocalVisibleRect(r);
        
        // find the grid that is smallest
        LinearLayout smallestGrid = getSmallestGrid();
        
        // add to the grid only if the end of the smallest grid lies within
        // preloadPages visible lengths past the end of the visible area
        int gridEnd;
        int visibleEnd;
        // HORIZONTAL places grids side by side, so each grid grows downward and the bottoms are
        // compared; VERTICAL is the mirror case. Example: a visible bottom of 800, a height of 800
        // and preloadPages 2 give visibleEnd 2400, so views are added until the shortest grid ends
        // past 2400.
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            gridEnd = smallestGrid.getTop() + smallestGrid.getMeasuredHeight();
            visibleEnd = r.bottom + (r.height() * preloadPages);
        } else if (getOrientation() == LinearLayout.VERTICAL) {
            gridEnd = smallestGrid.getLeft() + smallestGrid.getMeasuredWidth();
            visibleEnd = r.right + (r.width() * preloadPages);
        } else {
            throw new UnsupportedOperationException("Bad orientation: " + getOrientation());
        }

        if (gridEnd > visibleEnd) {
            ViewUtils.printIfDebugTag(this, "Skipping add pass, gridEnd: %d > visibleEnd: %d.", gridEnd, visibleEnd);
            return;
        }
        
        // grab the first view and add it to the smallest grid
        final View v = newViews.removeFirst();
        addedViews.add(v);
        
        if (v instanceof LazyLoadView) {
            synchronized (lazyLoadViewLoading) {
                // mark this view as loading even if onLoading hasn't been called yet
                lazyLoadViewLoading.put((LazyLoadView)v, true);
                anyLazyLoadViewsLoading = true;
            }
        }
        
        // we'll make the view visibility correct in updateVisibility, but for now make sure it's not visible
        v.setVisibility(View.INVISIBLE);
        
        // An INVISIBLE view is still measured, so it counts toward this grid's size in later
        // passes.
        smallestGrid.addView(v, getGridViewLayoutParams());
        
        ViewUtils.printIfDebugTag(this, "Added view: %s, scheduling visibility pass.", v);
        
        scheduleUpdateVisibility();
    }
    
    private LayoutParams getGridViewLayoutParams() {
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            // The view fills the grid's cross axis and wraps along the direction the grid grows.
            return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        } else if (getOrientation() == LinearLayout.VERTICAL) {
            return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        } else {
            throw new UnsupportedOperationException("Unsupported orientation: " + getOrientation());
        }
    }
    
    private void scheduleUpdateVisibility() {
        // schedule the updating to a little later for fast scrolling
        synchronized (this) {
            // Same collapsing of requests as scheduleCheckAddMoreViews.
            if (!offscreenViewUpdateScheduled) {
                offscreenViewUpdateScheduled = true;
            } else {
                return;
            }
        }
        
        ViewUtils.printIfDebugTag(this, "Scheduling visibility pass.");
        ViewUtils.postDelayed(this, new ViewUtils.WeakRunnable<IrregularGridView>() {

            @Override
            public void run(IrregularGridView t) {
                synchronized (t) {
                    offscreenViewUpdateScheduled = false;
                }
                
                t.updateVisibility();
            }
        }, 300L);
    }
    
    private void updateVisibility() {
        if (getHandler() == null) {
            ViewUtils.printIfDebugTag(this, "Skipping visibility pass: no handler.");
            return;
        }
            
        ViewUtils.printIfDebugTag(this, "Doing visibility pass.");
        
        Rect r = new Rect();
        if (!getLocalVisibleRect(r)) {
            // we aren't visible
            if (getWidth() != 0 && getHeight() != 0) {
                // When off screen with a real size, all placed views are hidden. With zero size
                // nothing can be compared, so all are shown.
                ViewUtils.printIfDebugTag(this, "Forcing all to invisible since we are not on-screen.");
                // set all the inner views to invisible since we aren't on screen
                for (View child : addedViews) {
                    child.setVisibility(View.INVISIBLE);
                }
            } else {
                ViewUtils.printIfDebugTag(this, "Forcing all to visible since we have no size.");
                // we have no size, so make all views visible unconditionally
                for (View child : addedViews) {
                    child.setVisibility(View.VISIBLE);
                }
            }
            
            return;
        }

        // Children within preloadPages screen lengths on either side stay VISIBLE and the rest
        // become INVISIBLE. INVISIBLE keeps their space, so grid sizes and scroll extent do not
        // change. Example: visible 0..800 with preloadPages 2 keeps children overlapping
        // -1600..2400.
        for (View child : addedViews) {
            if (getOrientation() == LinearLayout.HORIZONTAL) {
                if (child.getBottom() < r.top - r.height() * preloadPages
                        || child.getTop() > r.bottom + r.height() * preloadPages) {
                    // not visible, make it invisible to save time
                    if (child.getVisibility() != View.INVISIBLE) {
                        ViewUtils.printIfDebugTag(this, "Became invisible: %s", child);
                        child.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (child.getVisibility() != View.VISIBLE) {
                        ViewUtils.printIfDebugTag(this, "Became visible: %s", child);
                        child.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Any orientation other than HORIZONTAL is handled as VERTICAL here.
                if (child.getRight() < r.left - r.width() * preloadPages
                        || child.getLeft() > r.right + r.width() * preloadPages) {
                    // not visible, make it invisible to save time
                    if (child.getVisibility() != View.INVISIBLE) {
                        ViewUtils.printIfDebugTag(this, "Became invisible: %s", child);
                        child.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (child.getVisibility() != View.VISIBLE) {
                        ViewUtils.printIfDebugTag(this, "Became visible: %s", child);
                        child.setVisibility(View.VISIBLE);
                    }
                }                
            }
        }
    }
       
    private LinearLayout getSmallestGrid() {
        int sz = -1;
        // getFirst throws NoSuchElementException when there are no grids. Ties go to the earliest
        // grid because the comparison is strict.
        LinearLayout smallestGrid = grids.getFirst();
                         
        for (LinearLayout grid : grids) {
            int gridSz = getGridSize(grid);
            if (sz < 0 || gridSz < sz) {
                smallestGrid = grid;
                sz = gridSz;
            }
        }    

        return smallestGrid;
    }
    
    private int getGridSize(LinearLayout grid) {
        // The measured length along the direction each grid grows.
        return getOrientation() == LinearLayout.HORIZONTAL
                ? grid.getMeasuredHeight()
                : grid.getMeasuredWidth();
    }
    
    private void rebuildGrids() {
        if (addedViews == null) return; // called from the superclass constructor before fields are initialized
        
        ViewUtils.printIfDebugTag(this, "Rebuilding grids.");
        // make a copy of all the views we have, all the new and added (doesn't matter
        // if they were lazy-load or not, since we null out the delegate for lazy load
        // views).
        List<View> toRestore = Lists.newLinkedList(addedViews);
        toRestore.addAll(newViews);
        // This also clears the loading map, so restored views start with adding unblocked.
        removeAllGridViews();
        
        grids.clear();
        removeAllViews();
        
        for (int i = 0; i < gridCount; i++) {
            LinearLayout grid = new LinearLayout(getContext());
            if (getOrientation() == LinearLayout.HORIZONTAL) {
                // Weight 1 shares the cross axis equally among the grids. Each grid stacks its
                // views across the outer orientation.
                grid.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
                grid.setOrientation(LinearLayout.VERTICAL);
            } else {
                grid.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));
                grid.setOrientation(LinearLayout.HORIZONTAL);
            }
            
            grids.add(grid);
            addView(grid);
        }
        
        // re-add
        for (View v : toRestore) {
            if (v instanceof LazyLoadView) {
                ((LazyLoadView) v).setSkipLoadAnimation(true);
            }
            
            // Restored views are placed again one per pass. Restored lazy-load views appear
            // without their load animation.
            addGridView(v);
        }
    }
}
