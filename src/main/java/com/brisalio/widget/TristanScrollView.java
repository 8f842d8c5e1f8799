/*
 * Runs every registered scroll listener whenever the scroll view computes its scroll, and shifts
 * each child's padding when a TranslucentHeaderLayout reports new content insets. Listeners are
 * held through weak references, so this view never keeps one alive; a caller must keep its own
 * strong reference or the entry is dropped the next time listeners are run. When a child is added
 * while the direct parent is a TranslucentHeaderLayout, that layout is asked to record the child's
 * starting padding.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class TristanScrollView extends ScrollView implements ScrollHost, TranslucentHeaderLayout.IContentInsetListener {

	/**
	 * A linked list, so entries can be unlinked cheaply through an iterator while walking it.
	 */
	private List<WeakReference<OnScrollListener>> listeners = Lists.newLinkedList();

	public TristanScrollView(Context context) {
		super(context);
	}

	public TristanScrollView(Context context, AttributeSet attrs){
		super(context,attrs);
	}

	public TristanScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// Walks with an explicit iterator so that entries whose listener has been
		// garbage-collected can be removed mid-loop.
		Iterator<WeakReference<OnScrollListener>> iterator = listeners.iterator();
		while(iterator.hasNext()) {
			WeakReference<OnScrollListener> weakListener = iterator.next();
			OnScrollListener listener = weakListener.get();
			if(listener != null) {
				listener.onScroll(this);
			} else {
				iterator.remove();
			}
		}
	}

	@Override
	public void addOnScrollListener(OnScrollListener listener) {
		listeners.add(new WeakReference<OnScrollListener>(listener));
	}

	@Override
	public void removeOnScrollListener(OnScrollListener listener) {
		// Matches by identity, so every entry holding this same instance is removed, duplicates
		// included; cleared entries are left for computeScroll to prune.
		Iterator<WeakReference<OnScrollListener>> iterator = listeners.iterator();
		while(iterator.hasNext()) {
			WeakReference<OnScrollListener> weakListener = iterator.next();
			if(weakListener.get() == listener) {
				iterator.remove();
			}
		}
	}

	@Override
	public void onContentInsetsChanged(TranslucentHeaderLayout layout, Rect insetsOld, Rect insetsNew) {
		// Update the padding of every child view for the new insets.
		for(int i = 0; i < this.getChildCount(); i++) {
			TranslucentHeaderLayout.updatePadding(getChildAt(i), insetsOld, insetsNew);
		}
	}

	/**
	 * If the parent is a TranslucentHeaderLayout, save off the initial padding of the added view
	 * for later use.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// Checked at the time of the add only; if there is no parent yet, no starting padding is
		// recorded.
		if(getParent() instanceof TranslucentHeaderLayout) {
			((TranslucentHeaderLayout) getParent()).setInitialPadding(child);
		}
	}

}
