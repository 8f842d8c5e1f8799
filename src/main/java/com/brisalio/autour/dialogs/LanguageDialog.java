/*
 * Shows a list of language names and records which language code the user tapped. The constructor
 * copies the codes, and create turns each code into a localized display name at the same position.
 * onClick maps the tapped row back through languages.get(id) before notifying the listener.
 */
package com.brisalio.autour.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.S;
import com.brisalio.util.Debug;
import com.brisalio.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageDialog extends Dialog {
	
	private AlertDialog alert;
	List<String> languages;
	
	String selectedLanguage;
	
	protected void onClick(int id)
	{
		selectedLanguage = languages.get(id);
		Debug.print("LanguageDialog clicked " + selectedLanguage);
		listener.dialogWasDismissed(this);		
	}
	
	public String getSelectedLanguageCode()
	{
		return selectedLanguage;
	}
	
	public LanguageDialog(DialogListener listener, List<String> languages) {
		super(listener);
		// The copy keeps later changes to the caller's list from shifting the row-to-code mapping.
		this.languages = new ArrayList<String>(languages);
		// Reads the caller's list, so it must hold at least one code; the first code is the result
		// until a row is tapped.
		selectedLanguage = languages.get(0);
	}

	@Override
	protected android.app.Dialog create() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LoaderMediator.getActivityContext());

		alertBuilder.setTitle(S.CHOOSE_LANGUAGE());
		
		DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				LanguageDialog.this.onClick(id);
			}
		};

		String[] displayLanguages = new String[languages.size()];
		int i = 0;
		for(String language : languages) {
			Locale locale = new Locale(language);
			displayLanguages[i] = Util.getLocalizedLanguage(locale);
			i++;
		}
		alertBuilder.setItems(displayLanguages, dialogOnClickListener);
		
		// The dialog is not cancelable and has no cancel listener, so only a row tap ends it
		// through the listener; for example, codes en and fr with row 1 tapped yield fr.
		alertBuilder.setCancelable(false);
		alert = alertBuilder.create();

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
		alert.setOnKeyListener(dialogOnKeyListener);
		
		return alert;
	}
}
