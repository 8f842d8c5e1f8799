/*
 * Builds fold animations for a run of views. Each of the first countAccordionViews views is
 * squashed into a trapezoid whose narrow edge alternates between top and bottom, and it also
 * slides vertically by the summed natural height of the folded views before it. Later views only
 * slide. One shared listener per applyToViews call maps each started animation to its view. It
 * reports each view's start and end to the delegate, then calls onAccordionFinished once its map
 * is empty. The squash is a Matrix built by setPolyToPoly from the view's rectangle to a trapezoid
 * whose height scales with animation progress.
 */
package com.brisalio.component;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import java.util.HashMap;
import java.util.Iterator;

public class AccordionFoldAnimation extends Animation {
    /**
     * xOffsetFull is the inset of the narrow edge on each side when fully folded; widthFull and
     * heightFull are filled in by initialize from the view's size.
     */
    private int xOffsetFull, widthFull, heightFull;
    private boolean stretchTop, expanding;

    /**
     * The corners of the view's unfolded rectangle, built once in initialize and reused on every
     * frame by applyTransformation.
     */
    private float[] srcPoly;
    
    public static interface Delegate {
    	/**
    	 * For a folded view, ACCORDION_BOTTOM is reported when its top edge is narrowed and
    	 * ACCORDION_TOP when its bottom edge is; ACCORDION_MOVING marks views that only translate.
    	 */
    	public static enum AccordionAnimationState {
    		ACCORDION_TOP,
    		ACCORDION_BOTTOM,
    		ACCORDION_MOVING
    	}
    	public void onAccordionStartedForView(View view, Delegate.AccordionAnimationState state);
    	public void onAccordionFinishedForView(View view, Delegate.AccordionAnimationState state);
    	/**
    	 * Called after every animation registered with one listener has ended.
    	 */
    	public void onAccordionFinished();
    }
    
    /**
     * Builds the full-size source rectangle on each call, then maps it like the per-frame version.
     */
    public static void matrixAccordion(Matrix m, float pct, int xOffset, boolean isTop, int width, int height) {
        float[] srcPoly = new float[] {
                0.0f, 0.0f,
                0.0f, height,
                width, height,
                width, 0.0f
        };
        matrixAccordion(m, pct, xOffset, isTop, width, height, srcPoly);
    }
    
    /**
     * pct runs from 0 (flat) to 1 (full). Height grows with pct while the inset shrinks: with
     * heightFull 100, xOffsetFull 40 and pct 0.25, height is 25 and xOffset is 30. Points go
     * top-left, bottom-left, bottom-right, top-right, in the same order as srcPoly, so
     * setPolyToPoly pairs each corner with its match.
     */
    private static void matrixAccordion(Matrix m, float pct, int xOffsetFull, boolean stretchTop, int widthFull, int heightFull, float[] srcPoly) {
        float height = heightFull * pct;
        float xOffset = xOffsetFull * (1.0f - pct);
        
        float[] dstPoly;
        // stretchTop pulls both top corners in by xOffset; otherwise the bottom corners are pulled
        // in, giving the zigzag between alternating views.
        if (stretchTop)
        {
            dstPoly = new float[] {
                xOffset, 0.0f,
                0.0f, height,
                widthFull, height,
                widthFull - xOffset, 0.0f
            };
        }
        else
        {
            dstPoly = new float[] {
                0.0f, 0.0f,
                xOffset, height,
                widthFull - xOffset, height,
                widthFull, 0.0f
            };
        }
                
        boolean success = m.setPolyToPoly(srcPoly, 0, dstPoly, 0, 4);
        // setPolyToPoly reports false when it cannot compute a mapping; scaling to zero then draws
        // the view as nothing instead of leaving an unmapped matrix.
        if (!success)
        {
            // Hide the view if the mapping fails
            m.setScale(0.0f, 0.0f);
        }

    }

    
    /**
     * Private, so instances are only created by applyToViews, which supplies the alternating
     * stretchTop.
     */
    private AccordionFoldAnimation(int xOffsetFull, boolean stretchTop, boolean expanding) {
    	this.xOffsetFull = xOffsetFull;
        this.stretchTop = stretchTop;
        this.expanding = expanding;
    }
    
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        // Called by the framework with the animated view's size before the first frame, so the
        // sizes used by applyTransformation are the view's own.
        heightFull = height;
        widthFull = width;
        srcPoly = new float[] {
                0.0f, 0.0f,
                0.0f, heightFull,
                widthFull, heightFull,
                widthFull, 0.0f
        };
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float pct = interpolatedTime;
        // Collapsing plays the same shape in reverse, from full height down to flat.
        if (!expanding) {
            pct = 1-interpolatedTime;
        }
        
