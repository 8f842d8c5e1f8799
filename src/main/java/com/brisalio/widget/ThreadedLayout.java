package com.brisalio.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * A layout manager that allows you to calculate the layout in one thread then
 * apply it on another "ui" thread. Most custom tiers of this will work probably
 * to properly calculate the layout positions synchronously.
 * 
 * However, if you absolutely must, you can instead inherit from ThreadedLayout,
 * which will put it into a synchronization-on-the-layout-thread mode. The
 * relevant methods then are:
 * 
 * {@link #createUpdatedLayout} Called on a worker thread, create a layout
 * 
 * {@link #updateLayout} Request that the worker thread produce a layout, and
 * then apply it with a request Layout when possible.
 * 
 */
public class ThreadedLayout extends ViewGroup {
	/**
	 * This map is shared between the thread running updateLayout and the UI thread. It is read and
	 * replaced only while holding the lock on this.
	 */
	private Map<View, Viewpos> child_to_viewpos = null; 
	public ThreadedLayout(Context context) {
		super(context);
	}

	public ThreadedLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThreadedLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	/** Inheriting classes can override this to perform custom layout work. */
	protected Map<View, Viewpos> createUpdatedLayout() {
		return new HashMap<View, Viewpos>();
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// get access to the local cache of the layout -- this is a quick operation
		Map<View, Viewpos> child_to_viewpos = null;
		synchronized (this) {
			// When the bounds have changed, the layout is rebuilt on the UI thread while holding
			// the lock. This replaces any result posted by updateLayout.
			if (changed || this.child_to_viewpos == null) {
				this.child_to_viewpos = createUpdatedLayout();
			}
			child_to_viewpos = this.child_to_viewpos;
		}
		// update each valid child's values
		for (int ichild=0; ichild < getChildCount(); ichild++) {
			View child = this.getChildAt(ichild);
			Viewpos pos = child_to_viewpos.get(child);
			if ((pos != null) && (pos.rect != null)) {
				Rect rect = pos.rect;
				// Each child is measured to exactly its rect before layout, so it fills the given
				// bounds.
				child.measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
				child.layout(rect.left, rect.top, rect.right, rect.bottom);
			}
		}
		onPostLayout(child_to_viewpos);
	}
	
	/** Called after children have been layed-out.  Subclasses may wish to implement effects/animations/etc.*/
	protected void onPostLayout(Map<View, Viewpos> child_to_viewpos) {
	}
	
	/** Perform an asynchronous update of the layout. This includes creating
	 * the new layout and then updating onto the thread. */
	public void updateLayout() {
		// this part is the async call 
		Map<View, Viewpos> child_to_viewpos = createUpdatedLayout();
		synchronized (this) {
			this.child_to_viewpos = child_to_viewpos;
		}
		post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
	}

	/** A very simple class to hold the layout (sets the view to the X/Y/W/H
	 * that was specified. */
	public static class Viewpos {
		public final Rect rect;
		public Viewpos(Rect rect) {
			// The given Rect is stored as is, so later changes to it alter this position.
			this.rect = rect;
		}
		
		public Viewpos(int left, int top, int right, int bottom) {
			this.rect = new Rect(left, top, right, bottom);
		}
	}
	
}
