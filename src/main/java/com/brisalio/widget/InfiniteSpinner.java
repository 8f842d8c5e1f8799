package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * An infinite scrolling view that allows selection with a visually centered arrow.
 * 
 * The sizing and spacing of the items can be customized through {@link Config}.
 */
public class InfiniteSpinner extends ViewGroup implements GestureDetector.OnGestureListener
{
	/**
	 * Defines configuration settings for the spinner.
	 */
	public static class Config
	{
		/**
		 * Determines whether the spinner repeats the user-provided items to produce
		 * an infinitely scrolling spinner.
		 * @param spinner The spinner being configured.
		 * @return True if spinner repeats user-provided items; false otherwise.
		 */
		public boolean shouldRepeatItems(final InfiniteSpinner spinner)
		{
			/**
			 * Default implementation causes items to repeat infinitely.
			 */
			return true;
		}

		/**
		 * Convenience method to determine if the spinner is scrollable. If this method returns 
		 * false, the spinner does not handle touches.
		 * @param spinner - The spinner whose parameters are being determined
		 * @return - True if the spinner can be dragged to scroll through user options; false 
		 * otherwise.
		 */
		public boolean shouldScroll(final InfiniteSpinner spinner)
		{
			return true;
		}

		/**
		 * Defines whether the spinner automatically scrolls back to center the selected
		 * item after a drag, tap or fling.
		 * @param spinner The spinner being configured.
		 * @return True if the spinner automatically centers on the selected item; false otherwise.
		 */
		public boolean shouldAutoCenterOnSelectedItem(final InfiniteSpinner spinner)
		{
			/**
			 * Default implementation automatically centers on the currently selected item.
			 */
			return true;
		}

		/**
		 * Sets whether the spinner initially centers on the middle item.
		 * @param spinner The spinner being configured.
		 * @return True if the spinner initially centers on the nominal middle item; false
		 * otherwise.
		 */
		public boolean shouldInitiallySelectMiddleItem(final InfiniteSpinner spinner)
		{
			/**
			 * Default implementation does not initially select the middle item.
			 */
			return false;
		}

		/**
		 * Defines whether the spinner intercepts touches on all items, or only on the selected item.
		 * @param spinner The spinner being configured.
		 * @return True if the spinner intercepts touches on any item; false if it intercepts
		 * only touches on the currently selected item. 
		 */
		public boolean shouldAllowTouchesOnAllItems(final InfiniteSpinner spinner)
		{
			/**
			 * Default implementation intercepts only touches on the selected item.
			 */
			return false;
		}

		/**
		 * Retrieves the width of an item view.
		 * @param spinner The spinner being configured.
		 * @param index The index of the item for which a width should be determined.
		 * @param view The view being measured.
		 * @return The width to assign the item view.
		 */
		public int getItemWidth(final InfiniteSpinner spinner, final int index, final View view)
		{
			/**
			 * Default implementation returns the width of the view as measured after the measure
			 * pass.
			 */
			return view.getMeasuredWidth( );
		}

		/**
		 * Retrieves the width measure specification for a given view. The width is used in the view measuring
		 * pass and is passed to View.measure( ). This method can be used, for example, 
		 * to allow text views to wrap text at a maximum line width.
		 * @param spinner The spinner being configured.
		 * @param spinnerWidth The maximum spinner width based upon spinner size and padding values.
		 * @param index The index of the item being measured for width.
		 * @param view The view being measured.
		 * @return The size/mode constraint to apply for the view's measureWidth hinting parameter.
		 */
		public int getViewWidthMeasureSpec(final InfiniteSpinner spinner, final int spinnerWidth, int index, final View view)
		{
			/**
			 * Default implementation treats the spinner width as a maximum value.
			 */
			return MeasureSpec.makeMeasureSpec(spinnerWidth, MeasureSpec.AT_MOST);
		}

		/**
		 * Retrieves the initially selected item index, ranging from 0 (inclusive) 
		 * to itemCount (exclusive). Values outside this range select the first item.
		 * The value is ignored if shouldInitiallySelectMiddleItem( ) is true.
		 * 
		 * @param spinner - The spinner being configured.
		 * @return - The index of the item to initially select.
		 * @see Config#shouldInitiallySelectMiddleItem(InfiniteSpinner)
		 */
		public int initiallySelectedItem(final InfiniteSpinner spinner)
		{
			/**
			 * Default implementation returns the first item as the initially selected item. This item
			 * may be ignored if shouldInitiallySelectMiddleItem( ) is true.
			 */
			return 0;
		}
	}

	/**
	 * Declares the expected delegate actions.
	 */
	public interface Delegate
	{
		/**
		 * Retrieves the total number of items available. This value is independent of the infinite repetition
		 * capabilities.
		 * 
		 * @param spinner - The spinner being configured. 
		 * @return - The total number of distinct items.
		 */
		int getSpinnerItemCount(final InfiniteSpinner spinner);
		
		/**
		 * Retrieves a view to display an item, based on the index specified.
		 * 
		 * @param spinner - The spinner being configured, whose view is being requested.
		 * @param index - The index of the item to render.
		 * @return - A view to display the item at the specified index.
		 */
		View getSpinnerItemView(final InfiniteSpinner spinner, final int index);
		
		/**
		 * Callback on which an item is selected. 
		 * @param spinner - The spinner getting a new selection.
		 * @param index - The index of the new selection.
		 * @param selectedView - The view instance for the newly selected item. 
		 * This value is meant to be identical to the value that was
		 * returned by getSpinnerItemView( ) with corresponding index.
		 */
		void onSpinnerItemSelected(final InfiniteSpinner spinner, final int index, final View selectedView);
		
