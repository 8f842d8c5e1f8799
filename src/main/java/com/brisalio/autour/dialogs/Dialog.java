package com.brisalio.autour.dialogs;

abstract public class Dialog {
	protected android.app.Dialog dialog;
	
	protected DialogListener listener;

	// Any classes extending this might want some kind of context, this is just a suggestion
	public String context;
	
	public Dialog(DialogListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Stays true after the user dismisses the window, until hide() runs.
	 */
	public boolean isVisible()
	{
		return (dialog != null);
	}

	/**
	 * Dismisses any earlier window, then builds a fresh one through create().
	 */
	public void show()
	{
		hide();
		dialog = create();
		dialog.show();
	}

	public void hide()
	{
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	abstract protected android.app.Dialog create();
}
