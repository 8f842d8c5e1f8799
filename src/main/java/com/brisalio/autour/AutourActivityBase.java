package com.brisalio.autour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Debug;

import java.util.Locale;

/**
 * Base for the app's activities. It handles Flurry sessions, loader pause/resume, the wake lock,
 * touch blocking and view teardown.
 */
public class AutourActivityBase extends FragmentActivity
{
    /**
     * Shared by all activities and created lazily on the first getApp() call.
     */
    private static IAutourApp app;

    private Handler m_handler = new Handler();
    
    private boolean block_touch_events = false;
    
    private boolean wakeLockEnabled;
    private PowerManager.WakeLock wakeLock;

    /**
     * This should be implemented in the subclass to perform any startup duties
     */
    public void startApp()
    {
        /* App startup code goes in here */
    }

    /**
     * Restarts the application by bringing the main activity back to the top.
     */
	public void stopApp()
	{
		Intent intent = new Intent(this, Autour.class);
		intent.setAction(Autour.RESTART_APP);
		// CLEAR_TOP returns to the existing Autour activity and finishes the activities above it.
		// The action tells it why.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
    
	public Handler getHandler()
	{
		return m_handler;
	}

	public void setLoadingDialogVisible(boolean show)
	{
	}
    
    public void mediatorQuit()
    {
		Intent intent = new Intent(this, Autour.class);
		// Autour.onResume finishes itself when it sees this action.
		intent.setAction(Autour.QUIT_APP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    }
	
	
	/**
	 * Called by the language selector, stores the new language and applies it.
	 * @param setting the language code
	 */
	public void setLanguage(String setting)
	{
    	SharedPreferences prefs = getSharedPreferences("com.brisalio.autour", MODE_PRIVATE);
    	// commit() writes synchronously, so the language is stored before the locale changes.
    	prefs.edit().putString("ActiveLanguage", setting).commit();

		Locale locale = new Locale(setting);

		// Only update the locale if it actually differs from the current one
		Configuration config = getResources().getConfiguration();
		// setting is compared as a bare language code, like the one from Locale.getLanguage().
		if (!config.locale.getLanguage().equals(setting))
		{
			config.locale = locale;
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
			Locale.setDefault(locale);
		}

        Datastore.set_language(setting);
	}

	
	public void setWakeLock(boolean enable)
	{
		// Acts only on a change, so acquire and release stay paired. Releasing an unheld lock
		// throws.
		if (wakeLockEnabled != enable)
		{
			if (wakeLock == null)
			{
		        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		        // Keeps the screen on but dimmed. ON_AFTER_RELEASE restarts the screen timeout
		        // when the lock is released.
		        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | 
                        PowerManager.ON_AFTER_RELEASE, 
                        "Tristan Autour (" + getConfig().getSiteIdentifier() + ")");
			}
			
			wakeLockEnabled = enable;

			if (enable)
			{
		        wakeLock.acquire();
			}
			else
			{
		        wakeLock.release();
			}
		}
	}
    
    
    protected static IAutourApp getApp()
    {
        // The class is loaded by name. If that fails, app stays null and the next call tries
        // again.
        if (app == null)
        {
        	Class<?> appclass;
			try {
				appclass = AutourActivityBase.class.getClassLoader().loadClass("com.brisalio.autour.AutourApp");
            	app = (IAutourApp)appclass.newInstance();
			}
			catch(Exception e) {
                Debug.error("Could not create AutourApp object; you have done something wrong.");
				e.printStackTrace();
			}
        }

    	return app;
    }
    
    
    public static AutourConfig getConfig()
    {
    	return Autour.getApp().getConfig();
    }

    
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Exits when Autour.onCreate has not run in this process, for example when a new process
        // starts directly in another activity.
        if (!Autour.isRunning())
        	System.exit(0);
		
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();

		if (Autour.getConfig().flurryEnabled())
			FlurryAgent.onStartSession(this, Autour.getConfig().getFlurryApiKey());
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();

		if (Autour.getConfig().flurryEnabled())
			FlurryAgent.onEndSession(this);
    }

	@Override
	protected void onResume()
	{
		super.onResume();

        LoaderMediator.resume(this);
	}
	
	@Override
	protected void onPause()
	{
	   	// Released before pausing so the screen is not held on while in the background.
	   	setWakeLock(false);
		LoaderMediator.pause();

		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		removeAllViewsFromActivity(this);
		super.onDestroy();
	}

	
	
	/**
	 * Removes all view references from a specified activity. This frees up a lot of memory by allowing
	 * the garbage collector to destroy more objects.
	 */
	public static void removeAllViewsFromActivity(Activity activity)
	{
		//Clean up the view hierarchy
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		unbindViewGroupReferences(root);

		//Make it so!
		System.gc();
	}
	
	private static void unbindViewGroupReferences(ViewGroup viewGroup)
	{
		//Clean up all event references from the view and sub-views
		int nrOfChildren = viewGroup.getChildCount();
		for (int i = 0; i < nrOfChildren; i++)
		{
			View view = viewGroup.getChildAt(i);
			
			unbindViewReferences(view);
			
			if (view instanceof ViewGroup)
				unbindViewGroupReferences((ViewGroup) view);
		}
		
		//Remove all children views from the view group, once they have been walked
		try { viewGroup.removeAllViews(); } catch(Throwable t) { }
	}
	
	private static void unbindViewReferences(View view)
	{
		//Unbind listeners
		try { view.setOnClickListener(null); } catch(Throwable t) { }
		try { view.setOnCreateContextMenuListener(null); } catch(Throwable t) { }
		try { view.setOnFocusChangeListener(null); } catch(Throwable t) { }
		try { view.setOnKeyListener(null); } catch(Throwable t) { }
		try { view.setOnLongClickListener(null); } catch(Throwable t) { }
		try { view.setOnClickListener(null); } catch(Throwable t) { }
		
		//Unbind the background drawable
		Drawable bd = view.getBackground();
		// Clearing the callback stops the drawable from referring back to the view.
		if (bd != null)
			bd.setCallback(null);
		
		//ImageView tends to hold on to a lot of bitmap data
		if (view instanceof ImageView)
		{
			ImageView iv = (ImageView)view;
			Drawable id = iv.getDrawable();
			if (id != null)
				id.setCallback(null);
			iv.setImageDrawable(null);
			iv.setBackgroundDrawable(null);
		}
		
		//WebView cleanup
		if (view instanceof WebView)
		{
			((WebView)view).destroyDrawingCache();
			((WebView)view).destroy();
		}
	}
	
	/**
	 * Returns true when blocking all touch events for the activity.
	 */
	public boolean isBlockingTouchEvents()
	{
		return block_touch_events;
	}
	
	/**
	 * If true, prevents all touch events for the activity.
	 */
	public void setBlockTouchEvents(boolean block)
	{
		block_touch_events = block;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Returning false drops the event before any view receives it.
		if (block_touch_events)
			return false;
		else
			return super.dispatchTouchEvent(ev);
	}	
}