		/**
		 * Callback on which an item is unselected.
		 * @param spinner - The spinner getting a new selection.
		 * @param index - The index of the deselected item.
		 * @param deselectedView - The view instance for the newly deselected item.
		 */
		void onSpinnerItemDeselected(final InfiniteSpinner spinner, final int index, final View deselectedView);
	}


	/**
	 * In milliseconds, as Animation.setDuration takes.
	 */
	private static final long K_ANIMATION_DURATION = 200;	// Duration of animation routines.

	private Delegate delegate;	// Delegate to respond to spinner events.
	private Config config = new Config();	// Configuration object to control various aspects of the spinner.
	
	private ItemTag tagItemSelected;	// The tag for the item that is currently selected.

	/**
	 * Positive values place the selected view right of the center.
	 */
	private int xOffset;	// Amount of displacement from a centered item.
	private List<View> itemViews;	// The views backing each item.
	private GestureDetector dragDetector;	// Gestures used for dragging the spinner to a new selection.
	private int indexMiddle;	// The index of the item currently designated as centered.
	private int itemCount;	// The number of items.
	private boolean isIntercepting;	// Whether the spinner is currently intercepting touches.
	/**
	 * onFling checks this so a drag that already moved the selection does not also step.
	 */
	private boolean selectionHasChanged = false;	// Whether the selected item was changed since the last touch-down event.
	private int idDrawableWidth = 0;	// Drawable id used to determine default width, if supplied.
	private int idDrawableHeight = 0;	// Drawable id used to determine default height, if supplied.
	private Drawable drawableArrow = null;	// Drawable to render on top of the spinner.
	private int centerXOffset = 0;	// Horizontal offset of the spinner's center.
	private boolean arrowOnTop = true;	// Whether the arrow sits atop the spinner; using false, it's rendered on the bottom.
	private boolean animating = false;	// Whether animations are occurring.

	
	public InfiniteSpinner( final Context ctx )
	{
		super( ctx );
		init( );
	}

	public InfiniteSpinner( final Context ctx, final AttributeSet attrs )
	{
		super( ctx, attrs );
		initFromXML( attrs );
	}
	

	public InfiniteSpinner( final Context ctx, final AttributeSet attrs, final int defStyle ) 
	{
		super( ctx, attrs, defStyle );
		initFromXML( attrs );
	}



	private void initFromXML( final AttributeSet xmlAttrsSpinner )
	{
		final TypedArray attrs = getContext( ).obtainStyledAttributes( xmlAttrsSpinner, R.styleable.InfiniteSpinner );

		final int countAttrs = attrs.getIndexCount( );
		for( int iattr = 0; iattr < countAttrs; iattr++ )
		{
			final int attr = attrs.getIndex( iattr );
			switch( attr )
			{
			case R.styleable.InfiniteSpinner_forceWidthToDrawable:
				idDrawableWidth = attrs.getResourceId( attr, 0 );
				break;

			case R.styleable.InfiniteSpinner_forceHeightToDrawable:
				idDrawableHeight = attrs.getResourceId( attr, 0 );
				break;

			case R.styleable.InfiniteSpinner_centerXOffset:
				centerXOffset = attrs.getDimensionPixelOffset( attr, 0 );
				break;

			case R.styleable.InfiniteSpinner_arrowDrawable:
				final int idIndicator = attrs.getResourceId( attr, 0 );
				// A resource id of 0 means no arrow.
				if( idIndicator > 0 )
					drawableArrow = getContext( ).getResources( ).getDrawable( idIndicator );
				else
					drawableArrow = null;
				break;

			case R.styleable.InfiniteSpinner_arrowOnTop:
				arrowOnTop = attrs.getBoolean( attr, true );
				break;
			}
		}
		attrs.recycle( );

		init( );
	}



	private void init( )
	{
		itemViews = new ArrayList<View>( );
		dragDetector = new GestureDetector( getContext( ), this );
		setWillNotDraw( false );	// onDraw renders the arrow, also without a background.

		// Used until setDelegate. It reports no items, so the spinner stays empty.
		delegate = new Delegate( ) // Default delegate so as to prevent NPE.
		{
			@Override
			public View getSpinnerItemView( InfiniteSpinner spinner, int index )
			{
				return new View( getContext( ) );
			}

			@Override
			public int getSpinnerItemCount( InfiniteSpinner spinner )
			{
				return 0;
			}

			@Override
			public void onSpinnerItemSelected( InfiniteSpinner spinner, int index, View selectedView )
			{
			}

			@Override
			public void onSpinnerItemDeselected( InfiniteSpinner spinner, int index, View deselectedView )
			{
			}
		};
	}

	
	public void setDelegate( final Delegate delegate )
	{
		this.delegate = delegate;
		reloadData( );
	}
	
	public void setConfig( final Config config )
	{
		// Nothing is reloaded or laid out here; the new config applies from the next pass.
		this.config = config;
	}
	
	/**
	 * Requests a refresh of the spinner content. This causes spinner to query delegate about the 
	 * number of items available and clears all existing views. Requesting reloadData( ) will also 
	 * set the selected item to null, even if there are valid items.
	 */
	public void reloadData( )
	{
		// A null delegate counts as no items.
		if( delegate != null )
			this.itemCount = delegate.getSpinnerItemCount( this );
			
		else
			this.itemCount = 0;
	
		// With no selection, the next onLayout picks the initial item again.
		tagItemSelected = null;
		itemViews.clear( );
		removeAllViews( );
		
		requestLayout( );
	}


