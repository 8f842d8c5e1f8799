/*
 * Plays, in full screen, the video whose URI arrives as the launching intent's data, with a
 * loading view on top until the player is prepared. When playback ends, either by completion or by
 * a back press before completion, the activity ends the Flurry timed event named in an intent
 * extra, if one is present. It also sets a result intent that carries a JavaScript call string
 * with the end time and the duration. The videoFinished flag is shared between the completion
 * listener and onBackPressed, so the back path does not overwrite the result that completion
 * already set.
 */
package com.brisalio.autour;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.flurry.android.FlurryAgent;
import com.brisalio.util.Debug;
import com.brisalio.view.VideoView;

import java.util.Locale;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnErrorListener 
{
	/**
	 * Intent extra key for the name of a Flurry timed event to end when playback stops; if the
	 * extra is absent, no event is ended.
	 */
	public final static String FLURRY_EVENT_TO_END = "flurry_event";
	/**
	 * Result extra key under which the JavaScript finish call is returned to the caller.
	 */
	public final static String JS_EVENT = "js_event";
	
    private VideoView m_videoView;
    private Uri m_videoUri;
    private FrameLayout frame;
    private View loadingView;
    /**
     * Set by the completion listener so that onBackPressed skips building a second finish event.
     */
    private boolean videoFinished = false;
 
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Intent creationIntent = getIntent();
        frame = new FrameLayout(this);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);
        m_videoView = new VideoView(this);
        m_videoView.setMediaController(new MediaController(this));
        m_videoView.setOnErrorListener(this);
        frame.addView(m_videoView, frameParams);
        setContentView(frame);
        
        // Added after the video view, so the FrameLayout draws it on top until onPrepared removes
        // it.
        loadingView = View.inflate(this, R.layout.video_loading_layout, null)  ;
        frame.addView(loadingView);

        m_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
			@Override
			public void onPrepared(MediaPlayer mp) 
	        {
				frame.removeView(loadingView);
				m_videoView.start();
			}       	
        });

        m_videoView.setOnCompletionListener(new VideoView.VideoOnCompletionListener()
        {
			@Override
			public void onComplete(MediaPlayer mp, float endTimeSeconds) 
			{
				videoFinished = true;
				Debug.print("[VideoPlayerActivity] playback completed for " + m_videoUri);
				// On natural completion, the end time is passed as both time and duration.
				createJsFinishEvent(endTimeSeconds, endTimeSeconds);
				VideoPlayerActivity.this.finish();
			}
        });
        
        m_videoView.setOnDestroyedListener(new VideoView.OnDestroyedListener()
			{
				@Override
				public void onDestroyed(MediaPlayer mp) 
				{
				}
        });
   

        // With null data, nothing is loaded and only the loading view stays on screen.
        m_videoUri = creationIntent.getData();
        if (m_videoUri != null)
        {
        	try	{
        			String scheme = m_videoUri.getScheme();
        			// The if guards only setVideoURI; start, requestFocus and setKeepScreenOn run
        			// whether or not a scheme is present.
        			if(scheme !=null)
        				m_videoView.setVideoURI(m_videoUri);	        		
					m_videoView.start();
					m_videoView.requestFocus();
					m_videoView.setKeepScreenOn(true);	
        	}catch(Exception e){
        		e.printStackTrace();
			}
        }
    }
    
    @Override
    public void onBackPressed()
    {
    	// Milliseconds are divided by 1000.0f to give seconds, e.g. 45500 ms becomes 45.5.
    	if (!videoFinished) {
	    	createJsFinishEvent(m_videoView.getCurrentPosition()/1000.0f, m_videoView.getDuration() / 1000.0f);
	    }

    	super.onBackPressed();
    }
    
    private void createJsFinishEvent(float endTimeSeconds, float durationSeconds) {
		String timedEvent = getIntent().getStringExtra(FLURRY_EVENT_TO_END);
    	if (timedEvent != null) {
    		FlurryAgent.endTimedEvent(timedEvent);
    	}
    	
        Intent intent = new Intent();
        // Locale.US keeps '.' as decimal separator so the JavaScript stays valid
        String finishEvent = 
        	String.format(Locale.US, "__video_listener_internal({ 'event' : 'finish', 'time' : %f, 'duration' : %f})", endTimeSeconds, durationSeconds);
        intent.putExtra(JS_EVENT, finishEvent);
      
        // The result is set before super.onBackPressed or finish, so it is in place when the
        // activity closes.
        setResult(Activity.RESULT_OK, intent);
    }

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		Debug.print("[VideoPlayerActivity] playback failed for " + m_videoUri);
		// Only logs the failure; returning false reports the error as not handled here.
		return false;
	}
}
