/*
 * Lets the user pick an image source from a list whose camera row is present only when
 * cameraEnabled is set, then reports the choice through the listener. The click handler turns the
 * row position into a fixed kButton index, so callers read the same values either way. The cancel
 * handler stores kButtonCancelIndex. Callers read getSelectedIndex after dialogWasDismissed.
 */
package com.brisalio.autour.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.S;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerSourceDialog extends Dialog {

	/**
	 * -1 means no choice was made; 0 is the camera and 1 the library.
	 */
	public static final int kButtonCancelIndex = -1;
	public static final int kButtonCameraIndex = 0;
	public static final int kButtonLibraryIndex = 1;
	private int selectedIndex;
	private boolean cameraEnabled;

	public ImagePickerSourceDialog(DialogListener listener, boolean cameraEnabled) {
		super(listener);
		this.cameraEnabled = cameraEnabled;
		// Starts as cancel and is not reset on later shows, so a reused instance keeps its last
		// choice until a new click.
		selectedIndex = kButtonCancelIndex;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	@Override
	protected android.app.Dialog create() {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LoaderMediator.getActivityContext());

		// Captured so the anonymous listeners can pass the outer dialog, since this inside them is
		// the listener object.
		final ImagePickerSourceDialog picker = this;
		
		DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {

			// With the camera off, the single row 0 becomes 1, which is kButtonLibraryIndex; with
			// it on, rows 0 and 1 pass through unchanged.
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// id is the clicked row's position in the items list; without the camera row, row 0 is the library.
				selectedIndex = cameraEnabled ? id : id + 1;
				picker.listener.dialogWasDismissed(picker);
			}
		};

		DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				selectedIndex = kButtonCancelIndex;
				picker.listener.dialogWasDismissed(picker);
			}
		};

		DialogInterface.OnKeyListener dialogOnKeyListener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				// Consume search key presses while the dialog is showing.
				//
				if ((keyCode == KeyEvent.KEYCODE_SEARCH) &&
					(event.getRepeatCount() == 0))
					return true;
				else
					return false;
			}
		};

		List<String> items = new ArrayList<String>(2);
		if(cameraEnabled) {
			items.add(S.LABEL_IMAGE_SOURCE_CAMERA());
		}
		items.add(S.LABEL_IMAGE_SOURCE_LIBRARY());
		alertBuilder.setItems(items.toArray(new String[items.size()]), dialogOnClickListener);
		alertBuilder.setTitle(S.LABEL_SELECT_IMAGE_SOURCE());
		AlertDialog alert = alertBuilder.create();
		// Back presses and outside touches don't cancel, so the cancel handler runs only if the
		// dialog is cancelled directly.
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.setOnCancelListener(dialogOnCancelListener);
		alert.setOnKeyListener(dialogOnKeyListener);
		return alert;
	}
	
	
}
