package com.brisalio.autour;

import android.app.Activity;

/**
 * The app that the launcher hands over to once content is ready. It is loaded by name as
 * com.brisalio.autour.AutourApp (see AutourActivityBase.getApp).
 */
public abstract class IAutourApp
{
	public abstract AutourConfig getConfig();

	/**
	 * Starts the app over the launcher activity; true when it started now.
	 */
	public abstract boolean onStart(Autour app);

	public abstract void onStop(Autour app);

	public abstract void onResume(Autour app);

	public abstract void onPause(Autour app);

	/**
	 * Called first in Autour.onCreate, before anything is set up.
	 */
	public void onInit(Autour app)
	{
	}

	public void handleEvent(Activity activeActivity, Object eventID, Object eventData)
	{
	}

	public LoaderMediator createLoaderMediator()
	{
		return new LoaderMediator();
	}
}
