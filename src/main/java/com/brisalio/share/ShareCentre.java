package com.brisalio.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps at most one share operation running at a time, held in static state shared by every
 * caller.
 */
public class ShareCentre {

	/**
	 * Set just before an operation starts and cleared when that same operation reports completion.
	 * Activity results are forwarded to it.
	 */
	private static IShareOperation runningOperation = null;
	private static AlertDialog dialog;

	/**
	 * @param context                 The context that should be used to start the post editor
	 * @param chosenProvider          The provider the user chose
	 * @param post                    The message to post, and any other properties that determine which
	 *                                provider editor should be shown and what should be posted.
	 */
	public static void startShareActivity(final Activity context, final String chosenProvider, final IShareProvider.Post post) {
		// The custom editor path hands the post fields to LoginAndPostActivity as extras.
		// Otherwise the provider's own editor is run through loginAndPost.
		if (post.shouldUseCustomPostEditor(chosenProvider)) {
			Intent intent = new Intent(context, LoginAndPostActivity.class);
			intent.putExtra(LoginAndPostActivity.EXTRA_PROVIDER, chosenProvider);
			intent.putExtra(LoginAndPostActivity.EXTRA_TEXT, post.getPostText(chosenProvider));
			intent.putExtra(LoginAndPostActivity.EXTRA_TITLE, post.getPostTitle(chosenProvider));
			intent.putExtra(LoginAndPostActivity.EXTRA_IMAGE, post.getPostImage(chosenProvider));
			intent.putExtra(LoginAndPostActivity.EXTRA_IMAGE_ENABLED, post.isPostImageAllowed(chosenProvider));
			context.startActivity(intent);
		} else {
			// Returns null for names createProviderFromName does not recognise. Names picked in
			// selectShareActivity have already passed filterAvailableProviders.
			IShareProvider provider = createProviderFromName(context, chosenProvider);
			IShareOperation operation = provider.operationPostWithEditor(post.getPostTitle(chosenProvider), post.getPostText(chosenProvider), post.getPostImage(chosenProvider));
			IShareOperation.Delegate delegate = new IShareOperation.Delegate() {
				@Override
				public void showViewForShareOperation(IShareOperation operation, View view) {

				}

				@Override
				public void hideViewForShareOperation(IShareOperation operation, View view) {

				}

				@Override
				public void onShareOperationComplete(IShareOperation operation, IShareOperation.Status result) {
					// An editor operation is expected to either launch another app or fail. The
					// real outcome arrives later through onActivityResult().
					assert result == IShareOperation.Status.LAUNCHED_ACTIVITY || result == IShareOperation.Status.FAILURE;
					//onActivityResult() will handle the result of the jump to the provider app
				}
			};
			ShareCentre.loginAndPost(operation, provider, delegate, true);
		}
	}

