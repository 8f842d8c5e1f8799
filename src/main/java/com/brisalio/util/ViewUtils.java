package com.brisalio.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Sets;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Utilities for simplifying common View operations
 */
public abstract class ViewUtils {
	/**
	 * Keyed by activity. Each helper removes its own entry when detached, so a finished activity and its helper view can still be collected.
	 * There is at most one CleanupView per activity.
	 */
	private static Map<Activity, CleanupView> cleanupViews = new WeakHashMap<Activity, CleanupView>();

	/**
	 * Prints a message, but only when the view tag starts with the string "debug".
	 * @param view The view whose tag is checked for the "debug" prefix
	 * @param format The format string passed to String.format.
	 * @param args The args passed to format to create the message.
	 */
	public static void printIfDebugTag(View view, String format, Object ... args) {
		// Only a String tag starting with "debug" prints. A missing tag or a tag of any other type
		// prints nothing.
		if (view.getTag() instanceof String && ((String)view.getTag()).startsWith("debug")) {
			Debug.print(String.format("[%s] %s", view.getTag(), String.format(format, args)));
		}
	}

	/**
	 * Modify the view's left padding.
	 * @param v The view to update.
	 * @param padding The new left-padding in pixels.
	 * @return false if the padding is unchanged, and true if the view was updated because the desired padding was different.
	 */
	public static boolean setPaddingLeft(View v, int padding) {
		// Comparing first means an unchanged value skips setPadding, and the return value reports
		// whether anything changed.
		if (padding == v.getPaddingLeft()) { return false; }
		else { v.setPadding(padding, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom()); return true; }
	}

	/**
	 * Modify the view's top padding.
	 * @param v The view to update.
	 * @param padding The new top-padding in pixels.
	 * @return false if the padding is unchanged, and true if the view was updated because the desired padding was different.
	 */
	public static boolean setPaddingTop(View v, int padding) {
		if (padding == v.getPaddingTop()) { return false; }
		else { v.setPadding(v.getPaddingLeft(), padding, v.getPaddingRight(), v.getPaddingBottom()); return true; }
	}

