package com.brisalio.autour;

import android.app.Activity;

import com.brisalio.autour.web.AutourWebApplication;

/**
 * This class can be overridden to provide custom settings for the application.
 * ** Don't change the class name **
 */
public class AutourApp extends AutourWebApplication
{
	/**
	 * Loaded by name from AutourActivityBase.getApp, so the package and class name must not
	 * change.
	 */
	@Override
    public void handleEvent(Activity activeActivity, Object eventID, Object eventData)
    {
    	//Add event code here!
    }
    
    @Override
    public AutourConfig getConfig()
    {
    	// Creates a new config on each call, so its class cache starts empty every time.
    	return new AutourConfig();
    }
}
