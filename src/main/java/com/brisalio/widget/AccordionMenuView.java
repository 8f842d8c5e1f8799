package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import com.brisalio.component.AccordionFoldAnimation;

import java.util.Arrays;
import java.util.Collection;

/**
 * A LinearLayout where each child is associated with an index path. As children are inserted, they're inserted in the correct order,
 * with smaller index paths appearing earlier. Also supports collapse animations as though each index path has some descendant index paths that
 * can be collapsed and expanded in an accordion.
 *
 */
public class AccordionMenuView extends LinearLayout {

	/**
	 * The number of milliseconds to collapse or expand one view
	 */
	public static long K_ACCORDION_DURATION = 500;

	public AccordionMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AccordionMenuView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * Immediately adds the child menu item to the menu so that it retains a reference to its location.
	 * Also sets the view's menu_index_path tag for later reference.
	 * @param child The child menu item.
	 * @param indexPath Where to add the view in our array.
	 */
	public void addChildWithIndexPath(View child, IndexPath indexPath) {
		// Splits the path into a parent and a last index. For example, [2 3] adds the child as
		// index 3 under [2].
		addChildrenAtIndexPath(Arrays.asList(child), indexPath.lastIndex(), indexPath.removeLastIndex());
	}

	/**
	 * Immediately adds the menu items to the menu so that each retains a reference to its location.
	 * Also sets each view's menu_index_path tag for later reference.
	 * @param children The ordered list of child menu items
	 * @param index The index of the first child to assign. Child i in children is assigned lastIndex=index+i.
	 * @param indexPath Where to add the view in our array.
	 */
	public void addChildrenAtIndexPath(Iterable<View> children, int index, IndexPath indexPath) {
		// The first subview takes the slot of indexPath + [index].
		int iviewAfter = iviewForIndexPath(indexPath.addIndex(index));
		// The insertion point is found once and the children go into consecutive slots. They must
		// therefore already be in ascending order and fit between their neighbours.
		addChildrenAtIndexPath(children, index, indexPath, iviewAfter);
	}

	/**
	 * Check whether the menu item has any children.
	 * @param indexPath The index path to search
	 * @return true iff this indexPath has at least one present child.
	 */
	public boolean doesIndexPathHaveChildren(IndexPath indexPath) {
		// Check whether there is a view after me whose index starts with my index and is longer.
		int iviewAfter = iviewForIndexPath(indexPath) + 1;
		// Parents sort before their descendants, so the view right after indexPath's position is
		// its first child if one exists.
		if (iviewAfter < getChildCount()) {
			View next = getChildAt(iviewAfter);
			IndexPath indexPathChild = (IndexPath)next.getTag(R.id.menu_index_path);
			// Counts only a direct child; a deeper path whose parent is not indexPath does not
			// match.
			return (indexPathChild.removeLastIndex()).compareTo(indexPath) == 0;
		}
		return false;
	}

	/**
	 * Count the number of subviews that are between indexPathFirst (inclusive) and indexPathAfter (exclusive).
	 * Use to decide how many views to add when accordion-expanding a view, and how many views to remove when accordion-collapsing a view.
	 * @param indexPathFirst The first index path to count.
	 * @param indexPathAfter The first index path that should not be counted.
	 */
	public int visibleChildrenCount(IndexPath indexPathFirst, IndexPath indexPathAfter) {
		int iviewFirst = iviewForIndexPath(indexPathFirst);
		int iviewAfter = iviewForIndexPath(indexPathAfter);
		// Both positions are insertion points, so this counts views with paths in [first, after)
		// even when neither path has a view.
		return iviewAfter - iviewFirst;
	}

	public IndexPath indexPathFromMenuItem(View menuItem) {
		return (IndexPath)menuItem.getTag(R.id.menu_index_path);
	}

	/**
	 * Adds the views to the menu immediately, but accordion-expands them with an animation.
	 * @param views The list of child views to add.
	 * @param indexPath The parent index path under which the views are added.
	 * @param delegate The delegate to notify as the animation starts and finishes.
	 */
	public void expandChildrenAtIndexPath(Collection<View> views, final IndexPath indexPath, final AccordionFoldAnimation.Delegate delegate) {
		// A zero-length Y scale to 0 with fill-after makes the new views start collapsed, before
		// the fold animation grows them.
		ScaleAnimation anim = new ScaleAnimation(1, 1, 0, 0);
		anim.setDuration(0);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		for (View view : views) {
			view.startAnimation(anim);
			// Zero-height params keep the views from taking vertical space until their animation
			// finishes.
			view.setLayoutParams(new LayoutParams(true));
		}
		// Computed before insertion, so it is the slot where the first new child will land.
		final int iview = iviewForIndexPath(indexPath.addIndex(0));
		// The views are numbered 0 to n-1 under indexPath, whatever children are already present.
		addChildrenAtIndexPath(views, 0, indexPath);

		AccordionFoldAnimation.applyToViews(K_ACCORDION_DURATION, 20, true, this, iview, views.size(), new AccordionFoldAnimation.Delegate() {
			@Override
			public void onAccordionStartedForView(View view, AccordionAnimationState state) {
				if (delegate != null) { delegate.onAccordionStartedForView(view, state); }
				requestLayout();
			}

			@Override
			public void onAccordionFinishedForView(View view, AccordionAnimationState state) {
				((LayoutParams)view.getLayoutParams()).layoutWithZeroHeight = false;
				if (delegate != null) { delegate.onAccordionFinishedForView(view, state); }
				requestLayout();
			}

			@Override
			public void onAccordionFinished() {
				if (delegate != null) { delegate.onAccordionFinished(); }
				requestLayout();
			}
		});
	}

