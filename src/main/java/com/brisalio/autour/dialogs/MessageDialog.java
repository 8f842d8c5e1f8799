package com.brisalio.autour.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.brisalio.autour.LoaderMediator;

public class MessageDialog extends Dialog {

	private AlertDialog alert;

	private int selectedButton = 0;
	private boolean wasCanceled = false;
	
	private String message;
	private String[] buttons;
	
	protected void onClick(int id)
	{
		/*
		 * Button ids are negative (positive -1, negative -2, neutral -3),
		 * so map them to 0-based indices.
		 */
		selectedButton = -1 - id;

		// With three buttons the neutral button shows buttons[1] and the negative one buttons[2]
		if (buttons.length == 3 && selectedButton > 0) {
			// Example: neutral -3 gives 2, mapped to 1; negative -2 gives 1, mapped to 2. With two
			// buttons, negative -2 stays 1.
			selectedButton = 3 - selectedButton;
		}
		listener.dialogWasDismissed(this);		
	}
	
	protected void onCancel()
	{
		wasCanceled = true;
		listener.dialogWasDismissed(this);
	}
	
	public int getSelectedButton()
	{
		// If we were canceled, we have to devise a value to go with the cancel here
		//
		int retButton = 0;
		
		// If there is more than one button, just use the last one, that's usually the
		// cancel button
		if (wasCanceled) {
			// With no buttons the cancel value is 0, the same as a first-button click.
			retButton = buttons.length > 0 ? buttons.length - 1 : 0;
		}
		else {
			retButton = selectedButton;
		}
		
		return (retButton);
	}
	
	public boolean wasCanceled()
	{
		return wasCanceled;
	}
	
	public MessageDialog(DialogListener listener, String message, String[] buttons)
	{
		super(listener);
		this.message = message;
		this.buttons = buttons;
	}
	
	/**
	 * Only valid after show(), because alert is built in create(). Each show() resets cancelable
	 * to true.
	 */
	public void setCancelable(boolean cancelable)
	{
		alert.setCancelable(cancelable);
	}

	@Override
	protected android.app.Dialog create() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LoaderMediator.getActivityContext());

		
		DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				MessageDialog.this.onClick(id);
			}
		};

		DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				MessageDialog.this.onCancel();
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

		
		// Only the first three labels are used. An empty array shows no buttons, which leaves the
		// back key as the only way out.
		if (buttons.length >= 1) {
			alertBuilder.setPositiveButton(buttons[0], dialogOnClickListener);
		}
		if (buttons.length == 2) {
			alertBuilder.setNegativeButton(buttons[1], dialogOnClickListener);
		}
		else if (buttons.length == 3) {
			alertBuilder.setNeutralButton(buttons[1], dialogOnClickListener);
			alertBuilder.setNegativeButton(buttons[2], dialogOnClickListener);
			
		}
			
		alertBuilder.setMessage(message);
		alert = alertBuilder.create();

		alert.setCancelable(true);
		// The back key cancels, but outside taps do not.
		alert.setCanceledOnTouchOutside(false);
		alert.setOnCancelListener(dialogOnCancelListener);
		alert.setOnKeyListener(dialogOnKeyListener);

		return alert;
	}
}