	/**
	 * Arbitrarily selects an item from the provided delegate.
	 * If item repetition is on, the nearer repetition of the item in either direction is selected.
	 * 
	 * @param iitemSelected - The index of the item to become selected.
	 */
	public void selectIndex( final int iitemSelected )
	{
		final ItemTag tagSelected;
		// Picks the nearer copy of the item, and ties go forward. Example with 10 items, current
		// [8,2] and target 1: backward -7, forward 3, so [1,3]. Without repetition or a current
		// selection, repetition 0 is used.
		if( config.shouldRepeatItems( this ) && tagItemSelected != null )
		{
			final int ditemForward;
			final int ditemBackward;
			if( iitemSelected >= tagItemSelected.index )
			{
				ditemForward = iitemSelected - tagItemSelected.index;
				ditemBackward = ditemForward - itemCount;
			}
			else
			{
				ditemBackward = iitemSelected - tagItemSelected.index;
				ditemForward = ditemBackward + itemCount;
			}

			if( Math.abs( ditemForward ) <= Math.abs( ditemBackward ) )
				tagSelected = tagItemSelected.add( ditemForward, itemCount );
			else
				tagSelected = tagItemSelected.add( ditemBackward, itemCount );
		}
		else
			tagSelected = new ItemTag( iitemSelected, 0 );

		// The target needs a view before changeSelection can look it up and measure the distance.
		ensureView( tagSelected, false );
		changeSelection( tagSelected );
		animateToZeroOffset( true );
	}

	
	/**
	 * Retrieves the index for the currently selected item or the value provided by the configuration object
	 * if no item is selected.
	 * @return The index of the currently selected item.
	 * @see Config#initiallySelectedItem(InfiniteSpinner)
	 */
	public int getSelectedIndex( )
	{
		// Before the first layout this returns Config's value as given, without the range check
		// onLayout applies.
		return tagItemSelected != null ? tagItemSelected.index : config.initiallySelectedItem( this );
	}


	/**
	 * Bounces the center view back to the center and replaces the views accordingly.
	 */
	private void animateToZeroOffset( final boolean shouldAnimate )
	{
		// Already centered, so there is nothing to animate and animating stays false.
		if( xOffset == 0 )
			return;

		// While this is set, onLayout skips cleanupViews, so views sliding into sight are not
		// removed mid-animation. Every view shares the listener, so the flag is cleared and a
		// layout requested as each view's animation ends.
		animating = true;

		cleanupViews( );
		ensureViewsToSelectItem( tagItemSelected, 0 );

		final int xAnimateOffset = xOffset;
		// Views are laid out at their final, centered places at once. The translate animation then
		// starts them at the old offset, so they appear to slide back.
		xOffset = 0;

		onLayout( true, getLeft( ), getTop( ), getRight( ), getBottom( ) );

		Animation.AnimationListener al = new Animation.AnimationListener( )
		{
			@Override
			public void onAnimationStart( Animation animation )
			{
			}

			@Override
			public void onAnimationRepeat( Animation animation )
			{
			}

			@Override
			public void onAnimationEnd( Animation animation )
			{
				animating = false;
				requestLayout( );
			}
		};
		// Both branches animate. The flag only picks the easing curve, and the fling path gets
		// plain deceleration.
		final BaseInterpolator interp = shouldAnimate ? new AccelerateDecelerateInterpolator( ) : new DecelerateInterpolator( );

		// Ensure that the views lose temporarily gained offset value.
		for( View view : itemViews )
		{
			final Animation animTranslate = new TranslateAnimation( xAnimateOffset, 0, 0, 0);
			animTranslate.setInterpolator( interp );

			animTranslate.setDuration( K_ANIMATION_DURATION );
			animTranslate.setAnimationListener( al );
			view.startAnimation( animTranslate );
		}
	}


	/**
	 * Selection method to change the item being currently displayed.
	 * 
	 * @param tagNew - The tag to become the newly selected tag. Selection behavior is undefined if tagNew is not found in itemViews.
	 */
	private void changeSelection( final ItemTag tagNew )
	{
		// A null tag, as from a tap that hit no view, does nothing, and so does reselecting the
		// current tag.
		if( tagNew != null && !tagNew.equals( tagItemSelected ) )
		{
			selectionHasChanged = true;

			// Adjust x offset for the change of selection.
			final int dxSelection;
			View viewNew = itemViews.get( itemViewIndexForTag( tagNew ) );
			// The new item is reported as selected before the old one is reported as deselected.
			// Both tags need views here, because the lookup result indexes itemViews directly.
			delegate.onSpinnerItemSelected( this, tagNew.index, viewNew );

			if( tagItemSelected == null )
				dxSelection = 0;
			else
			{
				dxSelection = distance( tagItemSelected, 0, tagNew, 0 );
				final View viewOld = itemViews.get( itemViewIndexForTag( tagItemSelected ) );
				delegate.onSpinnerItemDeselected( this, tagItemSelected.index, viewOld );
			}
			tagItemSelected = tagNew;

			// xOffset is the selected view's displacement from center. Adding the distance to the
			// new selection keeps every view where it was on screen; only a later recentring moves
			// them.
			xOffset += dxSelection;
		}
	}



