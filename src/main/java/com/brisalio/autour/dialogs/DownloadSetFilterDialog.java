/*
 * Dialog subclass whose create and getDownloadSet both return null; it keeps only the listener
 * held by the base class.
 */
package com.brisalio.autour.dialogs;

import com.brisalio.network.DownloadSet;

public class DownloadSetFilterDialog extends Dialog {

	public DownloadSetFilterDialog(DialogListener listener) {
		super(listener);
	}

	public DownloadSet getDownloadSet()
	{
		return null;
	}
	
	@Override
	protected android.app.Dialog create() {
		return null;
	}
}