	/**
	 * Modify the view's right padding.
	 * @param v The view to update.
	 * @param padding The new right-padding in pixels.
	 * @return false if the padding is unchanged, and true if the view was updated because the desired padding was different.
	 */
	public static boolean setPaddingRight(View v, int padding) {
		if (padding == v.getPaddingRight()) { return false; }
		else { v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), padding, v.getPaddingBottom()); return true; }
	}

	/**
	 * Modify the view's bottom padding.
	 * @param v The view to update.
	 * @param padding The new bottom-padding in pixels.
	 * @return false if the padding is unchanged, and true if the view was updated because the desired padding was different.
	 */
	public static boolean setPaddingBottom(View v, int padding) {
		if (padding == v.getPaddingBottom()) { return false; }
		else { v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), padding); return true; }
	}

	/**
	 * Modify the view's left margin.
	 * @param v The view to update. The view must have a layout that implements {@link android.view.ViewGroup.MarginLayoutParams}.
	 * @param margin The new left-margin in pixels.
	 * @return false if the margin is unchanged, and true if the view was updated because the desired margin was different.
	 */
	public static boolean setMarginLeft(View v, int margin) {
		// Throws ClassCastException when the view's layout params are not MarginLayoutParams. The
		// same precondition applies to every margin getter and setter below.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		if (margin == params.leftMargin) { return false; }
		else {
			params.setMargins(margin, params.topMargin, params.rightMargin, params.bottomMargin);
			// Editing the params object in place does not schedule a layout pass by itself, so one
			// is requested here.
			v.requestLayout();
			return true;
		}
	}

	/**
	 * Modify the view's top margin.
	 * @param v The view to update. The view must have a layout that implements {@link android.view.ViewGroup.MarginLayoutParams}.
	 * @param margin The new top-margin in pixels.
	 * @return false if the margin is unchanged, and true if the view was updated because the desired margin was different.
	 */
	public static boolean setMarginTop(View v, int margin) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		if (margin == params.topMargin) { return false; }
		else {
			params.setMargins(params.leftMargin, margin, params.rightMargin, params.bottomMargin);
			v.requestLayout();
			return true;
		}
	}

	/**
	 * Modify the view's right margin.
	 * @param v The view to update. The view must have a layout that implements {@link android.view.ViewGroup.MarginLayoutParams}.
	 * @param margin The new right-margin in pixels.
	 * @return false if the margin is unchanged, and true if the view was updated because the desired margin was different.
	 */
	public static boolean setMarginRight(View v, int margin) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		if (margin == params.rightMargin) { return false; }
		else {
			params.setMargins(params.leftMargin, params.topMargin, margin, params.bottomMargin);
			v.requestLayout();
			return true;
		}
	}

	/**
	 * Modify the view's bottom margin.
	 * @param v The view to update. The view must have a layout that implements {@link android.view.ViewGroup.MarginLayoutParams}.
	 * @param margin The new bottom-margin in pixels.
	 * @return false if the margin is unchanged, and true if the view was updated because the desired margin was different.
	 */
	public static boolean setMarginBottom(View v, int margin) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		if (margin == params.bottomMargin) { return false; }
		else {
			params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, margin);
			v.requestLayout();
			return true;
		}
	}

	/**
	 * Get the view's left margin in pixels.
	 * @param v The view. It must have a layout that implements {@link android.view.ViewGroup.MarginLayoutParams}.
	 */
	public static int getMarginLeft(View v) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		return params.leftMargin;
	}

	/**
	 * Get the view's top margin in pixels.
	 * @param v The view. It must have a layout that implements {@link android.view.ViewGroup.MarginLayoutParams}.
	 */
	public static int getMarginTop(View v) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		return params.topMargin;
	}

	/**
	 * Get the view's right margin in pixels.
	 * @param v The view. It must have a layout that implements {@link android.view.ViewGroup.MarginLayoutParams}.
	 */
	public static int getMarginRight(View v) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		return params.rightMargin;
	}

	/**
	 * Get the view's bottom margin in pixels.
	 * @param v The view. It must have a layout that implements {@link android.view.ViewGroup.MarginLayoutParams}.
	 */
	public static int getMarginBottom(View v) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		return params.bottomMargin;
	}

	/**
	 * Posts a runnable that calls view.requestLayout(). The view is held as a weak reference to avoid a leak if the delayed call is never performed.
	 */
	public static boolean postRequestLayout(final View view) {
		// Only the weak reference is captured. A queued call therefore does not keep the view
		// alive, and if the view has been collected by then, nothing runs.
		final WeakReference<View> weakViewRef = new WeakReference<View>(view);
		return view.post(new Runnable() {
			public void run() {
				View weakView = weakViewRef.get();
				if (weakView != null) {
					weakView.requestLayout();

				}
			}
		});
	}

	/**
	 * Post a runnable that runs only if the view is still alive. The view is held as a weak reference to avoid a leak if the delayed call is never performed.
	 * @param view The view whose post method to call
	 * @param action The action to perform
	 * @return false if {@link View#post(java.lang.Runnable) view.post(java.lang.Runnable)} returned false
	 */
	public static <V extends View> boolean post(V view, final WeakRunnable<V> action) {
		// Only the view is held weakly; the action is captured strongly. An action that keeps its
		// own strong reference to the view keeps the view alive until the call runs.
		final WeakReference<V> weakViewRef = new WeakReference<V>(view);
		return view.post(new Runnable() {
			public void run() {
				V weakView = weakViewRef.get();
				if (weakView != null) {
					action.run(weakView);
				}
			}
		});
	}

	/**
	 * Post a runnable that runs after a delay, but only if the view is still alive. The view is held as a weak reference to avoid a leak if the delayed call is never performed.
	 * @param view The view whose postDelayed method to call
	 * @param action The action to perform
	 * @param delayMillis The delay, in milliseconds
	 * @return false if {@link View#postDelayed(Runnable, long) view.postDelayed(Runnable, long)} returned false
	 */
	public static <V extends View> boolean postDelayed(V view, final WeakRunnable<V> action, long delayMillis) {
		final WeakReference<V> weakViewRef = new WeakReference<V>(view);
		return view.postDelayed(new Runnable() {
			public void run() {
				V weakView = weakViewRef.get();
				if (weakView != null) {
					action.run(weakView);
				}
			}
		}, delayMillis);
	}

	/**
	 * The same as an ordinary Runnable, but lets us avoid holding a view strongly in cases where a leaked view might prevent garbage collection
	 * @param <V> The view type that is leaked when referenced strongly
	 */
	public interface WeakRunnable<V extends View> {

		void run(V view);

	}

	/**
	 * Call view.post(Runnable). The posted callback holds the runnable weakly; if the post succeeds, the runnable is held strongly inside a private helper view added to the activity's content.
	 * Note that the runnable is strongly held until it runs or the helper view is detached.
	 * @return false if {@link android.view.View#post(java.lang.Runnable) view.post(Runnable)} returned false.
	 */
	public static boolean postWhenAttached(final View view, Runnable strongRunnable) {
		// Stays null when the view's context is not an Activity. The runnable is then held only
		// weakly, so it may be collected before it runs and the callback just prints "Runnable is
		// gone".
		CleanupView cleanupView = null;
		if (view.getContext() instanceof Activity) {
			Activity activity = (Activity) view.getContext();
			cleanupView = cleanupViews.get(activity);
			if (cleanupView == null) {
				// The first call for an activity creates the helper and attaches it to the
				// content. Later calls reuse it.
				cleanupViews.put(activity, cleanupView = new CleanupView(activity));
				activity.addContentView(cleanupView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
		final CleanupView finalCleanupView = cleanupView;
		// The queued callback holds the runnable only weakly. The strong reference lives in the
		// helper's set, so detaching the helper releases it.
		final WeakReference<Runnable> weakRunnable = new WeakReference<Runnable>(strongRunnable);
		if (view.post(new Runnable() {
			public void run() {
				Runnable runnable = weakRunnable.get();
				if (runnable == null) {
					Debug.print("Runnable is gone");
					return;
				}
				if (finalCleanupView != null) {
					// Released before running, so finished runnables do not pile up in the set.
					finalCleanupView.removePost(runnable);
				}
				runnable.run();
			}
		})) {
			// Registered only after a successful post, so a failed post leaves nothing held. When
			// called on the UI thread, the posted callback cannot run before this add.
			if (finalCleanupView != null) {
				cleanupView.addPost(strongRunnable);
			}
			return true;
		}
		return false;
	}

	/**
	 * Call view.post(Runnable) if view is still attached, and do nothing if it is detached
	 * @return true if the runnable was posted, or false if the runnable was not posted
	 */
	public static boolean postIfAttached(View view, Runnable runnable) {
		// The handler is null while the view is not attached to a window; in that case nothing is
		// queued.
		Handler handler = view.getHandler();
		return handler == null ? false : handler.post(runnable);
	}

	/**
	 * Requests layout on every descendant, depth first, but not on the group passed in.
	 */
	public static void requestLayoutAllChildren(ViewGroup view) {
		for (int i = 0; i < view.getChildCount(); ++i) {
			View child = view.getChildAt(i);
			child.requestLayout();
			if (child instanceof ViewGroup) {
				requestLayoutAllChildren((ViewGroup)child);
			}
		}
	}

	/**
	 * Keeps pending runnables strongly reachable for as long as it stays attached to the
	 * activity's window.
	 */
	private static class CleanupView extends View {

		private final Set<Runnable> postRunnables = Sets.newHashSet();

		public CleanupView(Context context) { super(context); }

		void addPost(Runnable runnable) {
			postRunnables.add(runnable);
		}
		public void removePost(Runnable runnable) {
			postRunnables.remove(runnable);
		}

		@Override
		protected void onDetachedFromWindow() {
			// Drops every pending runnable on detach. Callbacks still queued may then find their
			// weak reference cleared and skip.
			postRunnables.clear();
			cleanupViews.remove(getContext());
			super.onDetachedFromWindow();
		}
	}

}
