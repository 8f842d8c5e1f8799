/*
 * Shows an indeterminate spinner with a please-wait message; it sets no click or cancel handlers,
 * so it never calls its listener.
 */
package com.brisalio.autour.dialogs;

import android.app.ProgressDialog;
import android.view.WindowManager;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.S;

public class AutoUpdatingDialog extends Dialog {

	public AutoUpdatingDialog(DialogListener listener) {
		super(listener);
	}

	@Override
	protected android.app.Dialog create() {

		ProgressDialog dialog = new ProgressDialog(LoaderMediator.getActivityContext());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(S.PLEASE_WAIT());
		// The window is not focusable, so key input goes to the window behind it.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		return dialog;
	}
}
