/*
 * Callback the choosing dialogs invoke with themselves after storing a click or cancel result.
 */
package com.brisalio.autour.dialogs;

public interface DialogListener {
	public void dialogWasDismissed(Dialog dialog);
}