	/**
	 * Retrieves the width of the view associated with the specified item, as supplied
	 * by the configuration object.
	 * 
	 * @param view - The view whose width is measured.
	 * @return - The width of the view in pixels.
	 */
	private int getWidthOfItem( final View view )
	{
		final ItemTag tagItem = getTag( view );
		return config.getItemWidth( this, tagItem.index, view );
	}


	/**
	 * Retrieves the tag associated with the given view. 
	 * 
	 * @param view - The view from which to obtain an ItemTag.
	 * @return - The tag associated with the view, if one exists; null otherwise.
	 */
	private static ItemTag getTag( final View view )
	{
		return view == null ? null : (ItemTag) view.getTag( R.id.spinner_item_tag );
	}


	/**
	 * Adds a view to an item based on its tag. 
	 * 
	 * @param tag - The tag to add to the view.
	 * @return - The view with the tag applied, if the tag is valid (e.g., shouldRepeatItems( ) is true or repetition is 0); null otherwise.
	 */
	private View addViewWithTag( final ItemTag tag )
	{
		View view;
		// Without repetition only repetition 0 exists. Other tags get no view, and callers treat
		// that as the end of the strip.
		if( !config.shouldRepeatItems( this ) && tag.repetition != 0 )
			view = null;

		else
		{
			view = delegate.getSpinnerItemView( this, tag.index );
			addView( view, new ViewGroup.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT ) );
			view.setTag( R.id.spinner_item_tag, tag );

			// A spec of 0 is UNSPECIFIED with size 0, so under wrap_content items pick their own
			// height. Otherwise each item gets exactly the inner height.
			int heightMeasureSpec = 0;
			if( getLayoutParams( ).height != LayoutParams.WRAP_CONTENT )
				heightMeasureSpec = MeasureSpec.makeMeasureSpec( getMeasuredHeight( ) - getPaddingTop( ) - getPaddingBottom( ), MeasureSpec.EXACTLY );

			// This is a plain pixel size, not a spec; Config turns it into one.
			final int wChild = getMeasuredWidth( ) - getPaddingLeft( ) - getPaddingRight( );
			view.measure( config.getViewWidthMeasureSpec( this, wChild, tag.index, view ), heightMeasureSpec );
		}

