/*
 * Presents a list of bundle choices built from an options map and reports the picked one through
 * the listener. The constructor fills two parallel lists: items holds the row labels and
 * optionValues holds the matching AdminOptionBundle constants, so a click on row id maps to
 * optionValues.get(id). create builds a fresh AlertDialog from these lists each time the base
 * class shows it.
 */
package com.brisalio.autour.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.S;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdminDialog extends Dialog {
	
	public static final int AdminOptionBundleHead = 0;
	public static final int AdminOptionBundleStaging = 1;
	public static final int AdminOptionBundleProduction = 2;
	public static final int AdminOptionBundleCustom = 3;
	
	/**
	 * Returns the first list entry until a row is clicked: custom if present, otherwise head,
	 * staging or production.
	 */
	public int getBundleOption()
	{
		return selectedOption;
	}

	private AlertDialog alert;
	/**
	 * Parallel to items: index i holds the bundle constant for the label at row i.
	 */
	private List<Integer> optionValues = new ArrayList<Integer>(5);
	private List<String> items = new ArrayList<String>(5);

	private int selectedOption;
	private boolean wasCanceled;

	
	protected void onClick(int id)
	{
		//
		// bundle option stored at the clicked list position
		//
		selectedOption = optionValues.get(id);
		
		listener.dialogWasDismissed(this);		
	}
	
	protected void onCancel()
	{
		wasCanceled = true;
		listener.dialogWasDismissed(this);
	}
	
	public boolean wasCanceled()
	{
		return wasCanceled;
	}
	
	/**
	 * The map must hold "custom", "head" and "staging" entries, since each value is unboxed for
	 * comparison. For example, custom 42, head 1 and staging 0 give the rows "42", head and
	 * production with values 3, 0 and 2, and clicking row 1 selects 0.
	 */
	public AdminDialog(DialogListener listener, Map<String, Integer> options) {
		
		super(listener);
		
		// Custom must be first and only if its value is non-zero.
		if (options.get("custom") != 0) {
			optionValues.add(AdminOptionBundleCustom);
			items.add(options.get("custom").toString());
		}

		// Add these in the order we want them to appear on the list.
		//
		if (options.get("head") == 1) {
			optionValues.add(new Integer(AdminOptionBundleHead));
			items.add(S.HEAD());
		}
		
		if (options.get("staging") == 1) {
			optionValues.add(new Integer(AdminOptionBundleStaging));
			items.add(S.STAGING());
		}

		// Production is always last.
		optionValues.add(new Integer(AdminOptionBundleProduction));
		items.add(S.PRODUCTION());
		
		// Production is always appended, so the list has at least one entry and get(0) cannot
		// fail.
		selectedOption = optionValues.get(0);
		wasCanceled = false;
	}
	
	@Override
	protected android.app.Dialog create() {
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LoaderMediator.getActivityContext());
		
		DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				AdminDialog.this.onClick(id);
			}
		};
		
		DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				AdminDialog.this.onCancel();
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
		
		alertBuilder.setTitle(S.DIALOG_ADMIN_TITLE());		

		String[] itemArray = new String[items.size()];
		alertBuilder.setItems(items.toArray(itemArray), dialogOnClickListener);

		alert = alertBuilder.create();
		// Back presses and outside touches don't cancel the dialog, so the user has to pick a row
		// to end it.
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.setOnCancelListener(dialogOnCancelListener);
		alert.setOnKeyListener(dialogOnKeyListener);

		return alert;
	}
}
