/*
 * Shows a non-cancelable horizontal progress bar that callers update through setDownloaded; it
 * never calls its listener.
 */
package com.brisalio.autour.dialogs;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.S;

public class DownloadProgressDialog extends Dialog {

	public DownloadProgressDialog(DialogListener listener) {
		super(listener);
	}
	
	/**
	 * Scales the byte counts to a percent, so 512 of 2048 gives 25. The progress field exists only
	 * after create, so call this after show.
	 */
	public void setDownloaded(long down, long total)
	{
		// With a total of 0, the float division gives NaN or Infinity, which the int cast turns
		// into 0 or Integer.MAX_VALUE.
		float p = (float) down / (float) total;
		p *= 100;
		progress.setProgress((int) p);
	}
	
	ProgressDialog progress;

	@Override
	protected android.app.Dialog create() {
		progress = new ProgressDialog(LoaderMediator.getActivityContext());
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage(S.DOWNLOADING_DOTS());
		progress.setCancelable(false);
		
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
		progress.setOnKeyListener(dialogOnKeyListener);
		
		return progress;
	}
}
