/*
 * Shows a loading spinner and, on request, one of a configured list of splash images. onCreate
 * applies any configured orientation, inflates loading_layout and caches the three views that the
 * other methods toggle, so none of them may run before onCreate.
 */
package com.brisalio.autour;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Displays a progress spinner and an optional splash image for the Autour activity.
 */
public class SplashActivity extends AutourActivityBase
{
    private View loadingView;
    private FrameLayout frame;
    private ImageView splashView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// A value of -1 is treated as no orientation request; any other value is applied before
    	// super.onCreate runs.
    	int orientation = getConfig().getSplashOrientation(this);
    	if (orientation != -1)
    	{
    		setRequestedOrientation(orientation);
    	}
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.loading_layout);

        frame = (FrameLayout)findViewById(R.id.content_frame);
        splashView = (ImageView)findViewById(R.id.splash);
        loadingView = findViewById(R.id.loading_spinner);
    }
    
    protected FrameLayout getFrame()
    {
    	return frame;
    }
    
	@Override
	public void setLoadingDialogVisible(boolean visible)
	{
		loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public boolean isLoadingDialogVisible()
	{
		return loadingView.getVisibility() == View.VISIBLE;
	}
	
	public boolean isSplashVisible()
	{
		return splashView.getVisibility() == View.VISIBLE;
	}
	
	public void showSplash(int splashIndex)
	{
		int[] splash_resources = getConfig().getSplashResources();
		// An index at or past the end of the configured array is ignored and leaves the splash as
		// it was.
		if (splashIndex < splash_resources.length)
		{
			int resourceId = splash_resources[splashIndex];
			splashView.setImageResource(resourceId);
			splashView.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideSplash()
	{
		splashView.setVisibility(View.GONE);
		// Clearing the image after hiding it drops the view's reference to the splash image while
		// the view itself stays in the layout.
		splashView.setImageBitmap(null);
	}
}
