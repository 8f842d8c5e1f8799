package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class TristanRelativeLayout extends RelativeLayout {

	/**
	 * These child params carry the host-centering options used in onLayout. checkLayoutParams
	 * requires every child to have this type.
	 */
	public static class LayoutParams extends RelativeLayout.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
		
		/**
		 * Id of View to center on
		 */
		private int alignCenterHost = 0;
		public int getAlignCenterHost() {
			return alignCenterHost;
		}
		public void setAlignCenterHost(int alignCenterHost) {
			this.alignCenterHost = alignCenterHost;
		}
		
		/**
		 * Anchor point on the view to center on: nw, n, ne, w, center, e, sw, s, se
		 */
		private String alignCenterHostAnchor = "center";
		public String getAlignCenterHostAnchor() {
			return alignCenterHostAnchor;
		}
		public void setAlignCenterHostAnchor(String alignCenterHostAnchor) {
			this.alignCenterHostAnchor = alignCenterHostAnchor;
		}
		
		/**
		 * Whether to include padding in the target host alignment
		 */
		private boolean alignIncludePadding = false;
		public boolean isAlignIncludePadding() {
			return alignIncludePadding;
		}
		public void setAlignIncludePadding(boolean alignIncludePadding) {
			this.alignIncludePadding = alignIncludePadding;
		}

		/**
		 * Whether to resize to the host view
		 */
		private boolean alignCenterResize = false;
		public boolean isAlignCenterResize() {
			return alignCenterResize;
		}
		public void setAlignCenterResize(boolean alignCenterResize) {
			this.alignCenterResize = alignCenterResize;
		}

		
		
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			
			TypedArray ta = c.obtainStyledAttributes(attrs, R.styleable.TristanRelativeLayout_Layout);
			int nAttrs = ta.getIndexCount();
			
			for (int i = 0; i < nAttrs; i++) {
				int attr = ta.getIndex(i);
				// alignIncludePadding has no case here, so it is only set through
				// setAlignIncludePadding.
				switch (attr) {
				case R.styleable.TristanRelativeLayout_Layout_layout_alignCenter:
					alignCenterHost = ta.getResourceId(attr, 0);
					break;
				case R.styleable.TristanRelativeLayout_Layout_layout_alignCenterPoint:
					alignCenterHostAnchor = ta.getString(attr);
					break;
				case R.styleable.TristanRelativeLayout_Layout_layout_alignCenterSize:
					alignCenterResize = ta.getBoolean(attr, false);
					break;
				}
			}
			ta.recycle();
			
		}

		public LayoutParams(android.view.ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(android.view.ViewGroup.MarginLayoutParams source) {
			super(source);
		}

	}

	/**
	 * Allows custom measurements; the default implementation just returns the input measures
	 */
	public static class Measurer {
		protected int widthMeasureSpec;
		protected int heightMeasureSpec;

		/**
		 * The base class passes the specs through unchanged. Subclasses override this and assign
		 * the two fields, which replace the specs given to RelativeLayout.
		 */
		public void calculateMeasurements(int viewWidthMeasureSpec,
				int viewHeightMeasureSpec) {
			widthMeasureSpec = viewWidthMeasureSpec;
			heightMeasureSpec = viewHeightMeasureSpec;
		}

		/**
		 * Return the new width measure spec
		 */
		public int getWidthMeasureSpec() {
			return widthMeasureSpec;
		}

		/**
		 * Return the new height measure spec
		 */
		public int getHeightMeasureSpec() {
			return heightMeasureSpec;
		}
	}

	/**
	 * ids of drawable resources whose intrinsic size overrides this layout's measured width and height
	 */
	private int id_drawable_width = 0;
	/**
	 * 0 means no override for that dimension.
	 */
	private int id_drawable_height = 0;

	/**
	 * Allows custom measurement
	 */
	private Measurer measurer = null;

	/**
	 * Allows after-layout operations
	 */
	private IOnPostLayoutListener layoutListener = null;

	public TristanRelativeLayout(Context context) {
		super(context);
	}
	
	public TristanRelativeLayout(Context context, AttributeSet attrs) {
		super(context,attrs);
		readAttributes(context, attrs);
	}
	
	public TristanRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TristanRelativeLayout);
		int nAttrs = ta.getIndexCount();
		
		for (int i = 0; i < nAttrs; i++) {
			int attr = ta.getIndex(i);
			switch (attr) {
			case R.styleable.TristanRelativeLayout_forceWidthToDrawable:
				id_drawable_width = ta.getResourceId(attr, 0);
				break;
			case R.styleable.TristanRelativeLayout_forceHeightToDrawable:
				id_drawable_height = ta.getResourceId(attr, 0);
				break;
			}
		}
		ta.recycle();
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Any other params type makes addView convert through generateLayoutParams, so the cast in
		// onLayout holds.
		return p instanceof LayoutParams;
	}
	
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}
	
	@Override
	protected android.view.ViewGroup.LayoutParams generateLayoutParams(
			android.view.ViewGroup.LayoutParams p) {
		// Relative-layout params keep their margins and rules; other types keep only width and
		// height.
		if (p instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams src = (RelativeLayout.LayoutParams) p;
			LayoutParams lp = new LayoutParams((ViewGroup.MarginLayoutParams) src);
			int[] rules = src.getRules();
			for (int i = 0; i < rules.length; i++) {
				lp.addRule(i, rules[i]);
			}
			lp.alignWithParent = src.alignWithParent;
			return lp;
		}
		return new LayoutParams(p);
	}
	
	public void setMeasurer(Measurer measurer) {
		this.measurer = measurer;
	}
	
	public void setOnPostLayoutListener(IOnPostLayoutListener listener) {
		layoutListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A measurer takes precedence, and the drawable attributes are then ignored.
		if (measurer != null) {
			measurer.calculateMeasurements(widthMeasureSpec, heightMeasureSpec);
			widthMeasureSpec = measurer.getWidthMeasureSpec();
			heightMeasureSpec = measurer.getHeightMeasureSpec();
		} else {
			Drawable widthDrawable = null;
			// The layout gets an exact width equal to the drawable's intrinsic width. A 320 px
			// wide image fixes the layout at 320 px whatever the parent offers.
			if (id_drawable_width != 0) {
				widthDrawable = getResources().getDrawable(id_drawable_width);
				int widthActual = widthDrawable.getIntrinsicWidth();

				widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthActual,
						MeasureSpec.EXACTLY);
			}

			Drawable heightDrawable = null;
			// When both ids match, the width drawable is reused instead of loading it again. When
			// both are 0 it is null, so the height is not overridden.
			if (id_drawable_height != id_drawable_width) {
				if (id_drawable_height == 0) {
					heightDrawable = null;
				} else {
					heightDrawable = getResources().getDrawable(id_drawable_height);
				}
			} else {
				heightDrawable = widthDrawable;
			}

			if (heightDrawable != null) {
				int heightActual = heightDrawable.getIntrinsicHeight();

				heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightActual,
						MeasureSpec.EXACTLY);
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The normal RelativeLayout pass runs first. Children with a center host are then moved,
		// overriding the position it gave them.
		super.onLayout(changed, l, t, r, b);

		// Format children using their associated central layout param view
		int childCount = getChildCount();
		for(int i=0; i < childCount; i++) {
			View child = getChildAt(i);
			LayoutParams childLayout = (LayoutParams) child.getLayoutParams();
			if(childLayout.alignCenterHost != 0) {
				// The host's left and top are in its own parent's coordinates. These match the
				// child's only when both sit directly in this layout.
				View centerer = findViewById(childLayout.alignCenterHost);
				
				int childWidth = child.getWidth();
				int childHeight = child.getHeight();
				// Anchor letters: a leading n or s picks the top or bottom edge, and a trailing w
				// or e picks the left or right edge. Anything else centers that axis, so "ne" is
				// top-right and "center" is the middle.
				int parentLeft = centerer.getLeft();
				int parentTop = centerer.getTop();
				int parentWidth = centerer.getWidth();
				int parentHeight = centerer.getHeight();
				
				// Modify bounds if padding should be accounted for
				if(childLayout.alignIncludePadding) {
					parentLeft += centerer.getPaddingLeft();
					parentTop += centerer.getPaddingTop();
					parentWidth -= centerer.getPaddingLeft() + centerer.getPaddingRight();
					parentHeight -= centerer.getPaddingTop() + centerer.getPaddingBottom();
				}
				
				// Starting point for vertical axis
				if(childLayout.alignCenterHostAnchor.startsWith("n")) {
					// Nothing to do
				} else if(childLayout.alignCenterHostAnchor.startsWith("s")) {
					parentTop += parentHeight;
				} else {
					parentTop += parentHeight / 2;
				}
				
				// Starting point for horizontal axis
				if(childLayout.alignCenterHostAnchor.endsWith("w")) {
					// Nothing to do
				} else if(childLayout.alignCenterHostAnchor.endsWith("e")) {
					parentLeft += parentWidth;
				} else {
					parentLeft += parentWidth / 2;
				}
					
				// Resize the child to the host's bounds if requested
				if(childLayout.alignCenterResize) {
					// The child takes the host's size, adjusted for padding if requested, but it
					// is not re-measured. Its content keeps the earlier measurement.
					childWidth = parentWidth;
					childHeight = parentHeight;
				}

				// Apply anchored layout, but honor margins
				
				int nudgeVert = childLayout.topMargin - childLayout.bottomMargin;
				int nudgeHoriz = childLayout.leftMargin - childLayout.rightMargin;
				
				// The child's center lands on the anchor, shifted by its margins. With anchor
				// (200, 100), a 50x30 child and leftMargin 10, left = 200 - 25 + 10 = 185 and top
				// = 100 - 15 = 85. Opposite margins cancel.
				int childLeft = parentLeft - childWidth / 2 + nudgeHoriz;
				int childTop = parentTop - childHeight / 2 + nudgeVert;
				int childRight = childLeft + childWidth;
				int childBottom = childTop + childHeight;
				child.layout(childLeft, childTop, childRight, childBottom);
			}
		}

		// This runs after every child is placed, so the listener sees the final positions.
		if (layoutListener != null) {
			layoutListener.onPostLayout(this);
		}
	}

	/*
	 * Invoked against the view when its selected or pressed state changes.
	 * However, for containing views a method must be implmemented that listens
	 * for changes of the selected/pressed state of a child view and then
	 * notifies events to the containing view. This code enables the containing
	 * view to be appropriately redrawn when a contentview change state.
	 */
	private ChildStateChangeListener childStateChangeListener = null;

	public void setOnChildStateChangeListener(
			ChildStateChangeListener listener) {
		childStateChangeListener = listener;
	}

	@Override
	public void childDrawableStateChanged(View child) {
		super.childDrawableStateChanged(child);

		if (childStateChangeListener != null) {
			childStateChangeListener.onChildStateChange(child);
		}
	}

	public interface IOnPostLayoutListener {

		/**
		 * Called after layout completes
		 */
		abstract void onPostLayout(TristanRelativeLayout parent);

	}

	public interface ChildStateChangeListener {

		/**
		 * Called when the selected/pressed state of a particular child contentview changed.
		 */
		abstract void onChildStateChange(View child);
	}

}
