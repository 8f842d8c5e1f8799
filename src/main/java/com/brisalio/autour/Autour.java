package com.brisalio.autour;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.brisalio.autour.db.Datastore;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;
import com.brisalio.util.Preferences;

/**
 * Main activity. It shows the splash screens in order and starts the app only once they are done
 * and the loader reports data ready. appStarting and appStarted change only while holding
 * appStartedMutex.
 */
public class Autour extends  SplashActivity
{
    public static final boolean DEBUG_TRACE_STARTUP = false;
    public static final boolean DEBUG_TRACE_APP = false;
	private static Application application;
	private static boolean isRunning = false;
	private boolean appStarted;
	private boolean appStarting;
	private Object appStartedMutex;

	
	public static final String QUIT_APP = "com.brisalio.autour.QUIT_APP";
	public static final String RESTART_APP = "com.brisalio.autour.RESTART_APP";
	public static final String SELECT_LANGUAGE = "com.brisalio.autour.SELECT_LANGUAGE";
	
	private static Autour instance;
	
	public static Autour getActivityContext()
	{
		return instance;
	}


	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Must come before super.onCreate, because AutourActivityBase.onCreate exits the process
    	// when isRunning() is false.
    	Autour.isRunning = true;
    	
    	getApp().onInit(this);
    	
        super.onCreate(savedInstanceState);
        
    	// Spaces become underscores; for example, site "My Site" gives the tag "Autour_My_Site".
    	Debug.tag = ("Autour " + getConfig().getSiteIdentifier()).replace(' ', '_');
    	Debug.startTrace("autour", DEBUG_TRACE_APP);
    	Debug.startTrace("autour_startup", DEBUG_TRACE_STARTUP);
    	

    	Application app = (Application)getApplicationContext();
        Autour.application = app;
        Autour.instance = this;
        appStartedMutex = new Object();

        Preferences.setContext(app);

        //Make sure we are displaying the first splash screen
        showSplash(0);

        Debug.print("Device provisioning ID: " + Platform.getDeviceID());
        Datastore.start();
        WebConnectionManager.start();
        