		return view;
	}


	/**
	 * Returns the width between the centers of the start tag and the end tag, adjusted by the offsets.
	 * The start and end items each count half of their width, and every item between them counts
	 * its full width.
	 * 
	 * Note that the actual view lengths may not reflect the width returned, since the view may clip internally. To change
	 * the measured width for subsequent rendering pass, override getItemWidth( ).
	 *  
	 * @param tagStart - The item to start the distance measurement.
	 * @param xOffsetStart - The amount subtracted from the distance.
	 * @param tagEnd - The item to end the distance measurement.
	 * @param xOffsetEnd - The amount added to the distance.
	 * 
	 * @return - The signed distance between the centers of the two tagged views.
	 * @see Config#getItemWidth(InfiniteSpinner, int, View)
	 */
	private int distance( final ItemTag tagStart, final int xOffsetStart, final ItemTag tagEnd, final int xOffsetEnd )
	{
		int xOffsetTotal = xOffsetEnd - xOffsetStart;
		final int iviewStart = itemViewIndexForTag( tagStart );
		// The end slot is found the same way, so both tags must already have views in itemViews.
		final int iviewEnd = iviewStart + tagStart.distanceTo( tagEnd, itemCount );
		final int isignStep = Integer.signum( iviewEnd - iviewStart );

		// Both endpoints are visited and count half their width, and items between them count
		// fully. Example with widths 100, 80 and 60: 50 + 80 + 30 = 160. When both tags are the
		// same the step is 0, the body never runs, and the result is just xOffsetEnd -
		// xOffsetStart.
		for( int iitem = iviewStart; iitem != iviewEnd + isignStep; iitem += isignStep )
		{
			final View view = itemViews.get( iitem );
			int dw = getWidthOfItem( view );

			// Compensate for the fact that the starting and ending fragments consume half of the view, whereas each view between the end points consumes all of it.
			if( iitem == iviewStart || iitem == iviewEnd )
				dw /= 2;
			xOffsetTotal += dw * isignStep;	
		}

		return xOffsetTotal;
	}


	/**
	 * Retrieves the item view index for a given tag. 
	 * 
	 * @param tag - The tag being assigned to an existing view.
	 * @return - The index of the view if found; -1 otherwise.
	 */
	private int itemViewIndexForTag( final ItemTag tag )
	{
		int iitem;
		if( itemCount == 0 )
			iitem = -1;
		else if( itemViews.size( ) == 0 )
			iitem = -1;

		else
		{
			// Positions are computed, not searched. itemViews holds consecutive tags in
			// left-to-right order, so a tag's slot is its step distance from the first view's tag.
			final ItemTag tagFirst = getTag( itemViews.get( 0 ) );
			iitem = tagFirst.distanceTo( tag, itemCount );

			// Make sure the index is actually in bounds.
			if( iitem >= itemViews.size( )  )
				iitem = -1;
		}

		return iitem;
	}


	/**
	 * Ensures that the specified tag has a view attached to it.
	 * 
	 * @param tagEnsure - The item that should have a tag attached to it. A view is provided only if NO view exists for this tag.
	 * @param shouldFireDelegate - Whether the delegate should be notified that a new view has been selected.
	 * @return - A Widths object defining the widths of all of the views that have been added thus far, as well as the new view.
	 */
	private Widths ensureView( ItemTag tagEnsure, final boolean shouldFireDelegate )
	{
		Widths widths = new Widths( );

		// Bail early if there are no items.
		if( itemCount == 0 )
			return widths;

		for( View view : itemViews )
		{
			final ItemTag tag = getTag( view );
			final int cmp = tag.compareTo( tagEnsure );
			if( cmp < 0 )
			{
				widths.wLeft += getWidthOfItem( view );
				// Counting views left of the target gives the target's index in itemViews.
				widths.iviewMiddle++;
			}
			else if( cmp > 0 )
				widths.wRight += getWidthOfItem( view );
			else
			{
				assert( widths.viewMiddle == null );
				widths.wCenter = getWidthOfItem( view );
				widths.viewMiddle = view;
			}
		}

		// itemViews is a contiguous run, so a missing tag lies wholly past one end: if any view is
		// left of it, all are. Views are added one tag at a time up to the target so the run stays
		// contiguous.
		if( widths.viewMiddle == null )
		{
			// If the new view must be added to the right, do it.
			if( widths.wLeft > 0 )
			{
				ItemTag tagPrev = getTag( itemViews.get( itemViews.size( ) - 1 ) );
				while( tagPrev.compareTo( tagEnsure ) < 0 )
				{
					ItemTag tagNext = tagPrev.add( 1, itemCount );
					widths.viewMiddle = addViewWithTag( tagNext );
					itemViews.add( widths.viewMiddle );

					tagPrev = tagNext;
				}
				widths.iviewMiddle = itemViews.size( ) - 1;
			}

			// If the new view must be added to the left, do it.
			else if( widths.wRight > 0 )
			{
				// Same walk toward the left. Each new view goes in front, so the target ends at
				// index 0.
				ItemTag tagPrev = getTag( itemViews.get( 0 ) );
				while( tagPrev.compareTo( tagEnsure ) > 0 )
				{
					ItemTag tagNext = tagPrev.add( -1, itemCount );
					widths.viewMiddle = addViewWithTag( tagNext );
					itemViews.add( 0, widths.viewMiddle );

					tagPrev = tagNext;
				}
				widths.iviewMiddle = 0;
			}

			// No widths; just add the new view for now.
			else
			{
				// An empty strip starts with just the requested tag.
				widths.viewMiddle = addViewWithTag( tagEnsure );
				itemViews.add( widths.viewMiddle );
				widths.iviewMiddle = 0;
			}

			widths.wCenter = getWidthOfItem( widths.viewMiddle );
			if( shouldFireDelegate )
				delegate.onSpinnerItemSelected( this, tagItemSelected.index, widths.viewMiddle );
		}

		return widths;
	}


	/**
	 * Prepares view for scrolling by ensuring that enough off-screen items exist.
	 * This is accomplished by adding views as long as additional space is required to be
	 * filled.
	 * 
	 * @param tagSelected - The tagged item to guarantee as the selected item during the layout pass.
	 * @param xOffsetCurrent - The current displacement from a centered view.
	 * 
	 * @return - The index-selected item view location in the array of views.
	 */
	private int ensureViewsToSelectItem( final ItemTag tagSelected, final int xOffsetCurrent )
	{
		// Bail early if there are no items.
		if( itemCount == 0 )
			return -1;

		final Widths widths = ensureView( tagSelected, true );

		// If there is some wiggle room on the left and right, add views as they are available.
		final int wLeftDesired = ( getCenterX( ) - widths.wCenter / 2 + xOffsetCurrent );
		// The desired side widths reach from the selected view's edges to the spinner's edges.
		// Example: width 400, centerXOffset 0, wCenter 100 and offset 30 give 200 - 50 + 30 = 180
		// on the left and 400 - 200 - 50 - 30 = 120 on the right.
		final int wRightDesired = ( getWidth( ) - getCenterX( ) - widths.wCenter / 2 - xOffsetCurrent );

		// Add views to the left until the desired width is met.
		while( widths.wLeft < wLeftDesired )
		{
			final ItemTag tagLeft = getTag( itemViews.get( 0 ) ).add( -1, itemCount );
			final View viewAdd = addViewWithTag( tagLeft );
			// A null view means the next tag would leave repetition 0 while repetition is off, so
			// the strip ends here.
			if( viewAdd == null )
				break;

			widths.wLeft += getWidthOfItem( viewAdd );
			itemViews.add( 0, viewAdd );
			// Each view added on the left moves the selected view one slot right.
			widths.iviewMiddle++;
		}

		// Add items to the right until the desired width is met.
		while( widths.wRight < wRightDesired )
		{
			final ItemTag tagRight = getTag( itemViews.get( itemViews.size( ) - 1 ) ).add( 1, itemCount );
			final View viewAdd = addViewWithTag( tagRight );
			if( viewAdd == null )
				break;

			widths.wRight += getWidthOfItem( viewAdd );
			itemViews.add( viewAdd );
		}

		return widths.iviewMiddle;
	}


	/**
	 * Removes item views that reside outside of the view area. Only views that are completely
	 * offscreen are removed.
	 */
	private void cleanupViews( )
	{
		for( int iview = 0; iview < itemViews.size( ); )
		{
			final View view = itemViews.get( iview );
			// The extent tested is Config's width about the view's center, not its laid-out
			// bounds. Partly visible views are kept.
			final int xViewCenter = view.getLeft( ) + view.getWidth( ) / 2;
			final int xViewLeft = xViewCenter - getWidthOfItem( view ) / 2;
			final int xViewRight = xViewCenter + getWidthOfItem( view ) / 2;

			// Keep views that are at least partly visible.
			if( xViewRight >= 0 && xViewLeft <= getRight( ) )
				iview++;

			else
			{
				// Removing shifts the next view into this slot.
				itemViews.remove( iview );
				removeView( view );

				// Don't update iview. Instead, the next item will be found there.
			}
		}
	}


	/**
	 * Retrieves the value of the horizontal offset that forces the center of the spinner
	 * to be shifted away from the nominal centroid of the spinner view space.
	 *
	 * @return - The center offset in the X direction, in pixels.
	 */
	public int getCenterXOffset( )
	{
		return centerXOffset;
	}


	/**
	 * Assigns the nominal centroid of the view.  Passing 0 indicates there is no offset in the X
	 * direction.  Negative values indicate the center visual point should reside to the left of the
	 * nominal center of the view bounds.
	 * 
	 * @param centerXOffset - The horizontal offset from the center of this view.
	 */
	public void setCenterXOffset( int centerXOffset )
	{
		this.centerXOffset = centerXOffset;
	}


	/**
	 * Retrieves the nominal visual X-center about which the spinner items and decorator should
	 * be rendered.
	 * @return - The nominal centroid of the spinner.
	 */
	public int getCenterX( )
	{
		return getWidth( ) / 2 + centerXOffset;
	}


	/**
	 * Retrieves the nominal visual Y-center about which the spinner items and decorator should
	 * be rendered. 
	 * @return - The nominal vertical center of the spinner.
	 */
	public int getCenterY( )
	{
		return getHeight( ) / 2;
	}


	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b )
	{
		// Establish an initial selection if there is none.
		if( tagItemSelected == null )
		{
			// Without a selection, any leftover offset is dropped.
			xOffset = 0;
			if( !config.shouldInitiallySelectMiddleItem( this ) )
			{
				int iitemInitial = config.initiallySelectedItem( this );
				// Out-of-range values fall back to the first item. The check uses the delegate's
				// current count.
				if( iitemInitial < 0 || iitemInitial >= delegate.getSpinnerItemCount( this ) )
					iitemInitial = 0;

				tagItemSelected = new ItemTag( iitemInitial, 0 );
			}

			else
			{
				// An odd count gives the true middle; 4 items give index 1. For an even count that
				// auto-centering or scrolling will not recenter, an offset of minus half its width
				// puts the gap between the two middle items under the center.
				tagItemSelected = new ItemTag( ( itemCount - 1 ) / 2, 0 );
				if( itemCount % 2 == 0 && ( !config.shouldAutoCenterOnSelectedItem( this ) || !config.shouldScroll( this ) ) )
				{
					final Widths widths = ensureView( tagItemSelected, true );
					xOffset = -widths.wCenter / 2;
				}
			}
		}

		// This is -1 when there are no items, which skips all positioning below.
		indexMiddle = ensureViewsToSelectItem( tagItemSelected, xOffset );

		// Calculate the position of each item based on its width and adjacency to the selected view.
		final int yVCenter = getCenterY( );

		if( indexMiddle >= 0 )
		{
			View view = itemViews.get( indexMiddle );
			int xVCenter = getCenterX( ) + xOffset;
			int wHalf = view.getMeasuredWidth( ) / 2;
			int hHalf = view.getMeasuredHeight( ) / 2;
			view.layout( xVCenter - wHalf, yVCenter - hHalf, xVCenter + wHalf, yVCenter + hHalf );

			// Lay out the views left of the selected view.
			for( int iview = indexMiddle - 1; iview >= 0; iview-- )
			{
				// Neighbouring centers sit half of one item plus half of the next apart, using
				// Config widths. The bounds use measured widths, so the two can differ.
				xVCenter -= getWidthOfItem( view ) / 2;		// Offset subsequent views.
				view = itemViews.get( iview );
				wHalf = view.getMeasuredWidth( ) / 2;
				hHalf = view.getMeasuredHeight( ) / 2;
				xVCenter -= getWidthOfItem( view ) / 2;		// Offset subsequent views.

				view.layout( xVCenter - wHalf, yVCenter - hHalf, xVCenter + wHalf, yVCenter + hHalf );
			}

			view = itemViews.get( indexMiddle );
			xVCenter = getCenterX( ) + xOffset;
			for( int iview = indexMiddle + 1; iview < itemViews.size( ); iview++ )
			{
				xVCenter += getWidthOfItem( view ) / 2;		// Offset subsequent views.
				view = itemViews.get( iview );
				wHalf = view.getMeasuredWidth( ) / 2;
				hHalf = view.getMeasuredHeight( ) / 2;
				xVCenter += getWidthOfItem( view ) / 2;		// Offset subsequent views.

				view.layout( xVCenter - wHalf, yVCenter - hHalf, xVCenter + wHalf, yVCenter + hHalf );
			}
		}

		// Bound the arrow in the canvas space.
		if( drawableArrow != null )
		{
			final int wArrow = drawableArrow.getIntrinsicWidth( );
			final int hArrow = drawableArrow.getIntrinsicHeight( );
			final int xArrow = getCenterX( ) - wArrow / 2;
			final int yArrow = arrowOnTop ? 0 : b - t - hArrow;

			drawableArrow.setBounds( xArrow, yArrow, xArrow + wArrow, yArrow + hArrow );
		}

		// Clean up views that are still hanging around if we're not animating.
		if( !animating )
			cleanupViews( );
	}


	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		// Check the width measure spec and determine if it can be made mandatory.
		Drawable drawableSpecifiedWidth = null;
		if( idDrawableWidth != 0 )
		{
			drawableSpecifiedWidth = getResources( ).getDrawable( idDrawableWidth );
			// A width drawable makes the spinner exactly its intrinsic width and overrides the
			// parent's spec.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec( drawableSpecifiedWidth.getIntrinsicWidth( ), MeasureSpec.EXACTLY );
		}

		// The width drawable also determines the height when both ids are the same.
		Drawable drawableSpecifiedHeight = drawableSpecifiedWidth;
		// When both ids match, the drawable loaded for width is reused. A height id of 0 leaves
		// the parent's height spec in force.
		if( idDrawableHeight != idDrawableWidth )
			drawableSpecifiedHeight = idDrawableHeight == 0 ? null : getResources( ).getDrawable( idDrawableHeight );
		if( drawableSpecifiedHeight != null )
			heightMeasureSpec = MeasureSpec.makeMeasureSpec( drawableSpecifiedHeight.getIntrinsicHeight( ), MeasureSpec.EXACTLY );

		int heightChild = 0;
		int heightMeasureSpecLocal = 0;
		// With a fixed height, children get exactly the inner height, which is also the starting
		// height. Under wrap_content they get spec 0 and the tallest child decides.
		if( getLayoutParams( ).height != LayoutParams.WRAP_CONTENT )
		{
			heightChild = MeasureSpec.getSize( heightMeasureSpec ) - getPaddingTop( ) - getPaddingBottom( );
			heightMeasureSpecLocal = MeasureSpec.makeMeasureSpec( heightChild, MeasureSpec.EXACTLY );
		}

		final int wSpinner = getDefaultSize( getSuggestedMinimumWidth( ), widthMeasureSpec );
		final int wChild = wSpinner - getPaddingLeft( ) - getPaddingRight( );
		for( final View viewChild : itemViews )
		{
			viewChild.measure( config.getViewWidthMeasureSpec( this, wChild, getTag( viewChild ).index, viewChild ), heightMeasureSpecLocal );
			heightChild = Math.max( heightChild, viewChild.getMeasuredHeight( ) );
		}

		// resolveSize lets an exact spec win and lets an at-most spec cap the padded content
		// height.
		final int hSpinner = resolveSize( getPaddingTop( ) + heightChild + getPaddingBottom( ), heightMeasureSpec );
		setMeasuredDimension( wSpinner, hSpinner );
	}


	@Override
	protected void onDraw( Canvas canvas )
	{
		// Draw only the indicator here.
		if( drawableArrow != null )
			drawableArrow.draw( canvas );
	}


	@Override
	public boolean onInterceptTouchEvent( MotionEvent ev )
	{
		if( !isEnabled( ) || !config.shouldScroll( this ) )
			return false;

		if( ev.getAction( ) == MotionEvent.ACTION_DOWN )
			selectionHasChanged = false;

		if( config.shouldAllowTouchesOnAllItems( this ) )
			isIntercepting = true;
		else
		{
			isIntercepting = false;
			final int iview = itemViewIndexForTag( tagItemSelected );
			if( iview >= 0 )
			{
				final View view = itemViews.get( iview );
				if( ev.getX( ) >= view.getLeft( ) && ev.getX( ) <= view.getRight( ) )
					isIntercepting = true;
			}
		}

		// Returning true takes the gesture from the children. When only the selected item takes
		// touches, a touch off it always goes to the spinner, where a tap selects the tapped item.
		// A touch on it stays with the child unless the detector consumes the event.
		return isIntercepting ? dragDetector.onTouchEvent( ev ) : true;
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		if( !isEnabled( ) || !config.shouldScroll( this ) )
			return false;

		if( event.getAction( ) == MotionEvent.ACTION_DOWN )
			selectionHasChanged = false;

		// Once the spinner receives events itself, the drag threshold in onScroll no longer
		// applies and taps are handled here.
		isIntercepting = false;
		boolean isHandled = dragDetector.onTouchEvent( event );
		// A release or cancel that no tap or fling handled ends the drag here.
		if( !isHandled && ( event.getAction( ) == MotionEvent.ACTION_UP || event.getAction( ) == MotionEvent.ACTION_CANCEL ) )
			onDragFinished( );
		return true;
	}


	private void onDragFinished( )
	{
		getParent( ).requestDisallowInterceptTouchEvent( false );
		if( config.shouldAutoCenterOnSelectedItem( this ) )
			animateToZeroOffset( true );
	}


	@Override
	public boolean onDown( MotionEvent e )
	{
		return false;
	}

	
	@Override
	public void onShowPress( MotionEvent e )
	{
	}


	@Override
	public boolean onSingleTapUp( MotionEvent e )
	{
		final ItemTag tag;
		// While a child owns the touch, the tap is left to it.
		if( isIntercepting )
			return false;

		else
			tag = getTag( itemViewAtX( (int) e.getX( ) ) );
		changeSelection( tag );

		animateToZeroOffset( true );
		return true;
	}


	@Override
	public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
	{
		final float dxTotal = e2.getRawX( ) - e1.getRawX( );
		int dragDistanceActivate = getResources( ).getDimensionPixelSize( R.dimen.drag_distance_activate );
		// While the child owns the touch, horizontal movement must reach drag_distance_activate
		// before the spinner moves.
		final boolean shouldTranslate = ( !isIntercepting || Math.abs( dxTotal ) >= dragDistanceActivate );

		if( !shouldTranslate )
		{
			final float dyTotal = e2.getRawY( ) - e1.getRawY( );
			// Below the threshold, the parent is asked not to intercept once vertical movement
			// reaches it, and allowed to otherwise.
			getParent( ).requestDisallowInterceptTouchEvent( Math.abs( dyTotal ) >= dragDistanceActivate );
		}

		else
		{
			getParent( ).requestDisallowInterceptTouchEvent( true );

			// Find the view under the selected item drawer.
			final int centerXNew = getCenterX( ) + (int) distanceX;
			changeSelection( getTag( itemViewAtX( centerXNew ) ) );

			// The selection changes first, because changeSelection rebases xOffset on the new
			// selected view.
			xOffset = (int) ( xOffset - distanceX );
			// Lays out at once with the current bounds instead of waiting for a layout pass.
			onLayout( true, getLeft( ), getTop( ), getRight( ), getBottom( ) );
		}

		return shouldTranslate;
	}


	/**
	 * Retrieves the item view whose bounding rect contains the specified x value.
	 * 
	 * @param xClick - The x-value to find. 
	 * @return - The view that contains the x value, if found; null otherwise.
	 */
	private View itemViewAtX( int xClick )
	{
		View view = null;

		// Find the view under the selected item drawer.
		for( View viewTest : itemViews )
		{
			// The left edge is exclusive and the right inclusive, so a point on a shared edge
			// belongs to the left view.
			if( xClick > viewTest.getLeft( ) && xClick <= viewTest.getRight( ) )
			{
				view = viewTest;
				break;
			}
		}
		return view;
	}


	@Override
	public void onLongPress( MotionEvent e )
	{
	}


	@Override
	public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
	{
		boolean isHandled = false;

		getParent( ).requestDisallowInterceptTouchEvent( false );

		// A fling steps only when the spinner owns the gesture, no drag has already changed the
		// selection, and auto-centering is on. Past the threshold it steps exactly one item,
		// whatever the speed.
		if( !isIntercepting && !selectionHasChanged && config.shouldAutoCenterOnSelectedItem( this ) )
		{
			if( Math.abs( velocityX ) > getResources( ).getDimensionPixelSize( R.dimen.spinner_fling_velocity_activate ) )
			{
				final int dircWheelSpin = Integer.signum( (int) velocityX );
				// The step runs against the fling: positive velocity selects the previous item.
				// Without repetition, a step out of repetition 0 is dropped and the spinner just
				// recenters.
				final ItemTag tagNew = tagItemSelected.add( -dircWheelSpin, itemCount );
				if( config.shouldRepeatItems( this ) || tagNew.repetition == 0 )
				{
					ensureView( tagNew, false );
					changeSelection( tagNew );
				}
			}
			animateToZeroOffset( false );

			isHandled = true;
		}

		return isHandled;
	}


	/**
	 * Stores an item index and a repetition count to uniquely identify the item of each view.
	 * This allows the spinner to disambiguate views when repeat-enabled spinners are used.
	 */
	private static class ItemTag implements Comparable<ItemTag>
	{
		public ItemTag( int index, int repetition )
		{
			this.index = index;
			this.repetition = repetition;
		}

        public int index;
        public int repetition;

        public ItemTag add( int d, final int countTotal )
        {
            ItemTag tagNew;
            // With no items there is nothing to wrap around, so this tag is returned unchanged and
            // no division by zero occurs.
            if( countTotal == 0 )
                tagNew = this;

            else
            {
                // Java division and remainder truncate toward zero, so a negative sum needs the
                // two adjustments below. Example with 5 items: [0,0] plus -1 gives -1 % 5 = -1,
                // raised to index 4, and repetition 0 + 0 lowered to -1, so the result is [4,-1].
                int indexNew = ( index + d ) % countTotal;
                int repetitionNew = repetition + ( index + d ) / countTotal;
                if( index + d < 0 )
                    repetitionNew--;

                if( indexNew < 0 )
                    indexNew += countTotal;

                tagNew = new ItemTag( indexNew, repetitionNew );
            }

            return tagNew;
        }


		public int distanceTo( final ItemTag tagNext, final int countTotal )
		{
			// Signed step count along the endless strip. Example with 5 items: from [3,0] to [1,1]
			// is 1 * 5 + (1 - 3) = 3 steps forward.
			return ( tagNext.repetition - repetition ) * countTotal + ( tagNext.index - index ); 
		}


		@Override
		public int hashCode( )
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + index;
			result = prime * result + repetition;
			return result;
		}


		@Override
		public boolean equals( Object obj )
		{
			if( obj == null || getClass( ) != obj.getClass( ) )
				return false;
			
			ItemTag other = (ItemTag) obj;
			return compareTo( other ) == 0;
		}


		@Override
		public int compareTo( ItemTag another )
		{
			// Orders tags by repetition first, then index, which is their left-to-right order on
			// the strip. equals( ) is built on this, so two tags are equal exactly when both
			// fields match, consistent with hashCode( ).
			return repetition == another.repetition ? index - another.index : repetition - another.repetition;
		}

		
		@Override
		public String toString( )
		{
			return "[" + index + "," + repetition + "]"; 
		}
	}


	/**
	 * Holds the widths of views left of center and right of center, as well as information about the view in the center.
	 */
	private static class Widths
	{
		int wLeft = 0;
		int wRight = 0;
		int wCenter = 0;
		int iviewMiddle = 0;
		View viewMiddle = null;
	}
}