        AccordionFoldAnimation.matrixAccordion(t.getMatrix(), pct, xOffsetFull, stretchTop, widthFull, heightFull, srcPoly);
    }
    
    
    // An easy-to-use class that implements Iterator<View> over the children
    // of a ViewGroup, starting at a given index
    public static class ViewGroupIterator implements Iterator<View> {
    	private ViewGroup viewgroup;
    	/**
    	 * Index of the child last returned by next(); it starts one before indexStart so the first
    	 * next() returns child indexStart.
    	 */
    	private int iview;

    	public ViewGroupIterator(ViewGroup viewgroup, int indexStart) {
    		this.viewgroup = viewgroup;
    		this.iview = indexStart - 1;
    	}

    	@Override
    	public boolean hasNext() {
    		// Reads the child count on every call, so children removed through remove() are taken
    		// into account.
    		return iview + 1 < viewgroup.getChildCount();
    	}

    	@Override
    	public View next() {
    		iview++;
    		return viewgroup.getChildAt(iview);
    	}

    	@Override
    	public void remove() {
    		// Removing shifts later children down by one; stepping iview back makes the next call
    		// to next() return the child that moved into this slot.
    		viewgroup.removeViewAt(iview);
    		iview--;
    	}
        
        /**
         * Each iterator() call creates a fresh iterator from index, so the Iterable can be looped
         * over more than once.
         */
        public static Iterable<View> iterable(final ViewGroup group, final int index) {
        	return new Iterable<View>() {
        		@Override 
        		public Iterator<View> iterator() {
        			return new ViewGroupIterator(group, index);
        		}
        	};
        }
    	
    }
    
    
    /**
     * Views are handled in iteration order, and viewHeightTotal holds the measured height of the
     * folded views already handled. For example, with heights 50 and 30 and countAccordionViews 2,
     * view 0 moves by 0 and is ACCORDION_TOP. View 1 moves by 50 and is ACCORDION_BOTTOM. Any
     * later view moves by 80. When expanding, each view slides down from -viewHeightTotal to its
     * place; when collapsing, it slides up to -viewHeightTotal.
     */
    public static void applyToViews(long duration, int xOffsetFull, boolean expanding, Iterable<View> views, int countAccordionViews, Delegate delegate) {
 
        int viewHeightTotal = 0;
        boolean stretchTop = false;
    	// One listener is shared by every view in this call, so its onAccordionFinished fires only
    	// after the last of them ends.
    	AccordionFoldAnimation.AccordionListener listener = new AccordionFoldAnimation.AccordionListener(delegate, !expanding);
        
        int iview = 0;
        
    	for (View view : views) {
    		boolean isAccordionned = iview < countAccordionViews;
    		AnimationSet animation = new AnimationSet(true);
    		if (isAccordionned) {
    			AccordionFoldAnimation animationFold = new AccordionFoldAnimation(xOffsetFull, stretchTop, expanding);
            	animation.addAnimation(animationFold);
    		}                
            if (expanding) {
            	animation.addAnimation(new TranslateAnimation(0, 0, -viewHeightTotal, 0));
            }
            else {
            	animation.addAnimation(new TranslateAnimation(0, 0, 0, -viewHeightTotal));
            }
            // Filling before and after keeps the first-frame transform in place until the start
            // and the last-frame transform after the end, so collapsed views stay folded.
            animation.setFillBefore(true);
            animation.setFillAfter(true);
            animation.setDuration(duration);
            
            Delegate.AccordionAnimationState state;
            if (isAccordionned) {
            	if (stretchTop) {
                	state = Delegate.AccordionAnimationState.ACCORDION_BOTTOM;
            	}
            	else {
                	state = Delegate.AccordionAnimationState.ACCORDION_TOP;
            	}
            }
            else {
            	state = Delegate.AccordionAnimationState.ACCORDION_MOVING;
            }
            // This also starts the animation on the view.
            listener.addAnimationToView(animation, view, state);
            if (isAccordionned) {
            	stretchTop = !stretchTop;
	            // Width is held to the laid-out width and height is UNSPECIFIED, so this yields the
	            // view's natural height at that width.
	            int widthSpec = view.getWidth() > 0 ? View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY) : 0;
	            view.measure(widthSpec, 0);
	            // Only folded views add to the total, so every view after them moves by the same
	            // amount.
	            viewHeightTotal += view.getMeasuredHeight();
            }
            
            iview++;
        }

    }
    
    /**
     * Animates the group's children from indexStart to the last child.
     */
    public static void applyToViews(long duration, int xOffsetFull, boolean expanding, ViewGroup viewgroup, int indexStart, int countAccordionViews, Delegate delegate) {
    	applyToViews(duration, xOffsetFull, expanding, ViewGroupIterator.iterable(viewgroup, indexStart), countAccordionViews, delegate);
    }


    
    private static class AccordionListener implements Animation.AnimationListener {
        
    	private static class ViewHolder {
        	public View view;
        	public Delegate.AccordionAnimationState state;
        }
        
        /**
         * Each entry is removed when its animation ends, so an empty map means every animation
         * started through this listener has finished.
         */
        private HashMap<Animation, ViewHolder> animation_to_view;
        private Delegate delegate;
        private boolean hideOnComplete;
        
        
        public AccordionListener(Delegate delegate, boolean hideOnComplete) {
        	this.delegate = delegate;
            this.hideOnComplete = hideOnComplete;
            animation_to_view = new HashMap<Animation, ViewHolder>();
            
        }

        public void addAnimationToView(Animation animation, View view, Delegate.AccordionAnimationState state) {
        	// The listener is attached before startAnimation so that onAnimationStart is delivered
        	// to it.
        	animation.setAnimationListener(this);
        	ViewHolder viewholder = new ViewHolder();
        	viewholder.view = view;
        	viewholder.state = state;
            animation_to_view.put(animation, viewholder);
        	view.startAnimation(animation);
        }

        public void onAnimationStart(Animation animation) {
            ViewHolder viewholder = animation_to_view.get(animation);
        	if (delegate != null) {
        		delegate.onAccordionStartedForView(viewholder.view, viewholder.state);
        	}
        }
        
        public void onAnimationRepeat(Animation animation) {

        }
        
        public void onAnimationEnd(Animation animation) {
            ViewHolder viewholder = animation_to_view.get(animation);
            if (delegate != null) {
            	delegate.onAccordionFinishedForView(viewholder.view, viewholder.state);
            }
        	animation_to_view.remove(animation);
        	if (animation_to_view.size() == 0) {
        		if (delegate != null) {
            		delegate.onAccordionFinished();
        		}
        	}
        }       
    }
    
}
