package com.brisalio.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.brisalio.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParallaxPagingView 
extends ViewGroup 
implements ScrollHost,
           GestureDetector.OnGestureListener,
           ValueAnimator.AnimatorUpdateListener, 
           Animator.AnimatorListener {
	/**
	 * Durations are in milliseconds.
	 */
	public static final int NAVIGATE_DURATION = 2000;
	public static final int SNAP_DURATION = 400;
	public static final int FLING_DURATION = 300;
		
	/**
	 * itemCount is read once, in setDataSource.
	 */
	public static interface DataSource {
		int itemCount();
		Item itemForPage(int page);
	}
	
	/**
	 * onPageChange fires both for committed page changes and for desired-page changes while
	 * dragging.
	 */
	public static interface Delegate {
		void onPageChange(Item fromItem, Item toItem);
		void onPageScroll(Item currentItem);
	}
	
	/**
	 * Holds a page index and, for each view, its parallax factor. findViewById returns the first
	 * match in map iteration order.
	 */
	public static class Item {
		private final int page;
		private final Map<View, Double> viewsToParallax;
		
		public Item(int page, Map<View, Double> viewsToParallax) {
			super();
			this.page = page;
			this.viewsToParallax = viewsToParallax;
		}
		
		public int getPage() {
			return page;
		}
		
		public Map<View, Double> getViewsToParallax() {
			return viewsToParallax;
		}
		
		public View findViewById(int id) {
			for(View v: viewsToParallax.keySet()) {
				View result = v.findViewById(id);
				if(result != null)
					return result;
			}
			return null;
		}
		
		@Override
		public String toString() {
			return String.format("{Item: page=%d}", page);
		}
	}
		
	private boolean dragging;
	private ValueAnimator offsetAnimator;
	private int gravity;
	private boolean snapToPage;
	private final Set<OnScrollListener> scrollListeners = Sets.newHashSet();
	private final GestureDetector gestureDetector;
	
	private final ArrayList<Item> items = Lists.newArrayList();
	private final ArrayList<Integer> pageSizes = Lists.newArrayList();
    private final Map<View, Item> childToItem = Maps.newHashMap();
	private long lastEventTime;
	private int currentPage;
	private int desiredPage;
	private int offsetScrolled;
	private DataSource dataSource;
	private Delegate delegate;
	
	/**
	 * Compared with event times, in milliseconds.
	 */
	private static final long MAX_FLING_TIME = 30;
	
	public ParallaxPagingView(Context context) {
		this(context, null);
	}
	
	public ParallaxPagingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ParallaxPagingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(context, this);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ParallaxPagingView);
		setGravity(a.getInt(R.styleable.ParallaxPagingView_android_gravity, Gravity.CENTER));
		setSnapToPage(a.getBoolean(R.styleable.ParallaxPagingView_snapToPage, true));
		a.recycle();
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		// Items start as null placeholders for lazy loading, and page sizes start at 0 until
		// measured.
		int capacity = dataSource.itemCount();
		items.clear();
		items.ensureCapacity(capacity);
		while(items.size() < capacity)
			items.add(null);
		items.trimToSize();
        pageSizes.clear();
    	pageSizes.ensureCapacity(capacity);
        while(pageSizes.size() < capacity)
        	pageSizes.add(0);
        pageSizes.trimToSize();
        childToItem.clear();
		
		// Reset state
		removeAllViews();
		setOffsetScrolled(0);
		// Using -1 makes setCurrentPage(0) count as a change, so onPageChange(null, item 0) fires
		// and the views for pages 0 and 1 are added.
		currentPage = -1;
		setCurrentPage(0);
	}

	public Delegate getDelegate() {
		return delegate;
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public int getGravity() {
		return gravity;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public boolean isSnapToPage() {
		return snapToPage;
	}

	public void setSnapToPage(boolean snapToPage) {
		this.snapToPage = snapToPage;
	}

	@Override
	protected void onAttachedToWindow() {
        super.onAttachedToWindow();
		// Only when no data source was set does each inflated child become one page with parallax
		// 1.0. setDataSource removes all views, so the children are copied first.
		if(getDataSource() == null){
			// Build the ImmutableList so we're not trying to enumerate the
			// children during layout
			final ImmutableList.Builder<View> childrenBuilder = ImmutableList.builder();
			for(int c = 0; c < getChildCount(); c++) {
				childrenBuilder.add(getChildAt(c));
			}
			setDataSource(new DataSource() {
				private final List<View> children = childrenBuilder.build();

				@Override
				public int itemCount() {
					return children.size();
				}

				@Override
				public Item itemForPage(int page) {
					return new Item(page,
									ImmutableMap.<View, Double>of(children.get(page), 1.0));
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(!isEnabled())
			return false;
		
		boolean result = gestureDetector.onTouchEvent(ev);
		// Without a fling, lifting or cancelling the touch snaps to a page.
		if(!result) {
			switch(ev.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				onScrollFinished();
				break;
			}
		}
		
		// Recorded after the gesture detector so onFling() compares against the previous event
		lastEventTime = ev.getEventTime();
		
		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Find the width of each page (the maximum width of a child in it)
        for(int page = 0; page < items.size(); page++) {
        	// Starting at -1 means a page with no visible measured child keeps its previous size,
        	// which is 0 before it is first measured.
        	int pageSize = -1;
        	for(Map.Entry<View, Item> childEntry : childToItem.entrySet()) {
        		if(childEntry.getValue().getPage() != page)
        			continue;
        		
        		View child = childEntry.getKey();
        		if(child.getVisibility() == View.GONE)
        			continue;
        		
				if (child.getLayoutParams() instanceof MarginLayoutParams) {
					// The width is unspecified so a child may be wider than this view, which lets
					// a page be wider than the viewport.
					measureChildWithMargins(child, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            0, heightMeasureSpec, 0);
				} else {
					measureChild(child, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
	                        heightMeasureSpec);
				}
				pageSize = Math.max(pageSize, child.getMeasuredWidth());
            }
        	if(pageSize >= 0)
        		pageSizes.set(page, pageSize);
        }
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
        int minOffset = getMinimumOffset();
        int maxOffset = getMaximumOffset();
		
        ViewUtils.printIfDebugTag(this, "-- layout, offsetScrolled=%d --", offsetScrolled);
        for(Item item: items) {
            if(item == null)
        		continue;
            
            int i = 0;
        	for(Map.Entry<View, Double> viewEntry : item.getViewsToParallax().entrySet()) {
        		View child = viewEntry.getKey();
        		
	            // Start with the item in the current page
        		// Adjust for the offset since the current page may be different than the desired page
        		int page;
	            // Walks down from currentPage to the last page whose start offset is at or before
	            // offsetScrolled.
	            for(page = currentPage; offsetScrolled < getOffsetForPage(page); page--);
	            
	            double parallax = viewEntry.getValue();
	            // Scales parallax by 2 per page of distance. With parallax 1, an item on page 2
	            // seen from page 1 gets 1 * 2^(1-2) = 0.5.
	            parallax *= Math.pow(2, ((double) page) - item.getPage());
	            // For example, a parallax value of 2 implies that for each pixel that the user scrolls, the item will
	            // scroll two pixels. A parallax of 0.5 implies that the user has to scroll two pixels for the item to
	            // scroll one pixel. A parallax of 1 means that the item is scrolling with the user's scrolling.

	            int epOffset = getOffsetForPage(item.getPage());
	            int offset = 0;
	            // When overscrolled, views are placed as if at the nearest bound. Views with a
	            // stored parallax of exactly 1.0 stay pinned there, and others drift by extra *
	            // parallax / 20. For example, 100px past the maximum with parallax 2 shifts the
	            // view 10px.
	            if(offsetScrolled < minOffset || offsetScrolled > maxOffset) {
	                int boundedOffset = Math.max(minOffset, Math.min(maxOffset, offsetScrolled));
	                int extra = offsetScrolled - boundedOffset;
	            	if(viewEntry.getValue() == 1.0)
	            		offset = (int) ((epOffset - boundedOffset) * parallax);
	            	else
                        // TODO: Generalize this resistance to make it more linear
	            		offset = (int) ((epOffset - boundedOffset) * parallax - extra * parallax / 20);
	            } else {
	                // For example, a page starting at 1080 with 540 scrolled and parallax 1 is
	                // placed 540px right of the view's left edge.
	                offset = (int) ((epOffset - offsetScrolled) * parallax);
	            }
	            
	            Rect layoutRect = new Rect();
	            Gravity.apply(gravity, 
	            			  child.getMeasuredWidth(), 
	            			  child.getMeasuredHeight(),
	            			  new Rect(0, 0, getWidth(), getHeight()),
	            			  layoutRect);
	            
	            layoutRect.offset(offset, 0);
	            
	            ViewUtils.printIfDebugTag(this, 
	            						  "Page %d: view %d (%s): offset=%d (dScrolled=%d), layout=%s, size=%d (page=%d)", 
	            						  item.getPage(), i, child.getClass().getSimpleName(), // identifying info
	            						  epOffset, (epOffset - offsetScrolled), // offset
	            						  layoutRect, // layout
	            						  child.getWidth(), pageSizes.get(item.page)); //size and page size
	            
	            child.layout(layoutRect.left, layoutRect.top, layoutRect.right, layoutRect.bottom);
	            i++;
        	}
        }
	}

	@Override
	public void addOnScrollListener(OnScrollListener scrollListener) {
		scrollListeners.add(scrollListener);
	}

	@Override
	public void removeOnScrollListener(OnScrollListener scrollListener) {
		scrollListeners.remove(scrollListener);
	}

	// Gesture listener events

	@Override
	public boolean onDown(MotionEvent e) {
		dragging = true;
		
		// Drop any animation effects that are currently running
		if(offsetAnimator != null && offsetAnimator.isRunning()) {
			offsetAnimator.removeListener(this);
			offsetAnimator.cancel();
		}
		
		if(delegate != null) {
			delegate.onPageScroll(getItem(currentPage));
		}
		
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// distanceX is positive when the finger moves left, which increases the offset.
		setOffsetScrolled(offsetScrolled + (int) distanceX);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// If the finger paused longer than this before lifting, the fling is rejected. Returning
		// false lets onTouchEvent handle ACTION_UP as a plain scroll end and snap.
		if(e2.getEventTime() - lastEventTime > MAX_FLING_TIME)
			return false;
		
		dragging = false;
		
		// Figure out where the fling is trying to take us
		// velocityX is in pixels per second; project it over the fling duration
		int offsetFlingTarget = (int) (offsetScrolled - velocityX * FLING_DURATION / 1000);
		
		// Don't allow the fling to take us more than 1 page in either direction
		offsetFlingTarget = Math.max(offsetFlingTarget, getOffsetForPage(currentPage) - getWidth() / 4);
		offsetFlingTarget = Math.min(offsetFlingTarget, getOffsetForPage(currentPage + 1) - getWidth() * 3 / 4);
		
		// Perform the offsetAnimation to overshoot to the correct destination
        if(getOffsetSnapTarget(offsetFlingTarget) != offsetFlingTarget) {
            // If we're just overscrolling, snap back
        	onScrollFinished();
        } else {
			// Drop any animation effects that are currently running
			if(offsetAnimator != null && offsetAnimator.isRunning()) {
				offsetAnimator.cancel();
			}
			
			// When the animation ends, onScrollFinished runs; it snaps if needed and commits
			// desiredPage.
			offsetAnimator = ValueAnimator.ofInt(offsetScrolled, offsetFlingTarget).setDuration(FLING_DURATION);
			offsetAnimator.setInterpolator(new DecelerateInterpolator());
			offsetAnimator.addUpdateListener(this);
			offsetAnimator.addListener(this);
			offsetAnimator.start();
        }
        
        return true;
	}
	
	// Value animator update listener
	
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		setOffsetScrolled((Integer) animation.getAnimatedValue());
	}

	// Animator listener

	@Override
	public void onAnimationStart(Animator animation) {
		// No action necessary
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Animator.cancel() also ends the animation, so this runs on cancel too.
		onScrollFinished();
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		// No action necessary
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
		// No action necessary
	}
	
	// Private methods
	
	private void setOffsetScrolled(int offsetScrolled) {
		this.offsetScrolled = offsetScrolled;
		
		if(dragging) {
			// Only while dragging does the offset pick the desired page. Fling and snap animations
			// leave it unchanged.
			setDesiredPage(getPageForOffset(offsetScrolled));
		}
		
		for(OnScrollListener onScrollListener: scrollListeners)
			onScrollListener.onScroll(this);
		
		requestLayout();
	}
	
	/**
	 * The offset getting to the start of the page. 
	 * @param page The page of interest (0 = home, -1 to the left, +1 to right, etc).
	 * @return The offset in pixels relative to the home page's left edge. 
	 */
	private int getOffsetForPage(int page) {
		if(page == 0) {
			return 0;
		}
		else if(page < 0) {
			return getWidth() * page;
		}
		else if(page > pageSizes.size()) {
			return getWidth() + getOffsetForPage(page - 1);
		}
		else {
			// A page starts where the previous one ends, and each page is at least the view width.
			// With width 1000 and page sizes [1500, 800], page 1 starts at 1500 and page 2 at
			// 2500.
			return getOffsetForPage(page - 1) + Math.max(getWidth(), pageSizes.get(page - 1));
		}
	}

	/**
	 * The leftmost offset of the 0th page.
	 * @return The offset for minimum scroll (always 0 at the moment).
	 */
	private int getMinimumOffset() {
		return 0;
	}
	
	/**
	 * The rightmost offset of the last page.
	 * @return The offset for maximum scroll.
	 */
	private int getMaximumOffset() {
		// This aligns the last page's right edge with the view's right edge. For example, 2500 -
		// 1000 = 1500.
		return getOffsetForPage(items.size()) - getWidth();
	}

	private int getPageForOffset(int offset) {
		int page = currentPage;
		int viewport = getWidth();
		// Advances once the next page fills at least a quarter of the viewport. With width 1000
		// and page 1 at 1000, page 1 is reached at offset 750.
		while(page < items.size() && offset >= (getOffsetForPage(page + 1) - viewport * 3 / 4))
			page++;
		// Only check the previous page if we don't match the next page (or we are on the current page)
		if(page == currentPage) {
			while(page >= 0 && offset <= (getOffsetForPage(page) - viewport / 4))
				page--;
		}
		// The above search should find either the current page, the next page (>75% into it) or the previous page (<25% into it)
		return Math.max(0, Math.min(items.size() - 1, page));
	}

	private void onScrollFinished() {
		dragging = false;
        int offsetSnapTarget = getOffsetSnapTarget(offsetScrolled);
        if(offsetSnapTarget != offsetScrolled) {
			// Drop any animation effects that are currently running
			if(offsetAnimator != null && offsetAnimator.isRunning()) {
				offsetAnimator.cancel();
			}
			
			offsetAnimator = ValueAnimator.ofInt(offsetScrolled, offsetSnapTarget).setDuration(SNAP_DURATION);
			offsetAnimator.setInterpolator(new OvershootInterpolator(1));
			offsetAnimator.addUpdateListener(this);
			offsetAnimator.addListener(this);
			offsetAnimator.start();
		}
		
        setCurrentPage(desiredPage);
	}

	/**
	 * Returns the argument when offsetScrolled needs no correction. Otherwise it returns an edge
	 * of desiredPage, or the overall minimum or maximum.
	 */
	private int getOffsetSnapTarget(int offsetSnapTarget) {
		int pageLeft = getOffsetForPage(desiredPage);
		// For a page no wider than the view this equals pageLeft. For a 1500px page at 1000 in a
		// 1000px view, pageLeft is 1000 and pageRight is 1500.
		int pageRight = getOffsetForPage(desiredPage + 1) - getWidth();
		int landingPage = getPageForOffset(offsetScrolled);
		if((isSnapToPage() && landingPage < desiredPage) || offsetScrolled < pageLeft) {
			offsetSnapTarget = pageLeft;
		}
		else if((isSnapToPage() && landingPage > desiredPage) || offsetScrolled > pageRight) {
			offsetSnapTarget = pageRight;
		}
		else if(offsetScrolled < getMinimumOffset()) {
			offsetSnapTarget = getMinimumOffset();
		}
		else if(offsetScrolled > getMaximumOffset()) {
			offsetSnapTarget = getMaximumOffset();
		}
		return offsetSnapTarget;
	}

	private boolean setCurrentPage(int currentPage) {
        // The delegate is told before the fields change, so getItem(this.currentPage) still
        // returns the old item. It is null when the old page is -1.
        int newPage = Math.max(0, Math.min(items.size() - 1, currentPage));
        if(this.currentPage != newPage) {
            if(delegate != null) {
                delegate.onPageChange(getItem(this.currentPage), getItem(newPage));
            }
            
            this.currentPage = newPage;
            this.desiredPage = newPage;
            int prevPage = this.currentPage - 1;
            int nextPage = this.currentPage + 1;

            // Remove any views that are outside of the previous, current and next pages
            final ImmutableList.Builder<View> removeChildren = ImmutableList.builder();
            // Every child must be in childToItem. Removals are collected first so the indices stay
            // valid during the loop.
            for(int c = 0; c < getChildCount(); c++) {
                View child = getChildAt(c);
                Item item = childToItem.get(child);
                if(item.getPage() == prevPage || item.getPage() == this.currentPage || item.getPage() == nextPage)
                    continue;
            	removeChildren.add(child);
            }
            for(View child : removeChildren.build()) {
            	childToItem.remove(child);
            	removeView(child);
            }
            
            // Add any views in the new pages
            addViewsForPage(nextPage);
            addViewsForPage(this.currentPage);
            addViewsForPage(prevPage);
            
            return true;
        }
        return false;
    }
	
	public void setDesiredPage(int desiredPage) {
        int newPage = Math.max(0, Math.min(items.size() - 1, desiredPage));
        if(this.desiredPage != newPage) {
            if(delegate != null) {
                delegate.onPageChange(getItem(this.desiredPage), getItem(newPage));
            }
            
            this.desiredPage = newPage;
            
            // Add any views in the new pages
            addViewsForPage(this.desiredPage + 1);
            addViewsForPage(this.desiredPage);
            addViewsForPage(this.desiredPage - 1);
        }
    }

	private int addViewsForPage(int page) {
        Item pageItem = getItem(page);
		int after = findLastViewIndexForPage(page);
		// Pages out of range, or pages that already have children, are left as they are.
		if(after == -1 && pageItem != null) {
			// Find the next page that has views
			int next = page + 1;
			while(after < 0 && next < items.size()) {
				after = findLastViewIndexForPage(next);
				next++;
			}
			
			for(Map.Entry<View, Double> viewEntry : pageItem.getViewsToParallax().entrySet()) {
				View child = viewEntry.getKey();
	        	childToItem.put(child, pageItem);
	        	// Incrementing after keeps the item's views together, in the map's iteration
	        	// order.
	        	addView(child, after + 1);
	        	after++;
	        	
	        	if(child instanceof ViewGroup) {
	        		ViewUtils.requestLayoutAllChildren((ViewGroup) child);
	        	}
			}
		}
		return after;
    }
	
	/**
	 * This assumes a page's children are contiguous. It stops at the end of the first run.
	 */
	private int findLastViewIndexForPage(int page) {
		int result = -1;
		for(int c = 0; c < getChildCount(); c++) {
			Item item = childToItem.get(getChildAt(c));
			if(item.getPage() == page) {
				result = c;
			}
			else if(result != -1) {
				break;
			}
		}
		return result;
	}
	
	/**
	 * Items are created lazily through the data source and kept until the next setDataSource.
	 */
	private Item getItem(int page) {
		Item store;
		if(page < 0 || page >= items.size()) {
			store = null;
		}
		else {
			store = items.get(page);
			if(store == null) {
				items.set(page, dataSource.itemForPage(page));
				store = items.get(page);
			}
		}
		return store;
	}

	public ValueAnimator navigateToPage(int page, boolean animated) {
		ValueAnimator result = null;
		if(!animated) {
			// getOffsetForPage is not clamped here, but setCurrentPage is.
			setOffsetScrolled(getOffsetForPage(page));
			setCurrentPage(page);
		}
		else {
			// Set so each animation step updates desiredPage as pages are passed. onScrollFinished
			// commits the page at the end.
			dragging = true;
			// Drop any animation effects that are currently running
			if(offsetAnimator != null && offsetAnimator.isRunning()) {
				offsetAnimator.removeListener(this);
				offsetAnimator.cancel();
			}
			
			offsetAnimator = ValueAnimator.ofInt(offsetScrolled, getOffsetForPage(page)).setDuration(NAVIGATE_DURATION);
			offsetAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			offsetAnimator.addUpdateListener(this);
			offsetAnimator.addListener(this);
			offsetAnimator.start();
			result = offsetAnimator;
		}
		return result;
	}
}