        Bundle extras = getIntent().getExtras();
        SharedPreferences prefs = getSharedPreferences("com.brisalio.autour", MODE_PRIVATE);
        if (QUIT_APP.equals(getIntent().getAction()))
        	return; // created only to finish (onResume): a failed load stays failed for the next start
        if ((getConfig().forceLanguageSelection()) || (extras != null && extras.getBoolean(SELECT_LANGUAGE)) || (prefs != null && prefs.getBoolean("AppLoaderFailed", false)))
        	LoaderMediator.create(true); //Forcing language selection, language selection requested, or recovering from a failed loader cycle
        else
        	LoaderMediator.create(false);
   
    }
    
    @Override
    public void onDestroy()
    {
    	Debug.stopTrace(DEBUG_TRACE_APP);
    	super.onDestroy();
    }
    
    public static boolean isRunning()
    {
    	return Autour.isRunning;
    }
    
    public static Application getAndroidApplication()
    {
    	return Autour.application;
    }
    

	@Override
	public void onPause()
	{
    	setWakeLock(false);
		// Drops pending splash advances and delayed startApp retries, so none of them fire while
		// paused.
		handler.removeCallbacksAndMessages(null);

        synchronized (appStartedMutex)
        {
        	if (appStarted)
        	{
				Autour.getApp().onPause(this);
        	}
        	else if (appStarting)
        	{
        		// A start that has not finished is reset, so the next resume begins it again.
        		stopApp();
        	}
        	
        	// The dialog stays visible only while a start is in progress.
        	if (!appStarting)
                setLoadingDialogVisible(false);
        }
        
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

        //Check for the "quit" flag
        if (Autour.QUIT_APP.equals(getIntent().getAction()))
            finish();

        synchronized (appStartedMutex)
        {
            if (appStarted)
            {
            	Autour.getApp().onResume(this);
            }
            else
            {
            	//We always try to run through the splashes, in case our operation was interrupted earlier
                showNextSplash();
                
                //However, the app only starts if loading was successful last time around
                if (LoaderMediator.isDataReady())
                	startApp();
            }
        }
	}

	@Override
	public void setLoadingDialogVisible(boolean show)
	{
		//The loading dialog shouldn't be visible while the splash screen is visible
		super.setLoadingDialogVisible(show && !splashHidden());
	}

	/**
	 * Checks whether the app is started.  This synchronized method should
	 * be called in any thread that runs in parallel with the main UI thread.
	 * The actual value of appStarted should be used in all other cases.
	 */
	private boolean isAppStarted()
	{
		synchronized(appStartedMutex)
		{
			return appStarted;
		}
	}
	
	/**
	 * The sleep happens only after the app has started. An interrupt ends it early and is ignored.
	 */
	public void sleepIfAppStarted(long time)
	{
        if (Autour.getActivityContext().isAppStarted())
        {
            try
            {
                Thread.sleep(time);
            } catch (InterruptedException e) { }
        }
	}
	
	/**
	 * Attempts to start the application.  This will run in all circumstances,
	 * but will only actually initialize the app if the splash screen is no longer present.
	 */
	@Override
	public void startApp()
	{
        synchronized (appStartedMutex)
        {
	        // Guards against starting twice. While splashes remain, it retries every 500 ms on the
	        // UI handler.
	        if (!appStarted && !appStarting)
	        {
	        	//Check that all splashes have been displayed
	        	if (!splashesFinished())
	        	{
	        		//Delay, then try again
	        		handler.postDelayed(new Runnable()
            		{
            			public void run()
            			{
            				startApp();
            			}
            		}, 500);
	        	}
	        	else
	        	{
	        		// Set before onStart. If onStart returns false, appStarted stays false until
	        		// appStartedCallback is called.
	        		appStarting = true;
	        		
		            if (getApp().onStart(this))
		            	appStartedCallback();
	        	}
	        }
        }
	}

	/**
	 * Returns true only for the first move from starting to started. Repeated calls, or calls
	 * after stopApp, return false.
	 */
	public boolean appStartedCallback()
	{
		synchronized (appStartedMutex)
		{
	        if (appStarting && !appStarted)
	        {
	            appStarted = true;
	            
	            LoaderMediator.applicationIsLoaded();
	            return true;
	        }
	        else
	        	return false;
		}
	}
	
	@Override
	public void stopApp()
	{
        synchronized (appStartedMutex)
        {
        	if (appStarted || appStarting)
        	{
            	//Show the last splash screen again
	            int[] splash_resources = getConfig().getSplashResources();
	            // With 3 splashes this shows index 2 and sets splashIndex to 3. splashesFinished()
	            // is then true and splashHidden() false, so the loading dialog stays suppressed.
	            showSplash(splash_resources.length - 1);
	            splashIndex = splash_resources.length;
	            
	            appStarting = false;
	            appStarted = false;
        	}
        }
	}

	private Handler handler = new Handler();

	
	//Splash management
	private int splashIndex = -1;


	@Override
	public void hideSplash()
	{
		super.hideSplash();
		splashIndex = -1;
	}
	
	

	private boolean splashesFinished()
	{
		// Both the hidden state and the past-the-end state count as finished.
		return splashIndex >= getConfig().getSplashResources().length || splashIndex < 0;
	}
	
	private boolean splashHidden()
	{
		return splashIndex < 0;
	}
	
	/**
	 * Each step schedules the next one using that splash's duration. After the last splash,
	 * splashIndex equals the count and nothing more is posted. The durations array must be at
	 * least as long as the resources array.
	 */
	private void showNextSplash()
	{
        splashIndex++;

        int[] resources = getConfig().getSplashResources();
        
        if (splashIndex < resources.length)
        {
        	showSplash(splashIndex);

        	handler.postDelayed(new Runnable()
    		{
    			public void run()
    			{
    				//Go back for next splash
    				showNextSplash();
    			}
    		}, getConfig().getSplashDurations()[splashIndex]);
        }
	}
}
