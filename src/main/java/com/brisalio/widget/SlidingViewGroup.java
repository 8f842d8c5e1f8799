package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/*
 * SlidingViewGroup lets you toggle between a "front" view (kept at a fixed position using 'fill_parent'),
 * or an "under" view (using 'wrap_content' or explicit positioning).  Swiping with the finger should trigger
 * the 'under' view.  Note the delegate is responsible for filling and styling the 'under' views as needed.
 * 
 * You should use this class by setting a delegate with setDelegate(), then calling slideToRevealSide() or
 * hideFrontCompletely() as appropriate.
 * 
 * Dependencies
 * 
 *  R.dimen.drag_distance_activate
 *  R.dimen.fling_velocity_activate
 */
public class SlidingViewGroup extends FrameLayout implements GestureDetector.OnGestureListener {
	/**
	 * Generic interface for queries to the delegate.
	 *
	 */
	public interface Delegate {
		/** Return a view to reveal for the given side. */
		View sliderViewToReveal(SlidingViewGroup slider, Side side, Object info);
		/** Returns true if swipe gesture support is desired for the passed view. */
		boolean sliderShouldListenForSwipeGestures(SlidingViewGroup slider, Side side);
		/** Callback after a slide has completed. */
		void onSlideComplete(SlidingViewGroup slider, Side side, boolean hideForeground, Object info);
		/** Returns docked shadows for the specified side.  Return 0 for no shadow. */
		int sliderResourceIdForFrontShadow(SlidingViewGroup slider, Side side);
	}
	/** Only needed if you need to know about the front view sliding. */
	public interface PositionDelegate extends Delegate {
		/** Called whenever the front view is moved.  */
		void onFrontViewMoved(SlidingViewGroup slider, View front_view, int new_x);
	}

	/**
	 * Durations are in milliseconds: the long one for full slides, the short one for snapping back
	 * after a drag and for hiding the front completely.
	 */
	private long K_SLIDE_DURATION = 250;
	private long K_SMALL_SLIDE_DURATION = 100;
	private Delegate delegate = null;
	private View frontView = null;
	private ImageView frontViewCache = null;
	private View underView = null;
	private ImageView shadowLeft = null;
	private ImageView shadowRight = null;
	private Side sideShowing = Side.FRONT;
	private Side sideRevealingWithGesture = Side.FRONT;
	private boolean frontHidden = false;
	private android.view.GestureDetector gestureDetector;
	private boolean childTouchEventsDisabled = false;
	private boolean dontShowEmptySpace = false;
	/**
	 * Pixels of the front view left showing when a side is revealed. For a width of 480 and a
	 * margin of 50, revealing LEFT moves the front to x=430 and revealing RIGHT moves it to
	 * x=-430.
	 */
	private	int slideMargin = 50;

	public SlidingViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlidingViewGroup(Context context) {
		super(context);
		init();
	}

