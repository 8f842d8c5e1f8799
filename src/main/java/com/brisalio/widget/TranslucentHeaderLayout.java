package com.brisalio.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * This class represents a container layout that is intended to hold a ScrollView or other descendant of ViewGroup
 * as its first child. Child views beyond the first are overlays; those with top, bottom, left or right gravity
 * (or no gravity, treated as top-left) define content insets for the first child. Centered or filling overlays
 * add no inset.
 */
public class TranslucentHeaderLayout extends FrameLayout {

	/**
	 * Receives the previous and the new insets. The new Rect becomes the stored insets once the
	 * callbacks return.
	 */
	public interface IContentInsetListener {
		void onContentInsetsChanged(TranslucentHeaderLayout parent, Rect oldInsets, Rect contentInsets);
	}
	
	private IContentInsetListener listener;
	private Rect contentInsets = null;
	private boolean updateInsets = false; 

    public TranslucentHeaderLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TranslucentHeaderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TranslucentHeaderLayout(Context context) {
		super(context);
	}

	public void setContentInsetListener(IContentInsetListener listener) {
		this.listener = listener;
	}
    
    public void setUpdateInsets(boolean value) {
    	updateInsets = value;
    }
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        Rect contentInsets = new Rect();

        // We skip the first child which will hold the target (such as a ScrollView)
        for (int i = 1; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            // INVISIBLE overlays still count toward the insets; only GONE ones are skipped.
            if (child.getVisibility() != GONE) {
                // Overlays are measured before the first child so their sizes are known as insets
                // when the first child is measured.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                
                // If child fills the window horizontally, just skip the gravity check, nothing is hit
                if (lp.width != LayoutParams.FILL_PARENT) {
                	// FILL_HORIZONTAL matches no case and adds no inset.
                	switch ((lp.gravity == -1 ? Gravity.NO_GRAVITY : lp.gravity) & Gravity.HORIZONTAL_GRAVITY_MASK) {
                	case Gravity.CENTER_HORIZONTAL:
                		break;
                	case Gravity.LEFT:
                	case Gravity.NO_GRAVITY:
                		contentInsets.left = Math.max(contentInsets.left, child.getMeasuredWidth());
                		break;
                	case Gravity.RIGHT:
                		contentInsets.right = Math.max(contentInsets.right, child.getMeasuredWidth());
                		break;
                	}
                }

                // If child fills the window vertically, just skip the gravity check
                if (lp.height != LayoutParams.FILL_PARENT) {
                	switch ((lp.gravity == -1 ? Gravity.NO_GRAVITY : lp.gravity) & Gravity.VERTICAL_GRAVITY_MASK) {
                	case Gravity.CENTER_VERTICAL:
                		break;
                	case Gravity.TOP:
                	case Gravity.NO_GRAVITY:
                		// Each side keeps the largest overlay, not a sum: top bars of 48 and 56
                		// pixels give a top inset of 56.
                		contentInsets.top = Math.max(contentInsets.top, child.getMeasuredHeight());
                		break;
                	case Gravity.BOTTOM:
                		contentInsets.bottom = Math.max(contentInsets.bottom, child.getMeasuredHeight());
                		break;
                	}
                }
            }
        }

        if (getChildCount() > 0) {
	        View child = getChildAt(0);
	        
	        // Insets are applied on the first measure, and on every measure while updateInsets is set
	        if (updateInsets || this.contentInsets == null) {
	        	if (this.contentInsets == null)
	        		this.contentInsets = new Rect();
	        	// On the first measure the old insets are an empty Rect. Without updateInsets,
	        	// later changes are computed but never stored or passed on.
	        	if (child instanceof IContentInsetListener)
	        		((IContentInsetListener) child).onContentInsetsChanged(this, this.contentInsets, contentInsets);
	        	if (listener != null)
	        		listener.onContentInsetsChanged(this, this.contentInsets, contentInsets);
	
	        	// If there was no listener and the child doesn't have a callback then change the padding
	        	if (listener == null && !(child instanceof IContentInsetListener))
	        		updatePadding (child, this.contentInsets, contentInsets);
	        	this.contentInsets = contentInsets;
	        }
	        
	        measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
	        // Overlays never add to this layout's size; only the first child counts.
	        maxWidth = child.getMeasuredWidth();
	        maxHeight = child.getMeasuredHeight();
        }

        // Account for padding too
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();

        // Check against our foreground's minimum height and width
        final Drawable drawable = getForeground();
        if (drawable != null) {
            Rect padding = new Rect();
            if (drawable.getPadding(padding)) {
                maxWidth += padding.left + padding.right;
                maxHeight += padding.top + padding.bottom;
            }
        }

        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        if (drawable != null) {
            maxHeight = Math.max(maxHeight, drawable.getMinimumHeight());
            maxWidth = Math.max(maxWidth, drawable.getMinimumWidth());
        }

        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));
    }

	/**
	 * Applies only the difference. Padding 10 with old top inset 48 and new 56 becomes 18, so
	 * repeated measures do not accumulate.
	 */
	public static void updatePadding(View view, Rect insetsOld, Rect insetsNew) {
		view.setPadding(
			view.getPaddingLeft() - insetsOld.left + insetsNew.left,
			view.getPaddingTop() - insetsOld.top + insetsNew.top,
			view.getPaddingRight() - insetsOld.right + insetsNew.right,
			view.getPaddingBottom() - insetsOld.bottom + insetsNew.bottom);
	}
	
	public void setInitialPadding (View view) {
		// Adds the full current insets. contentInsets is null until the first measure, so call
		// this after it.
		updatePadding(view, new Rect(), contentInsets);
	}

}