	/**
	 * Accordion-collapses all views below the given index path, and does not affect other views in the layout.
	 * @param indexPath The index path whose descendants are collapsed.
	 * @param delegate The delegate to notify as the animations start and finish. The animation is already started when onAccordionStartedForView is called.
	 * @return The number of subviews being collapsed
	 */
	public int collapseChildrenUnderIndexPath(IndexPath indexPath, AccordionFoldAnimation.Delegate delegate) {
		// Gives the next sibling path; for example, [1 2] becomes [1 3]. The range counted below
		// includes indexPath's own view, hence the -1.
		IndexPath lastPath = indexPath.replaceLastIndex(indexPath.lastIndex() + 1);
		int numViews = visibleChildrenCount(indexPath, lastPath) - 1;
		collapseChildrenAtIndexPath(indexPath.addIndex(0), numViews, delegate);
		return numViews;
	}

	/**
	 * Accordion-collapses a run of consecutive views, and does not affect other views in the layout.
	 * @param indexPath The index of the first view to collapse
	 * @param numberChildren The number of children to remove, starting at the first one.
	 * @param delegate The delegate to notify as the animations start and finish. The animation is already started when onAccordionStartedForView is called.
	 */
	public void collapseChildrenAtIndexPath(final IndexPath indexPath, final int numberChildren, final AccordionFoldAnimation.Delegate delegate) {
		final int iview = iviewForIndexPath(indexPath);
		AccordionFoldAnimation.applyToViews(K_ACCORDION_DURATION, 20, false, this, iview, numberChildren, new AccordionFoldAnimation.Delegate() {

			@Override
			public void onAccordionStartedForView(View view, AccordionAnimationState state) {
				if (delegate != null) { delegate.onAccordionStartedForView(view, state); }
				requestLayout();
			}

			@Override
			public void onAccordionFinishedForView(View view, AccordionAnimationState state) {
				if (delegate != null) { delegate.onAccordionFinishedForView(view, state); }
			}

			@Override
			public void onAccordionFinished() {
				if (delegate != null) { delegate.onAccordionFinished(); }

				// Removal waits until every animation has finished. Removing at the same slot
				// repeatedly takes out the whole consecutive run.
				for (int i = 0; i < numberChildren; ++i) {
					removeViewAt(iview);
				}
				// Clears the fill-after animations left on the collapsed views and on the views
				// after them.
				for (int i = iview; i < getChildCount(); ++i) {
					getChildAt(i).setAnimation(null);
				}
				requestLayout();
			}
		});
	}

	/**
	 * Sets the tag before adding because addView asserts on the tag. Each child gets the next
	 * index and the next slot.
	 */
	protected void addChildrenAtIndexPath(Iterable<View> children, int index, IndexPath indexPath, int iviewAfter) {
		for (View child : children) {
			IndexPath myIndexPath = indexPath.addIndex(index++);
			child.setTag(R.id.menu_index_path, myIndexPath);
			addView(child, iviewAfter++);
		}
	}

	/**
	 * Binary search over children that are kept sorted by path. Returns the matching slot, or
	 * otherwise the insertion point in 0..childCount. Every child must carry a menu_index_path
	 * tag.
	 */
	protected int iviewForIndexPath(IndexPath indexPath) {
		int lo = 0, hi = getChildCount();
		while (lo < hi) {
			int mid = lo + (hi - lo) / 2;
			View next = getChildAt(mid);
			IndexPath indexPathNext = (IndexPath)next.getTag(R.id.menu_index_path);
			int cmp = indexPath.compareTo(indexPathNext);
			if (cmp == 0) {
				return mid;
			} else if (cmp < 0) {
				hi = mid;
			} else {
				lo = mid + 1;
			}
		}
		return lo;
	}


	/**
	 * Return the current subview associated with the index path, or null if there is no such subview
	 */
	public View viewForIndexPath(IndexPath indexPath) {
		int iview = iviewForIndexPath(indexPath);
		// The insertion point may equal the child count or hold a larger path, so equality is
		// checked before returning.
		if (iview < getChildCount()) {
			View view = getChildAt(iview);
			if (indexPathFromMenuItem(view).compareTo(indexPath) == 0) {
				return view;
			}
		}
		return null;
	}