	/**
	 * @param context                 The activity to show the dialog with and to use to start any provider editors
	 * @param post                    The message to post, and any other properties that determine which
	 *                                provider editor should be shown and what should be posted.
	 */
	public static synchronized void selectShareActivity(final Activity context, final IShareProvider.Post post) {
		final List<String> filteredProviderNames = filterAvailableProviders(context, post.getSupportedProviderNames());
		String[] filteredProviderTitles = new String[filteredProviderNames.size()];
		for (int i = 0; i < filteredProviderNames.size(); i++) {
			filteredProviderTitles[i] = localizedProviderTitle(context, filteredProviderNames.get(i));
		}

		// A new chooser is built only when none is on screen, so repeated calls never stack
		// dialogs.
		if (dialog == null || (dialog != null && !dialog.isShowing())) {
			dialog = new AlertDialog.Builder(context)
					.setItems(filteredProviderTitles, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// "which" indexes filteredProviderNames, because the titles array was
							// built from it in the same order.
							ShareCentre.dialog = null;
							startShareActivity(context, filteredProviderNames.get(which), post);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							// Cleared on cancel so the next call builds a fresh dialog for the new
							// post.
							dialog = null;
						}
					}).setTitle(R.string.SHARE_TITLE).create();
			dialog.show();
		}
	}

	/**
	 * @param context                      The context to use for filtering
	 * @param unfilteredNames              The provider names to filter
	 */
	public static List<String> filterAvailableProviders(Activity context, String... unfilteredNames) {
		List<String> filtered = new ArrayList<>(unfilteredNames.length);
		for (String providerName : unfilteredNames) {
			// Unknown names produce no provider and are dropped.
			IShareProvider provider = createProviderFromName(context, providerName);
			if (provider != null) {
				// A provider is kept if it can post either with or without an editor.
				if (provider.isPostingSupported(false) || provider.isPostingSupported(true)) {
					filtered.add(providerName);
				}
			}
		}
		return filtered;
	}

	/**
	 * @param activity              The activity to be used to construct the provider
	 * @param providerName          The name of the provider to construct
	 */
	public static IShareProvider createProviderFromName(Activity activity, String providerName) {
		if ("Twitter".equals(providerName)) {
			return new TwitterProvider(activity);
		} else if ("Facebook".equals(providerName)) {
			return new FacebookProvider(activity);
		} else if ("Email".equals(providerName)) {
			return new EmailProvider(activity);
		} else if ("Flickr".equals(providerName)) {
			return new FlickrProvider(activity);
		} else if ("Instagram".equals(providerName)) {
			return new InstagramProvider(activity);
		}
		return null;
	}

	/**
	 * @param context                       The context to use to retrieve localized strings
	 * @param providerName                  The name of the provider to look up
	 */
	public static String localizedProviderTitle(Context context, String providerName) {
		int stringID = 0;
		if ("Twitter".equals(providerName)) {
			stringID = R.string.SHARE_SERVICE_TWITTER;
		} else if ("Facebook".equals(providerName)) {
			stringID = R.string.SHARE_SERVICE_FACEBOOK;
		} else if ("Email".equals(providerName)) {
			stringID = R.string.SHARE_SERVICE_EMAIL;
		} else if ("Flickr".equals(providerName)) {
			stringID = R.string.SHARE_SERVICE_FLICKR;
		} else if ("Instagram".equals(providerName)) {
			stringID = R.string.SHARE_SERVICE_INSTAGRAM;
		}
		// Valid resource IDs are positive, so 0 means the name matched nothing and null is
		// returned.
		return stringID > 0 ? context.getResources().getString(stringID) : null;
	}

	public static void startOperation(IShareOperation operation, IShareOperation.Delegate delegate) {
		startOperationWithShareCentreDelegate(operation, new ShareCentreDelegate(delegate, null));
	}

	// Start operation that is already wrapped in a ShareCentreDelegate. This allows other code to remove
	// an existing ShareCentreDelegate from an IShareOperation
	// and re-add it to a new IShareOperation for the next step of a multi-step process without
	// layering ShareCentreDelegate instances
	private static void startOperationWithShareCentreDelegate(IShareOperation operation, ShareCentreDelegate delegate) {
		// Only checked when assertions are enabled. Otherwise a second start silently replaces the
		// recorded operation.
		assert runningOperation == null;
		// Recorded before starting, because an operation may complete inside startWithDelegate and
		// clear it. Setting it afterwards would leave a finished operation recorded.
		runningOperation = operation;
		operation.startWithDelegate(delegate);
	}

	public static void loginAndPost(IShareOperation operationPost, IShareProvider provider, IShareOperation.Delegate delegate, boolean withEditor) {
		if (provider.isPostingSupported(withEditor)) {
			if (provider.isLoginRequired(withEditor)) {
				IShareOperation operationLogin = provider.operationLogin();
				// Login runs first and the post waits inside the wrapper. The post starts only if
				// login reports SUCCESS.
				ShareCentre.startOperationWithShareCentreDelegate(operationLogin, new ShareCentreDelegate(delegate, operationPost));
			} else {
				ShareCentre.startOperation(operationPost, delegate);
			}
		} else {
			// Nothing is started here, so runningOperation is left unchanged.
			delegate.onShareOperationComplete(operationPost, IShareOperation.Status.FAILURE);
		}
	}

	public static IShareOperation getRunningOperation() {
		return runningOperation;
	}

	/**
	 * Returns whether an operation was running. Cancelling is only a request, and completion still
	 * comes through the delegate.
	 */
	public static boolean requestCancelRunningOperation() {
		if (null != runningOperation) {
			runningOperation.requestCancel();
			return true;
		} else {
			return false;
		}
	}

	// Handshake: ShareCentre sends all of its onActivityResult() callbacks to the running IShareOperation instance
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (null != runningOperation) {
			runningOperation.onActivityResult(requestCode, resultCode, data);
		}
	}

	private static class ShareCentreDelegate implements IShareOperation.Delegate {
		IShareOperation.Delegate delegate;
		IShareOperation operationNext;

		public ShareCentreDelegate(IShareOperation.Delegate delegate, IShareOperation operationNext) {
			this.delegate = delegate;
			this.operationNext = operationNext;
		}

		@Override
		public void showViewForShareOperation(IShareOperation operation, View view) {
			delegate.showViewForShareOperation(operation, view);
		}

		@Override
		public void hideViewForShareOperation(IShareOperation operation, View view) {
			delegate.hideViewForShareOperation(operation, view);
		}

		@Override
		public void onShareOperationComplete(IShareOperation operation, IShareOperation.Status status) {
			// Clears only the operation this wrapper finished, so a newer operation stays
			// recorded.
			if (operation == runningOperation) {
				runningOperation = null;
			}
			if (status == IShareOperation.Status.SUCCESS && operationNext != null) {
				// operationNext is cleared before the next step starts, so that step's SUCCESS
				// goes to the caller instead of chaining again. Reusing this wrapper avoids
				// nesting delegates.
				IShareOperation operationNextCaptured = operationNext; // Allow reference to be null'd
				operationNext = null;
				startOperationWithShareCentreDelegate(operationNextCaptured, ShareCentreDelegate.this);
			} else {
				// A failed or cancelled login is reported with the login operation itself, and the
				// post is never started.
				delegate.onShareOperationComplete(operation, status);
			}
		}
	}

}
