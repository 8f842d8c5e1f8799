/*
 * Collects a share post's text, optional photo and title from intent extras and posts it through
 * an IShareProvider chosen by name. onResume creates the provider once and picks the path: a
 * direct post, a login operation, or showing the editor. Every operation started through
 * ShareCentre reports back to onShareOperationComplete, which moves the ViewAnimator and the
 * bottom bar. The bottom bar moves between HIDDEN, WAITING and MESSAGE. The provider, the selected
 * image URI and the bottom state are shared across these callbacks, and the character counter
 * reads the first two.
 */
package com.brisalio.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.util.GraphicsUtil;

import java.util.ArrayList;
import java.util.List;

public class LoginAndPostActivity
	extends Activity
	implements IShareOperation.Delegate, TextWatcher
{
	public static final String EXTRA_PROVIDER = "TristanSharePostProvider";
	public static final String EXTRA_TITLE = "TristanSharePostTitle";
	public static final String EXTRA_TEXT = "TristanSharePostText";
	public static final String EXTRA_IMAGE = "TristanSharePostImage";
	public static final String EXTRA_IMAGE_ENABLED = "TristanSharePostImageEnabled";
	private static final int ACTIVITY_PHOTO = 12535;
	private static final String ACTION_CLEAR_PHOTO = "TristanShareClearPhoto";

	/**
	 * Bottom bar modes: HIDDEN shows the enabled Post button, WAITING disables input while an
	 * operation runs, MESSAGE shows the result with Cancel relabelled Close.
	 */
	private enum KBottomState
	{
		HIDDEN, WAITING, MESSAGE
	}

	private IShareProvider m_provider = null;
	private Uri m_uriImage = null;
	/**
	 * Starts as HIDDEN, so the first setBottomState(HIDDEN) returns early and relies on the
	 * layout's initial views already matching that state.
	 */
	private KBottomState m_bottomState = KBottomState.HIDDEN;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Launched from the photo chooser's "none" entry: report back so the selected photo is cleared.
		if (ACTION_CLEAR_PHOTO.equals(getIntent().getAction())) {
			// The result has no data URI and this action, so onActivityResult skips the camera
			// fallback and calls updateImage(null), clearing the photo.
			Intent intentResult = new Intent(getIntent().getAction(), null);
			setResult(RESULT_OK, intentResult);
			finish();
		}
		else {
			setContentView(R.layout.layout_login_post);
			((ViewAnimator) findViewById(R.id.animator)).setDisplayedChild(0);

			TextView textView = (TextView) findViewById(R.id.share_text);
			textView.setText(getIntent().getStringExtra(EXTRA_TEXT));
			textView.addTextChangedListener(this);

			// Defaults to true when the extra is absent; when false the photo button is hidden and
			// m_uriImage stays null.
			boolean bImageEnabled = getIntent().getBooleanExtra(EXTRA_IMAGE_ENABLED, true);
			if (bImageEnabled) {
				updateImage((Uri) getIntent().getParcelableExtra(EXTRA_IMAGE));
			} else {
				findViewById(R.id.share_button_photo).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Email posts always go through the editor-based operation, both when checking login and when
	 * posting.
	 */
	private boolean shouldPostWithEditorAfterEditing()
	{
		return m_provider instanceof EmailProvider;
	}

	@Override
	protected void onResume()
	{
		// The null check makes provider setup and login run only on the first resume, not again
		// after returning from the photo chooser or an operation's activity.
		if (m_provider == null) {
			String strProviderName = getIntent().getStringExtra(EXTRA_PROVIDER);
			TextView textProvider = (TextView) findViewById(R.id.share_provider_title);
			textProvider.setText(ShareCentre.localizedProviderTitle(this, strProviderName));
			m_provider = ShareCentre.createProviderFromName(this, strProviderName);
			if (m_provider == null) {
				showError("Invalid sharing provider!", true);
			} else if (!m_provider.isPostingSupported(false) && !shouldPostWithEditorAfterEditing()) {
				// When plain posting is unsupported, the editor is skipped and ShareCentre logs in
				// and posts at once with the editor-based operation and the initial text.
				ShareCentre.loginAndPost(getShareOperation(true), m_provider, this, true);
			} else if (m_provider.isLoginRequired(shouldPostWithEditorAfterEditing())) {
				ShareCentre.startOperation(m_provider.operationLogin(), this);
			} else {
				showEditor();
			}
		}

		// Runs on every resume, after the provider is set; with no counting provider the count row
		// is hidden.
		initCharacterCount();
		updateCharacterCount();

		super.onResume();
	}

	/**
	 * When bCancel is true, the activity finishes whether the dialog is confirmed or dismissed
	 * with Back; otherwise the user stays in the editor.
	 */
	private void showError(String strMessage, final boolean bCancel)
	{
		String strTitle = getResources().getString(R.string.SHARE_ERROR_TITLE);
		String strOk = getResources().getString(R.string.SHARE_OK);

		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(strTitle)
			.setMessage(strMessage)
			.setPositiveButton(strOk, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					if (bCancel) {
						finish();
					}
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog)
				{
					if (bCancel) {
						finish();
					}
				}
			})
		.create();

		dialog.show();
	}


	@Override
	protected void onStop()
	{
		// Leaving the screen asks ShareCentre to cancel whatever login or post is still in
		// progress.
		ShareCentre.requestCancelRunningOperation();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		case ACTIVITY_PHOTO:
			if (resultCode == RESULT_OK) {
				Uri uri = (data != null) ? data.getData() : null;
				// The camera may return no URI; fall back to the most recently added image.
				if (uri == null && (data == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction()))) {
					String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
					String [] projection = new String [] { MediaStore.Images.ImageColumns._ID };
					Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, sortOrder);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
						}
						cursor.close();
					}
				}
				updateImage(uri);
			}
			break;
		default:
			// Any other request code is handed to ShareCentre for the operation that started it.
			ShareCentre.onActivityResult(requestCode, resultCode, data);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void cancel(View view)
	{
		finish();
	}

	public void post(View view)
	{
		// WAITING disables the text and buttons so the post cannot be edited or resent while the
		// operation runs.
		setBottomState(KBottomState.WAITING);
		// Hide the soft keyboard while posting.
		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.share_text).getWindowToken(), 0);
		ShareCentre.startOperation(getShareOperation(shouldPostWithEditorAfterEditing()), this);
	}

	/**
	 * Title comes from the launch intent, text from the current editor contents, and the image
	 * from the current selection, which may be null.
	 */
	private IShareOperation getShareOperation(boolean withEditor)
	{
		String strTitle = getIntent().getStringExtra(EXTRA_TITLE);
		String strText = ((TextView) findViewById(R.id.share_text)).getText().toString();
		Uri uri = m_uriImage;

		if (withEditor) {
			return m_provider.operationPostWithEditor(strTitle, strText, uri);
		} else {
			return m_provider.operationPost(strTitle, strText, uri);
		}
	}

	public void selectPhoto(View view)
	{
		List<Intent> listIntents = new ArrayList<Intent>();

		Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		listIntents.add(photoIntent);

		Intent documentIntent = new Intent(Intent.ACTION_GET_CONTENT);
		documentIntent.setType("image/*");
		listIntents.add(documentIntent);

		// ShareUtil turns the two templates into the concrete intents passed to the chooser.
		listIntents = ShareUtil.intentListFromIntentTemplateList(this, listIntents);

		// The "none" entry is offered only when a photo is already selected; it relaunches this
		// activity with ACTION_CLEAR_PHOTO.
		if (m_uriImage != null) {
			// Add an extra entry for clearing the selected photo.
			Intent clearIntent = new Intent(this, LoginAndPostActivity.class);
			clearIntent.setAction(ACTION_CLEAR_PHOTO);
			listIntents.add(new LabeledIntent(clearIntent, getPackageName(), R.string.SHARE_PHOTO_SOURCE_NONE, 0));
		}
		startActivityForResult(ShareUtil.intentChooserFromIntentList(listIntents), ACTIVITY_PHOTO);
	}

	/**
	 * Child 1 of the animator is the editor; child 0 is shown from onCreate and again on REAUTH.
	 */
	private void showEditor()
	{
		((ViewAnimator) findViewById(R.id.animator)).setDisplayedChild(1);
		setBottomState(KBottomState.HIDDEN);
		findViewById(R.id.share_text).requestFocus();
	}

	private void updateImage(Uri uri)
	{
		m_uriImage = uri;
		ImageView imageButton = (ImageView) findViewById(R.id.share_button_photo);
		if (m_uriImage != null) {
			// Decoded to at least the share_image width and height from resources, so the
			// thumbnail fills the photo button.
			Bitmap bitmap = GraphicsUtil.decodeBitmapAtLeast(this, m_uriImage, getResources().getDimensionPixelSize(R.dimen.share_image_width), getResources().getDimensionPixelSize(R.dimen.share_image_height));
			imageButton.setImageBitmap(bitmap);
		} else {
			imageButton.setImageResource(R.drawable.selector_sharing_upload_photo);
		}
		// Recounted because counting providers are told whether an image is attached.
		updateCharacterCount();
	}

	public void onShareOperationComplete(IShareOperation operation, IShareOperation.Status status)
	{
		switch (status) {
		case SUCCESS:
			// A successful login leads to the editor, and a successful post leads to the status
			// message.
			if (operation.getType() == IShareOperation.Type.LOGIN) {
				// Show editor filled with initial text.
				showEditor();
			} else {
				String strProviderName = getIntent().getStringExtra(EXTRA_PROVIDER);
				// The analytics event records the localized channel title and whether a photo was
				// attached as "YES" or "NO".
				FlurryAgent.logEvent("Share", ImmutableMap.of("Channel", ShareCentre.localizedProviderTitle(this, strProviderName), "Added_Photo", (m_uriImage == null) ? "NO" : "YES"));

				// Message state provides status message.
				setBottomState(KBottomState.MESSAGE);
			}
			break;
		case FAILURE:
			boolean bCancel = false;
			String strMessage;

			// A failed login logs the provider out and closes the activity after the dialog. A
			// failed post keeps the editor so the user can retry.
			if (operation.getType() == IShareOperation.Type.LOGIN) {
				m_provider.logout();
				strMessage = getResources().getString(R.string.SHARE_COULD_NOT_LOGIN);
				bCancel = true;
			} else {
				strMessage = getResources().getString(R.string.SHARE_COULD_NOT_POST);
			}
			if (operation.getResultDescription() != null) {
				// The provider's description is appended after a colon, giving "<could-not-post
				// text>: <description>".
				strMessage += ": " + operation.getResultDescription();
			}

			setBottomState(KBottomState.HIDDEN);
			showError(strMessage, bCancel);
			findViewById(R.id.share_text).requestFocus();
			break;
		case LAUNCHED_ACTIVITY:
		case CANCELLED:
			finish();
			break;
		case REAUTH:
			// After logout the login view returns and a new login starts; its SUCCESS then shows
			// the editor again.
			m_provider.logout();
			setBottomState(KBottomState.HIDDEN);
			((ViewAnimator) findViewById(R.id.animator)).setDisplayedChild(0);
			ShareCentre.startOperation(m_provider.operationLogin(), this);
		}
	}

	private void setBottomState(KBottomState state)
	{
		if (state == m_bottomState)
			return;

		View viewButtonPost = findViewById(R.id.share_button_post);
		View viewButtonPhoto = findViewById(R.id.share_button_photo);
		TextView textButtonCancel = ((TextView) findViewById(R.id.share_button_cancel));
		View viewText = findViewById(R.id.share_text);

		boolean bEnabled = (state != KBottomState.WAITING);

		viewButtonPost.setEnabled(bEnabled);
		viewButtonPhoto.setEnabled(bEnabled);
		viewText.setEnabled(bEnabled);
		// INVISIBLE rather than GONE keeps the Post button's space in the layout while WAITING or
		// MESSAGE.
		viewButtonPost.setVisibility((state == KBottomState.HIDDEN) ? View.VISIBLE : View.INVISIBLE);

		textButtonCancel.setText((state == KBottomState.MESSAGE) ? R.string.SHARE_CLOSE : R.string.SHARE_CANCEL);

		ViewAnimator animatorPost = (ViewAnimator) findViewById(R.id.post_animator);
		animatorPost.setVisibility((state == KBottomState.HIDDEN) ? View.GONE : View.VISIBLE);
		// Child 0 of post_animator is the message and child 1 is the waiting view; it is GONE in
		// HIDDEN.
		animatorPost.setDisplayedChild((state == KBottomState.MESSAGE) ? 0 : 1);

		m_bottomState = state;
	}


	private void initCharacterCount()
	{
		if (m_provider instanceof ICharacterCountingShareProvider) {
			ICharacterCountingShareProvider provider = (ICharacterCountingShareProvider) m_provider;
			((TextView) findViewById(R.id.character_limit)).setText("/" + provider.getCharacterLimit());
			findViewById(R.id.character_count_row).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.character_count_row).setVisibility(View.GONE);
		}
	}

	private void updateCharacterCount()
	{
		if (m_provider instanceof ICharacterCountingShareProvider) {
			ICharacterCountingShareProvider providerCount = (ICharacterCountingShareProvider) m_provider;
			String strMessage = ((TextView) findViewById(R.id.share_text)).getText().toString();
			// The provider decides the count, given the text and whether an image is attached,
			// e.g. showing "12" next to "/140".
			int count = providerCount.getCharacterCount(strMessage, m_uriImage != null);
			((TextView) findViewById(R.id.character_count)).setText(String.valueOf(count));
		}
	}

	public void showViewForShareOperation(IShareOperation operation, View view)
	{
		FrameLayout overlayView = (FrameLayout) findViewById(R.id.webview_frame);
		// An operation's view, such as a web login page, is laid over the screen filling the frame
		// until hideViewForShareOperation removes it.
		overlayView.addView(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	}

	public void hideViewForShareOperation(IShareOperation operation, View view)
	{
		FrameLayout overlayView = (FrameLayout) findViewById(R.id.webview_frame);
		overlayView.removeView(view);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	public void afterTextChanged(Editable s)
	{
		// Each edit refreshes the count.
		updateCharacterCount();
	}
}