	/**
	 * Checks only when assertions are enabled. The child's path must sort strictly between the
	 * views that will surround it at index.
	 */
	protected void assertChildIndexPath(View child, int index) {
		IndexPath myIndex = (IndexPath)child.getTag(R.id.menu_index_path);
		assert(myIndex != null);
		if (index < getChildCount()) {
			assert myIndex.compareTo((IndexPath) getChildAt(index).getTag(R.id.menu_index_path)) < 0;
		}
		if (index > 0) {
			assert myIndex.compareTo((IndexPath) getChildAt(index - 1).getTag(R.id.menu_index_path)) > 0;
		}
	}

	@Override
	public void addView(View child) { addView(child, getChildCount()); }

	@Override
	public void addView(View child, int index) { addView(child, index, new LayoutParams(false)); }

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		addView(child, getChildCount(), params);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Take advantage of this override to confirm methods were called in the correct order.
		if (!(params instanceof LayoutParams)) {
			// Foreign params are wrapped so that onLayout's cast to this LayoutParams succeeds.
			params = new LayoutParams(params);
		}
		// Every addView overload ends here, so each child needs its tag set before it is added.
		assertChildIndexPath(child, index);
		super.addView(child, index, params);
	}

	/** See {@link ViewGroup#addView(View, int, int)}. */
	@Override
	public void addView(View child, int width, int height) {
		LayoutParams params = new LayoutParams(false);
		params.width = width;
		params.height = height;
		addView(child, getChildCount(), params);
	}

	/**
	 * Stack the children vertically in order. A child whose layoutWithZeroHeight flag is set is still positioned,
	 * but takes up no space, so the next child is placed at the same position.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// y is the next free top edge. A zero-height child does not advance it, so the next child
		// overlaps it.
		int y = 0;
		int w = r - l;
		for (int iview = 0; iview < getChildCount(); ++iview) {
			View view = getChildAt(iview);
			LayoutParams lp = (LayoutParams) view.getLayoutParams();
			int gravity = lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
			if (gravity < 0) {
				gravity = Gravity.LEFT;
			}
			int childWidth = view.getMeasuredWidth(), childHeight = view.getMeasuredHeight();
			int top = y + lp.topMargin;
			int left;
			switch (gravity) {
				case Gravity.CENTER_HORIZONTAL:
					// Example: w = 300, childWidth = 100, leftMargin = rightMargin = 0 gives left
					// = 100.
					left = (w - childWidth) / 2 + lp.leftMargin - lp.rightMargin;
					break;
				case Gravity.RIGHT:
					left = w - childWidth - lp.rightMargin;
					break;
				case Gravity.LEFT:
				default:
					left = lp.leftMargin;
					break;
			}
			view.layout(left, top, left + childWidth, top + childHeight);
			if (!lp.layoutWithZeroHeight) {
				y = top + childHeight + lp.bottomMargin;
			}
		}
	}

	/**
	 * An immutable path of indices. Paths are ordered element by element, and a parent path sorts before its descendants.
	 */
	public static class IndexPath implements Comparable<IndexPath> {
		private final int[] path;
		/**
		 * The clone keeps later changes to the caller's array from altering this path.
		 */
		public IndexPath(int...path) { this.path = path.clone(); }
		public IndexPath removeLastIndex() {
			// Throws NegativeArraySizeException on an empty path.
			return new IndexPath(Arrays.copyOf(path, path.length - 1));
		}
		public IndexPath addIndex(int lastIndex) {
			int[] pathNew = Arrays.copyOf(path, path.length + 1);
			pathNew[path.length] = lastIndex;
			return new IndexPath(pathNew);
		}
		public IndexPath replaceLastIndex(int newIndex) {
			int[] pathNew = path.clone();
			pathNew[path.length - 1] = newIndex;
			return new IndexPath(pathNew);
		}
		public int index(int position) { return path[position]; }
		public int lastIndex() { return index(path.length - 1); }
		public int length() { return path.length; }

		@Override
		public int compareTo(IndexPath another) {
			for (int i = 0; i < path.length; ++i) {
				if (i >= another.path.length) {
					// another.path is a parent of path (or path is a child of another.path)
					return 1;
				}
				int cmp = path[i] - another.path[i];
				if (cmp != 0) {
					return cmp;
				}
			}
			// path is a parent of another.path (or another.path is a child of path)
			return path.length - another.path.length;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < path.length; ++i) {
				if (i > 0) { sb.append(" "); }
				sb.append(path[i]);
			}
			sb.append("]");
			return sb.toString();
		}
	}

	public static class LayoutParams extends android.widget.LinearLayout.LayoutParams {
		/** If this field is set, make the layout think the view has zero height. We will still position it properly to animate it. */
		protected boolean layoutWithZeroHeight = false;
		public LayoutParams(MarginLayoutParams params) {
			super(params);
		}
		public LayoutParams(ViewGroup.LayoutParams p) {
			super(p);
		}
		/**
		 * The width matches the parent and the height wraps the content. The flag only changes how
		 * this view's onLayout stacks children.
		 */
		public LayoutParams(boolean zeroHeight) {
			super(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutWithZeroHeight = zeroHeight;
		}
	}
}