	public SlidingViewGroup(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init() {
		// Create the gesture detector
		gestureDetector = new GestureDetector(this);
	}
	/**
	 * Requires a non-null delegate. A resource id of 0 or less adds no view and returns null, so
	 * every later use of the shadows checks for null.
	 */
	private ImageView addShadowImage(Side side) {
		int resid = delegate.sliderResourceIdForFrontShadow(this, side);
		ImageView imgv = null;
		// add this image if we have it
		if (resid > 0) {
			imgv = new ImageView(getContext());
			imgv.setImageResource(resid);
			imgv.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(imgv, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		return imgv;
	}
	public Side getSideShowing() {
		return sideShowing;
	}
	/** Set the delegate.  This is your opportunity to create the view. */
	public void setDelegate(Delegate delegate) {
		// This also detaches the under view and any cache image, so the cache is added again
		// below, after the front view so it draws over it.
		removeAllViews();
		this.delegate = delegate;
		if (delegate != null) {
			// create the shadow views
			shadowLeft = addShadowImage(Side.LEFT);
			shadowRight = addShadowImage(Side.RIGHT);
			frontView = delegate.sliderViewToReveal(this,  Side.FRONT, null);
			addView(frontView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			if (frontViewCache != null) {
				// the user has set up a cache, so let's put it in place
				addView(frontViewCache, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			// A new delegate always starts with the front showing and no gesture in progress.
			sideShowing = Side.FRONT;
			sideRevealingWithGesture = Side.FRONT;
			frontHidden = false;
		}
	}
	/** this version also clears all views from the given outside parent */
	public void setDelegate(Delegate delegate, ViewGroup shadow_parent) {
		removeAllViews();
		// shadow_parent must not be null.
		shadow_parent.removeAllViews();
		this.delegate = delegate;
		if (delegate != null) {
			// create the shadow views
			shadowLeft = addShadowImage(Side.LEFT);
			shadowRight = addShadowImage(Side.RIGHT);
			frontView = delegate.sliderViewToReveal(this,  Side.FRONT, null);
			addView(frontView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			if (frontViewCache != null) {
				// the user has set up a cache, so let's put it in place
				addView(frontViewCache, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			sideShowing = Side.FRONT;
			sideRevealingWithGesture = Side.FRONT;
			frontHidden = false;
		}
	}
	/** if true, then we won't allow sliding of the 'under' views inwards.
	 * (so for example you won't see whitespace from an under view tha was otherwise smaller than the screen) */
	public void setDontShowEmptySpace(boolean f) {
		dontShowEmptySpace = f;
	}
	/** If enabled, all outgoing animations will be proxied by a rendered bitmap instead
	 * of by the actual "front" view.  This is useful when front view content is complex (e.g.
	 * a WebView with 1000's of objects) and you expect multiple transitions.  */
	public void setFrontCacheEnabled(boolean f) {
		// Views are attached or detached here only once a delegate exists. Otherwise setDelegate
		// adds the cache when it builds the children.
		if ((f == false) && (frontViewCache != null)) {
			if (delegate != null) {
				removeView(frontViewCache);
			}
			frontViewCache = null;
		} else if ((f == true) && (frontViewCache == null)) {
			frontViewCache = new ImageView(getContext());
			// The cache stays GONE until a slide away from the front captures a bitmap into it.
			frontViewCache.setVisibility(View.GONE);
			if (delegate != null) {
				addView(frontViewCache, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
		}
	}
	/** Set the horizontal distance that must be exposed on a right/left slide, 0 means view is swiped completely. **/
	public void setSlideMargin(int pix) {
		slideMargin = pix;
	}
	public int getSlideMargin() {
		return slideMargin;
	}
	/** Copies the front view contents into the image cache.
	 * Use this when you are about to perform a transition such that the front view
	 * is almost certainly about to be hidden. */
	private void showCachedFront(boolean doit) {
		// This does nothing unless both the front view and the cache exist. Passing false releases
		// the bitmap and the front view's drawing cache.
		if ((frontView != null) && (frontViewCache != null)) {
			if (doit) {
				frontView.buildDrawingCache();
				Bitmap bitmap = frontView.getDrawingCache();
				frontViewCache.setImageBitmap(bitmap);
				frontViewCache.setVisibility(View.VISIBLE);
			} else {
				frontViewCache.setImageBitmap(null);
				frontView.destroyDrawingCache();
				frontViewCache.setVisibility(View.GONE);
			}
		}
	}
	/** Build a view for the side and slide to it.  The view is not consumed
	 * or stored in any place.  (Albeit a reference to it will be sent to the delegate for positioning.) **/
	public void slideToRevealSide(Side side, Object info) {
		slideToRevealSide(side, info, true);
	}

	/** like slideToRevealSide, but with control of whether or not to animate. **/
	public void slideToRevealSide(Side side, Object info, boolean animated) {
		if (side != Side.FRONT) {
			assert underView == null;
			setUnderView(delegate.sliderViewToReveal(this, side, info));
		}
		if ((sideShowing == Side.FRONT) && (side != Side.FRONT)) {
			// this is our last chance to capture the front view contents
			showCachedFront(true);
		}
		// With a zero duration the move still goes through the animation listener, so the state
		// change and the delegate callback still happen later in a posted runnable.
		long duration = (animated) ? K_SLIDE_DURATION : 0;
		// the front view is never hidden completely here.
		animateSlide(side, duration, false, info);
	}

	/**
	 * This must not be called while the front is showing. If the front is already hidden, the
	 * delegate is called back at once, without any animation.
	 */
	public void hideFrontCompletely(Object info) {
		assert sideShowing != Side.FRONT;
    	if (frontHidden) {
    		// we're done, so just run the completion
    		delegate.onSlideComplete(this, sideShowing, true, info);
    	} else {
            // cache the content of the view
			showCachedFront(true);
    		animateSlide(sideShowing, K_SMALL_SLIDE_DURATION, true, info);
    	}
	}

	/**
	 * The under view is added and then every other child is raised above it. This keeps it lowest
	 * in drawing order, with the cache over the front view and the shadows on top.
	 */
	protected void setUnderView(View v) {
		if (underView != null) { removeView(underView); }
		underView = v;
		if (v != null) {
			addView(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// make sure the other guys wind up in front
			if (frontView != null) { frontView.bringToFront(); }
			if (frontViewCache != null) { frontViewCache.bringToFront(); }
			if (shadowLeft != null) { shadowLeft.bringToFront(); }
			if (shadowRight != null) { shadowRight.bringToFront(); }
		}
	}

	/** Return the x the front view should move to (given that it's not hidden) if it were to be reveading the given side. */
	protected int xFrontDestinationForSide(Side side) {
		// FRONT and any other side give x=0, the resting position.
		int x = 0;
		if (side == Side.LEFT) {
			x = getWidth() - slideMargin;
		} else if (side == Side.RIGHT) {
			x = -getWidth() + slideMargin;
		}
		return x;
	}
	
	/** Called at the beginning of animate slide, e.g. useful for disabling events/touches on inner views.
	 * Default implementation here disables all touch events from being propagated. **/
	protected void beginAnimateSlide() {
		// turn off all touches on the children.
		childTouchEventsDisabled = true;
	}
	
	/** Called at the finalization of a sliding animation.  Use this to re-enable touch events on the children. */
	protected void endAnimateSlide() {
		// turn back on the touches on the children.
		childTouchEventsDisabled = false;
		// do any share cleanup after building an 'under' view
		if (sideShowing == Side.FRONT) {
			// The under view is removed only when the slide ends on the front. While a side is
			// showing it stays attached.
			setUnderView(null);
		}
	}
	
	// finish the animation by moving to that view
	protected void animateSlide(final Side side, long durationMs, final boolean hideFront, final Object info) {
		if (hideFront) { assert (sideShowing != Side.FRONT); }
		beginAnimateSlide();
		int xFront;
		if (!hideFront) {
			xFront = xFrontDestinationForSide(side);
		} else {
			// Hiding moves the front a full width off the showing side: +width for LEFT, -width
			// otherwise, with no margin left visible.
			if (sideShowing == Side.LEFT) {
				xFront = getWidth();
			} else {
				xFront = -getWidth();
			}
		}
		// tell the position delegate so they can set up scaling and so on as desired
		if (delegate instanceof PositionDelegate) {
			((PositionDelegate)delegate).onFrontViewMoved(this, frontView, xFront);
		}
        // Only the front view's animation has a listener. The cache and shadows get their own
        // animations with the same delta and duration, so all of them move together.
        TranslateAnimation hideAnims = createFrontTranslateAnimation(xFront, durationMs);
        final int positionFront = xFront;
        hideAnims.setAnimationListener(new Animation.AnimationListener() {
        	public void onAnimationEnd(Animation arg0) {
        		post(new Runnable() {
        			public void run() {
        				// sideShowing changes only when the animation ends. Until then every touch
        				// is intercepted and dropped.
        				sideShowing = side;
        				frontHidden = hideFront;
        	            frontView.setAnimation(null);
        	            if (frontViewCache != null) {
        	            	frontViewCache.setAnimation(null);
        	            }
        	            if (shadowLeft != null) shadowLeft.setAnimation(null);
        	            if (shadowRight != null) shadowRight.setAnimation(null);
        	            // Measuring with exact sizes gives the shadows valid measured widths for
        	            // layoutFrontView.
        	            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        	            // The animations are cleared before the real layout is applied. Otherwise
        	            // the kept fill-after translation would be added on top of the new left,
        	            // doubling the offset.
        	            layoutFrontView(positionFront, getWidth(), getHeight());
        	            endAnimateSlide();
        	            if (sideShowing == Side.FRONT) {
        	            	// clear out the cached front
        	            	showCachedFront(false);
        	            }

        	            // now tell the delegate that as far as they are concerned - they are done now to
        	            delegate.onSlideComplete(SlidingViewGroup.this, side, hideFront, info);
        	        }
        		});
        	}
        	public void onAnimationRepeat(Animation arg0) {
        	}
        	public void onAnimationStart(Animation arg0) {
        	}
        });
        frontView.startAnimation(hideAnims);
        if (frontViewCache != null) {
        	frontViewCache.startAnimation(createFrontTranslateAnimation(xFront, durationMs));
        }
        if (shadowLeft != null) shadowLeft.startAnimation(createFrontTranslateAnimation(xFront, durationMs));
        if (shadowRight != null) shadowRight.startAnimation(createFrontTranslateAnimation(xFront, durationMs));
	}
	
	private TranslateAnimation createFrontTranslateAnimation(int xFront, long durationMs) {
		// The translation is relative to the current left, so a slide that starts from a drag uses
		// the remaining distance. With the front dragged to 200 and a LEFT target of 430, the
		// delta is 230.
		TranslateAnimation anim = new TranslateAnimation(0, xFront-frontView.getLeft(), 0, 0);
        anim.setDuration(durationMs);
        anim.setFillEnabled(true);
        // Fill-after holds the view at its end point until the posted runnable lays it out there.
        anim.setFillAfter(true);
        return anim;
	}
	
	/** Return the screen x position of the front view.  Useful because of the padding which may be added. */
    protected int screenXFrontView() {
        // Screen coordinates are used so the test can compare against getRawX, which includes any
        // offsets of this group.
        int frontLocation[] = new int[2];
        frontView.getLocationOnScreen(frontLocation);
        return frontLocation[0];
    }
	
	protected boolean isScreenXInFrontView(float screenX) {
        int boundStart = screenXFrontView();
        // Both edges count as inside the front view.
        return ((screenX >= boundStart) && (screenX <= boundStart + frontView.getWidth()));		
	}

	/* Respond to gestures.
	 * @see android.widget.FrameLayout#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting by default means children get no events while an animation is running.
		boolean consume = true;
		if (!childTouchEventsDisabled) {
			// With the front showing, the gesture detector decides: once it reports a scroll past
			// the threshold, the gesture is taken from the children.
			if (sideShowing == Side.FRONT) {
				consume = feedGestureDetector(ev);
			} else if ((ev.getAction() != MotionEvent.ACTION_DOWN) || !isScreenXInFrontView(ev.getRawX()) || (sideShowing == Side.FRONT)) {
				consume = super.onInterceptTouchEvent(ev);
			}
			// otherwise a touch-down inside the front view is kept by us while an under view is showing
		}
		return consume;
	}
	/* Respond to gestures.
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean consume = true;
		if (!childTouchEventsDisabled) {
			// A touch-down outside the front view returns false. The rest of that gesture is then
			// not delivered here.
			if ((ev.getAction() != MotionEvent.ACTION_DOWN) || isScreenXInFrontView(ev.getRawX())) {
				consume = feedGestureDetector(ev);
				// if we got a final touch-up event, consume that event and then manually 
				// call the up-drag!
				if (consume == false) {
					if (ev.getAction() == MotionEvent.ACTION_UP) {
			            onDragUp(ev);
					}
				}
			} else {
				consume = false;
			}
		}
        return consume;
	}
	/** Return true if event handling was consumed. */
	protected boolean feedGestureDetector(MotionEvent ev) {
		return gestureDetector.onTouchEvent(ev);
	}
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		// With the front showing, returning false on down leaves the down event with the children
		// until a scroll is recognised. With a side showing, the down is kept so the gesture follows.
		return (sideShowing != Side.FRONT);
	}
    /* (non-Javadoc)
     * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
     */
	@Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
    	boolean didConsume = false;
    	if (sideShowing != Side.FRONT) {
    		slideToRevealSide(Side.FRONT, null);
    		didConsume = true;
    	}
    	return didConsume;
    }

    @Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// dx is the total travel since the gesture began, in raw screen pixels. distanceX is the
		// step since the previous scroll and is positive when the finger moves left.
		float dx = e2.getRawX() - e1.getRawX();
		// are we allowed to listen to this gesture?
		boolean noshowLeft = false;
		boolean noshowRight = false;
		// figure out whether or not we can show the left/right views
		if ((sideShowing == Side.RIGHT) || ((sideShowing == Side.FRONT) && (!delegate.sliderShouldListenForSwipeGestures(this, Side.LEFT)))) {
			noshowLeft = true;
		}
		if ((sideShowing == Side.LEFT) || ((sideShowing == Side.FRONT) && (!delegate.sliderShouldListenForSwipeGestures(this, Side.RIGHT)))) {
			noshowRight = true;
		}
		boolean didConsume = true;
		// if we're on the front view, make sure we're travelling a distance
		if ((sideShowing == Side.FRONT) && (sideRevealingWithGesture == Side.FRONT) &&
				(Math.abs(dx) <= getResources().getDimensionPixelSize(R.dimen.drag_distance_activate) || (noshowLeft && noshowRight))) {
			// we can't start a drag action
			didConsume = false;
		}
		if (dontShowEmptySpace) {
			// This refuses moves that would pull the front further past its docked position,
			// exposing space beyond the edge of a narrow under view.
			if (((sideShowing == Side.RIGHT) && (dx < 0)) || ((sideShowing == Side.LEFT) && (dx > 0))) {
				didConsume = false;
			}
		}
		if (didConsume) {
			// For a front at 0 and a finger that moved 30 px right, distanceX is -30, so the new
			// left is 30.
			int positionPos = frontView.getLeft() - (int)distanceX;
			if ((noshowLeft) && (positionPos > 0)) {
				positionPos = 0;
			}
			if ((noshowRight) && (positionPos < 0)) {
				positionPos = 0;
			}
			if (sideShowing == Side.FRONT) {
				Side sideRevealing = sideRevealingWithGesture;
				if (positionPos < 0) {
					if (!noshowRight) {
						sideRevealing = Side.RIGHT;
					}
				} else if (positionPos > 0) {
					if (!noshowLeft) {
						sideRevealing = Side.LEFT;
					}
				}
				// An under view is asked for only when the direction changes. setUnderView
				// replaces any earlier one.
				if (sideRevealing != sideRevealingWithGesture) {
					// ask for the new guy to underview it until we don't need it
			    	setUnderView(delegate.sliderViewToReveal(this, sideRevealing, null));
					sideRevealingWithGesture = sideRevealing;
				}
			}
			// move it to this new place.
			layoutFrontView(positionPos, frontView.getWidth(), frontView.getHeight());
		}
		return didConsume;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean didConsume = true;
   		// if we're on the front view, make sure we're travelling a distance
		if ((sideShowing == Side.FRONT) && (sideRevealingWithGesture == Side.FRONT)) {
			// we can't start a drag action
			didConsume = false;
		}  else {
			// The dimension in pixels is compared directly with the fling velocity, in pixels per
			// second.
			if (Math.abs(velocityX) < getResources().getDimensionPixelSize(R.dimen.fling_velocity_activate)) {
				// if the velocity is too small to count as a flick, then it's an up event for us
				onDragUp(e2);
			} else {
				Side operativeSide;
				if (sideShowing == Side.FRONT) {
					operativeSide = sideRevealingWithGesture;
				} else {
					operativeSide = sideShowing;
				}
				boolean hide;
				// With LEFT revealed, the front sits to the right, so a leftward (negative) fling
				// returns to the front. The reverse holds for RIGHT.
				if (operativeSide == Side.LEFT) {
					hide = (velocityX < 0);
				} else {
					hide = (velocityX > 0);
				}
				// flinging back towards the front view hides the under view
				onDragFinished(hide);
			}
		}
		return didConsume;
	}
	protected void onDragUp(MotionEvent ev) {
		boolean hide = false;
		Side operativeSide;
		if (sideShowing == Side.FRONT) {
			operativeSide = sideRevealingWithGesture;
		} else {
			operativeSide = sideShowing;
		}
		// The subtraction and division are done in ints. For a width of 480 and a margin of 50,
		// centerX is 215: LEFT hides when the left edge is below 215, and RIGHT hides when the
		// right edge is above 265.
		float centerX = (getWidth() - slideMargin) / 2;
		if (operativeSide == Side.LEFT) {
			// if you release it with more that 1/2 of them showing, then you autoreveal
			hide = (frontView.getLeft() < centerX);
		} else if (operativeSide == Side.RIGHT) {
			hide = (frontView.getRight() > (centerX + slideMargin));
		}
		onDragFinished(hide);
	}

	protected void onDragFinished(boolean hide) {
		// Hiding goes through slideToRevealSide(FRONT), which builds no under view. The current
		// under view is removed when that slide ends.
		if (hide) {
			// animate the whole thing to hide
			slideToRevealSide(Side.FRONT, null);
		} else {
			// put it back
			if (sideShowing == Side.FRONT) {
				// sideShowing takes the gesture side at once, so the snap animation targets that
				// side's docked position.
				sideShowing = sideRevealingWithGesture;
			}
			animateSlide(sideShowing, K_SMALL_SLIDE_DURATION, false, null);
		}
		// set to front, because whatever we put up is the final state
		sideRevealingWithGesture = Side.FRONT;
	}
	
    /* Helper function - moves the front view, its cache and its shadows to the new position. */
    private void layoutFrontView(int left, int width, int height) {
    	// correct for bounds between -width and +width
    	if (left < -width) { left = - width; }
    	if (left > width) { left = width; }
    	if (frontView != null) {
    		frontView.layout(left, 0, left + width, height);
    	}
    	if (frontViewCache != null) {
    		frontViewCache.layout(left, 0, left + width, height);
    	}
    	if (shadowLeft != null) {
    		// The shadows sit flush against the outer edges of the front view, using measured
    		// widths, so they must be measured before this runs.
    		shadowLeft.layout(left - shadowLeft.getMeasuredWidth(), 0, left, height);
    	}
    	if (shadowRight != null) {
    		shadowRight.layout(left + width, 0, left + width + shadowRight.getMeasuredWidth(), height);
    	}
    	if (frontView != null) {
    		if (delegate instanceof PositionDelegate) {
    			// The position delegate is skipped while an animation is attached. animateSlide
    			// has already reported the destination, and the final layout reports it again once
    			// the animation is cleared.
    			if (frontView.getAnimation() == null) {
    				((PositionDelegate)delegate).onFrontViewMoved(this, frontView, left);
    			}
    		}
    	}
    }

    
    
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// The front keeps its current left, so a re-layout doesn't undo a drag or a docked slide.
		// The under view is placed at 0,0, using only positive layout sizes. MATCH_PARENT and
		// WRAP_CONTENT are negative, so they fall back to the full size.
		int width = right - left;
		int height = bottom - top;
		if (frontView != null) {
			layoutFrontView(frontView.getLeft(), width, height);
		}
		if (underView != null) {
			ViewGroup.LayoutParams lp = underView.getLayoutParams();
			if (lp.width > 0) {
				width = lp.width;
			}
			if (lp.height > 0) {
				height = lp.height;
			}
			underView.layout(0, 0, width, height);
		}
	}


	public enum Side {
		FRONT,
		LEFT,
		RIGHT,
	}
}
