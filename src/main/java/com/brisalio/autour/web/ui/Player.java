/*
 * An audio player widget lays out a play/pause button, a seek bar, elapsed and total time labels
 * and a loading spinner in one horizontal row, and drives a MediaPlayer from a background thread.
 * Callers queue Command objects with send_command. The thread started in the constructor drains
 * them in run() and acts on the player under mpmutex, pushing a Response to the command's mailbox
 * when one is given. UI refreshes go through the Handler: timerFire repeats every 250 ms while
 * audio plays and forwards progress to JavaScript once REGISTER has been received. exit() must be
 * called to end the thread, which then releases the MediaPlayer.
 */
package com.brisalio.autour.web.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisalio.autour.web.AutourWebActivity;
import com.brisalio.autour.web.R;
import com.brisalio.threading.Mailbox;
import com.brisalio.threading.Notifier;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Player extends LinearLayout implements MediaPlayer.OnCompletionListener, Runnable, SeekBar.OnSeekBarChangeListener,
		View.OnClickListener{
	// Logging
	private static final boolean DEBUG = false; // Whether to print debugging logs
		
	/**
	 * Unit of work for the player thread: the verb picks the action, cookie carries its argument
	 * (a String source for LOAD/LOADPLAY, an Integer millisecond position for SEEK), and receiver,
	 * when not null, gets the Response.
	 */
	public static class Command {
		public enum Verb {
			LOAD,
			LOADPLAY,
			PAUSE,
			PLAY,
			TOGGLE_PLAY,
			SEEK,
			STATUS,
			STOP,
			FREE,
			REGISTER,
			UNREGISTER
		}
				
		public Command(Verb verb) {		
			this.verb = verb;			
			cookie = null;			
			receiver = null;
		}
		
		public Command(Verb verb, Mailbox<Response> receiver) {		
			this.verb = verb;			
			cookie = null;			
			this.receiver = receiver;
		}
		
		public Command(Verb verb, Object cookie, Mailbox<Response> receiver) {
			this.verb = verb;
			this.cookie = cookie;
			this.receiver = receiver;
		}
		
		public Verb verb;
		public Object cookie;
		public Mailbox<Response> receiver;
	}
	
	/**
	 * Reply pushed to a command's receiver; success starts false and run() sets it true once the
	 * MediaPlayer exists, and for SEEK and STATUS the cookie becomes a JSONObject with duration,
	 * playing and position.
	 */
	public static class Response {
		public boolean success;
		public Object cookie;
		
		public Response() {
			success = false;
			cookie = null;
		}
	}
	
	public enum MediaPlayerTheme {
		MediaPlayerThemeBlackOnWhite,
		MediaPlayerThemeWhiteOnBlack,
		MediaPlayerThemeGrey,
		MediaPlayerThemeOrange
	}	
	
	// Events
	private Notifier notifier; // Notifier to control access to the command queue
    /**
     * Created with capacity 10 and the notifier, so pushes wake the command thread blocked in
     * notifier.block().
     */
    private Mailbox<Command>	command_queue; 	// Queue for commands
    private boolean				exit; // Whether the thread should exit	    
    private Object				exitMutex; // Mutex protecting access to exit
        
    private Thread thread;
	
	/**
	 * Whether the controls should be reset on the next timer tick (set when playback completes)
	 */
	private boolean resetControls = false;
	
	/**
	 * Whether the user has elected to see the duration of the track
	 */
	private boolean showDuration;
	
	/**
	 * Whether the play icon is visible
	 */
	private boolean playIconVisible;
	
	/**
	 * Multiply filters for the slider background and progress layers; both start at 0, so the
	 * constructor's setSliderColors call always differs and reloads the theme.
	 */
	private int topColor;
	private int bottomColor;
	
	private MediaPlayerTheme theme;
	
	private ImageButton play;
	private TextView time;
	private TextView duration;
	private ProgressBar spinner;
	private SeekBar seekbar;
	
	private Bitmap pauseIcon;
	private Bitmap playIcon;
	
	/**
	 * Whether player events should be dispatched to the JavaScript listener.
	 */
	private boolean	jsListening;

	/**
	 * The Media Player that is loaded and playing.
	 */
	private MediaPlayer mp;
	/**
	 * Whether the Media Player has its source set
	 */
	private boolean loaded;

	/**
	 * Handler to run on the UI thread from the backend
	 */
	private Handler handler;
	
	/**
	 * Mutex to ensure that only the media player is changing during a change
	 */
	private Object mpmutex;
	
    /**
     * Controls start hidden with only the spinner visible until the first displaySpinner(false).
     * The Handler is bound to the looper of the constructing thread, so UI updates from the
     * command thread are posted back there.
     */
    public Player(Context context) {
        super(context);
        
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(android.view.Gravity.CENTER);
        
        showDuration = false;
        playIconVisible = true;
        
        // Add the play button
        int playerPaddingW = Platform.diPixels(10, context);
        LinearLayout.LayoutParams playlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        playlp.gravity = android.view.Gravity.CENTER_VERTICAL;
        play = new ImageButton(context);
        play.setAdjustViewBounds(true);
        play.setBackgroundColor(0);
        play.setLayoutParams(playlp);
        play.setOnClickListener(this);
        play.setPadding(playerPaddingW, 0, playerPaddingW, 0);
        play.setScaleType(ImageView.ScaleType.CENTER);
        play.setVisibility(View.GONE);
        addView(play);
        
        // Add the seekbar
        seekbar = new SeekBar(context);
        seekbar.setOnSeekBarChangeListener(this);
        LinearLayout.LayoutParams seekbarlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	seekbarlp.weight = (float)1.0;    
    	
    	seekbar.setThumbOffset(Platform.diPixels(8,context));
    	
    	seekbar.setVisibility(View.GONE);
        addView(seekbar, seekbarlp);
        
        // Add a horizontal orientation linear layout for the time
        LinearLayout timeLayout = new LinearLayout(context);
        timeLayout.setOrientation(LinearLayout.HORIZONTAL);
        int timeXMargin = Platform.diPixels(15, context);
        int timeYMargin = Platform.diPixels(2, context);
        LinearLayout.LayoutParams timelp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timelp.setMargins(timeXMargin, timeYMargin, timeXMargin, timeYMargin);
        addView(timeLayout, timelp);
        
        // Add the time
        time = new TextView(context);
        time.setText("0:00");
        time.setVisibility(View.GONE);
        timeLayout.addView(time);

        duration = new TextView(context);
        duration.setText("/0:00");
        duration.setVisibility(View.GONE);
        timeLayout.addView(duration);
        
        // Add the spinner
        spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        spinnerParams.gravity = Gravity.CENTER;
        addView(spinner,spinnerParams);
    			
        mpmutex = new Object();
		mp = new MediaPlayer();
		mp.setOnCompletionListener(this);
        
        theme = MediaPlayerTheme.MediaPlayerThemeWhiteOnBlack;
        // Runs once with both slider colours still 0; the setSliderColors call below then applies
        // the real colours and loads the theme again.
        loadTheme();
		
		setSliderColors(0xFFFFFFFF, 0xFF777777);     
		
		handler = new Handler();
		
		 notifier = new Notifier();
	     command_queue = new Mailbox<Command>(10, notifier);
	     exit = false;
	     exitMutex = new Object();
		
	     thread = new Thread(this);
	     thread.start();	     
    }   
    
    public boolean isLoaded () {
    	synchronized (mpmutex) {
    		return loaded;
    	}
    }
    
    /**
	 * Show (or hide) the spinner.
	 * 
	 * @param display
	 *            Whether or not to show the spinner
	 */
    private void displaySpinner(final boolean display) {
    	handler.post(new Runnable() {
    		public void run() {
		    	spinner.setVisibility(display ? View.VISIBLE : View.GONE);
		    	play.setVisibility(display ? View.GONE : View.VISIBLE);
		    	seekbar.setVisibility(display ? View.GONE : View.VISIBLE);
		    	time.setVisibility(display ? View.GONE : View.VISIBLE);
		    	duration.setVisibility((display || !showDuration) ? View.GONE : View.VISIBLE);
    		} 
    	});
    }
    
    /**
     * Picks icons, text colours, thumb and the two slider layers for the current theme, then
     * builds the progress drawable. The progress layer is wrapped in a left-gravity ClipDrawable
     * so the SeekBar's level reveals it from the left; the ids tell the SeekBar which layer is
     * background and which is progress.
     */
    private void loadTheme () {
    	Drawable thumb = null;
    	Drawable[] layers = new Drawable[2];
    	
    	switch (theme) {
    		case MediaPlayerThemeBlackOnWhite:
    			pauseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.media_icon_pause_black);
    			playIcon = BitmapFactory.decodeResource(getResources(), R.drawable.media_icon_play_black);
    			
    			duration.setTextColor(UI.PLAYER_DURATION_FONT_BLACK_COLOR);
    			time.setTextColor(UI.PLAYER_TIME_FONT_BLACK_COLOR);

    			thumb = getResources().getDrawable(R.drawable.media_thumb_black);
    			
    			seekbar.setThumb(thumb);
    			
    			layers[0] = getResources().getDrawable(R.drawable.media_slider_black);
    			layers[1] = getResources().getDrawable(R.drawable.media_slider_white);

    			break;
    		case MediaPlayerThemeWhiteOnBlack:
    			pauseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.media_icon_pause_white);
    			playIcon = BitmapFactory.decodeResource(getResources(), R.drawable.media_icon_play_white);
    			
    			duration.setTextColor(UI.PLAYER_DURATION_FONT_WHITE_COLOR);
    			time.setTextColor(UI.PLAYER_TIME_FONT_WHITE_COLOR);

    			thumb = getResources().getDrawable(R.drawable.media_thumb_white);
    			
    			seekbar.setThumb(thumb);
    			
    			layers[0] = getResources().getDrawable(R.drawable.media_slider_white);
    			layers[1] = getResources().getDrawable(R.drawable.media_slider_white);
    			
    			break;
    		case MediaPlayerThemeGrey:
    			pauseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.media_icon_pause_grey);
    			playIcon = BitmapFactory.decodeResource(getResources(), R.drawable.media_icon_play_grey);
    			
    			duration.setTextColor(UI.PLAYER_DURATION_FONT_GREY_COLOR);
    			time.setTextColor(UI.PLAYER_TIME_FONT_GREY_COLOR);

    			thumb = getResources().getDrawable(R.drawable.media_thumb_grey);
    			
    			seekbar.setThumb(thumb);
    			
    			layers[0] = getResources().getDrawable(R.drawable.media_slider_grey);
    			layers[1] = getResources().getDrawable(R.drawable.media_slider_grey);
    			
    			break;
    		case MediaPlayerThemeOrange:
    			pauseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.media_icon_pause_orange);
    			playIcon = BitmapFactory.decodeResource(getResources(), R.drawable.media_icon_play_orange);
    			
    			duration.setTextColor(UI.PLAYER_DURATION_FONT_ORANGE_COLOR);
    			time.setTextColor(UI.PLAYER_TIME_FONT_ORANGE_COLOR);

    			thumb = getResources().getDrawable(R.drawable.media_thumb_orange);
    			
    			seekbar.setThumb(thumb);
    			
    			layers[0] = getResources().getDrawable(R.drawable.media_slider_orange);
    			layers[1] = getResources().getDrawable(R.drawable.media_slider_orange);
    			
    			break;
    	}
    	
    	// mutate() gives these drawables their own state so the colour filters do not spread to
    	// other users of the same resource.
    	layers[1] = new ClipDrawable(layers[1].mutate(), Gravity.LEFT, ClipDrawable.HORIZONTAL);
    	layers[1].setColorFilter(bottomColor, PorterDuff.Mode.MULTIPLY);
    	layers[0].mutate().setColorFilter(topColor, PorterDuff.Mode.MULTIPLY);
    	
    	LayerDrawable drawable = new LayerDrawable(layers); 
        drawable.setId(0, android.R.id.background); 
        drawable.setId(1, android.R.id.progress);
    	
        seekbar.setProgressDrawable(drawable);
        
        // Half the thumb width as side padding keeps the thumb fully drawn at progress 0 and at
        // max.
        if (thumb != null) {
        	seekbar.setPadding(thumb.getIntrinsicWidth() / 2, seekbar.getPaddingTop(), thumb.getIntrinsicWidth() / 2, seekbar.getPaddingBottom());
        }
        
        play.setImageBitmap(playIconVisible ? playIcon : pauseIcon);
    }
    
    public void setShowDuration (boolean show) {
    	showDuration = show;
    	
    	// The duration label follows the time label's visibility, so it stays hidden while the
    	// spinner is showing.
    	duration.setVisibility(show ? time.getVisibility() : View.GONE);
    }
    
    public void setTheme ( MediaPlayerTheme theme ) {
    	if (theme != this.theme) {
    		this.theme = theme;
    		loadTheme();
    	}
    }
    
    /**
     * Subtracts 0x30 from each of red, green and blue, flooring at 0, and keeps alpha. The
     * arithmetic shift sign-extends alpha, but shifting it back left by 24 drops the extra bits,
     * so 0xFFFFFFFF becomes 0xFFCFCFCF.
     */
    private int darkenColor (int color) {
    	int darken = 0x30;
    	
    	int a = color >> 24;
    	
    	int r = (color >> 16) & 0xFF;
    	r = Math.max(r - darken, 0);
    	
    	int g = (color >> 8) & 0xFF;
    	g = Math.max(g - darken, 0);
    	
    	int b = color & 0xFF;
    	b = Math.max(b - darken, 0);
    	
    	color = a << 24;
    	color |= r << 16;
    	color |= g << 8;
    	color |= b;
    	
    	return color;
    }
    
    public void setSliderColor (int color) {
    	int topColor = color;
    	// Darkened twice, so a top of 0xFFFFFFFF gives a bottom of 0xFF9F9F9F.
    	int bottomColor = darkenColor(darkenColor(color));
    	
    	setSliderColors(topColor, bottomColor); 
    }
    
    /**
     * Rebuilding the drawables is skipped when neither colour changes.
     */
    public void setSliderColors (int top, int bottom) {
    	if (topColor != top || bottomColor != bottom) {
	    	topColor = top;
	    	bottomColor = bottom;
	    	
	    	loadTheme();
    	}
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek; progress is in milliseconds because timerFire sets the max to the
		// duration in ms. The seek runs here under mpmutex rather than through the command queue.
		if (fromUser) {
			synchronized (mpmutex) {
				mp.seekTo(progress);
			}
		}
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onClick(View view) {
		if (view == play) {
			send_command(new Command(Command.Verb.TOGGLE_PLAY));
		}		
	}
	
	/**
	 * Runs on the Handler's thread and reads the player under mpmutex. The play icon shows
	 * whenever the player is not playing.
	 */
	private void timerFire () 
	{	
		if (isExit()) {
			return;
		}
		
		synchronized (mpmutex) {
			if (resetControls) {
				resetControls();
			} else {		
				// True only when the icon and the player disagree, so the bitmap is replaced only
				// on a change.
				if (mp.isPlaying() == playIconVisible) {
					playIconVisible = !mp.isPlaying();				
					
					play.setImageBitmap(playIconVisible ? playIcon : pauseIcon);
				}
				
				if (loaded)
				{
					// Update current time
					int seektime = mp.getCurrentPosition() / 1000;						
					// Whole seconds become minutes and zero-padded seconds, for example 125 s
					// gives "2:05".
					String timeString = getTimeString(seektime);
					if (!timeString.equals(time.getText())) {
						time.setText(timeString);
					}				
					
					// Update Duration
					timeString = getTimeString(mp.getDuration() / 1000);
					if (!timeString.equals(this.duration.getText())) {
						this.duration.setText("/"+timeString);
					}
							       
			        int durationMs = mp.getDuration(); 
			        int position = mp.getCurrentPosition(); 		         
			     				     
			        seekbar.setMax(durationMs);
			        seekbar.setProgress(position);
			        
			        // Times go to JavaScript in seconds with fractions, for example a position of
			        // 1500 ms is sent as 1.5.
			        sendJSEvent("{'event':'update', 'time':" +
							String.valueOf((double)mp.getCurrentPosition() / 1000.0) + ", 'duration':" +
							String.valueOf((double)mp.getDuration() / 1000.0) + "}");
				}
				
				// The 250 ms loop only continues while audio plays; after a pause or stop it
				// restarts only when something calls scheduleTimerFire, which run() does after
				// every command.
				if (mp.isPlaying()) {
					handler.postDelayed(new Runnable () {
						public void run() {
							timerFire();
						}
					}, 250);
				}
			}
		}
	}
	
	private String getTimeString (int seektime) {
		return String.format("%d:%02d",seektime / 60,seektime % 60);
	}
	
	/**
	 * Returns the UI to the start-of-track state after completion while keeping the total duration
	 * label.
	 */
	private void resetControls () {
		playIconVisible = true;
		play.setImageBitmap(playIconVisible ? playIcon : pauseIcon);
		
        seekbar.setProgress(0);
        
        time.setText(getTimeString(0));
        duration.setText("/" + getTimeString(mp.getDuration() / 1000));
	}
	
	private void scheduleTimerFire () {
		handler.post(new Runnable () {
			public void run () {
				timerFire();
			}
		});
	}
			
	/**
	 * Reads the exit flag under exitMutex because it is written by the caller of exit() and read
	 * by the command and UI threads.
	 */
	private boolean isExit() {
		synchronized (exitMutex) {
	 		return exit;
	 	}
	}
	 
	/**
	 * Signals the command thread to exit and waits for it to finish.
	 */
	public void exit() {
		// The flag is set before the wake-up, so the command thread sees it as soon as block()
		// returns and leaves its loop.
		synchronized(exitMutex){
    		exit = true;
    	}
		notifier.wakeUp ();
		
		try {
			// Blocks until run() has released the MediaPlayer; an interrupt just stops waiting.
			thread.join();
		} catch (InterruptedException ex) {}
		
		thread = null;
	}
	
	/**
	 * Queues a command for the player thread.
	 * 
	 * @param command
	 * @return whether the command was queued
	 */
	public boolean send_command(Command command){
		// Returns the result of the mailbox push; the command runs later on the player thread.
		return command_queue.push(command);
	}
	
	public void stop () {
		send_command(new Command(Command.Verb.STOP));
	}
	
	/**
	 * Each wake-up drains every queued command before blocking again. Commands are handled in
	 * queue order, each under mpmutex, and the timer is rescheduled after each one so the UI
	 * reflects the new state.
	 */
	public void run(){
		while (!isExit()) {
			notifier.block ();
			
			Command command;
			
			while ((command = command_queue.pop()) != null) {
				Response response = new Response();
				
				// Assure that the media player exists
				if (mp == null) {
					response.success = false;
					
					// Send a response to the command source if a receiver was given
					if (command.receiver != null) {
						command.receiver.push(response);
					}
					
					continue;
				}
				
				response.success = true;
				
				synchronized(mpmutex){
					switch (command.verb) {
						case LOAD:
						case LOADPLAY:{
							// Loads need a String source; any other cookie fails the command
							// without touching the player.
							if (!(command.cookie instanceof String)) {
								response.success = false;
								break;
							}
							
							// If there's a receiver, resolve it now, the player loading will take some time.
							if (command.receiver!=null) {
								command.receiver.push(response);
								response = null;
							}
							
							String src =  (String)command.cookie;						
														
							FileInputStream in = null;
							try{
								// Reset and loaded=false come before the new source so status
								// calls and the timer do not read the old track while the new one
								// prepares.
								mp.reset();
								loaded = false;
								displaySpinner(true);
								
								// http and https sources are handed to the MediaPlayer as URLs;
								// anything else is resolved with Platform.getFile and passed as an
								// open file descriptor.
								if(src.startsWith("http://") || src.startsWith("https://")){
									mp.setDataSource(src);
								}else{
									File file = Platform.getFile(src);
								
									in = new FileInputStream (file);
								
									mp.setDataSource(in.getFD());
								}
								
								mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
								
								Debug.print("preparing audio " + src, false);
								
								final Command.Verb verb = command.verb;
								// Preparation finishes asynchronously; this callback hides the
								// spinner, marks the player loaded, starts playback only for
								// LOADPLAY and starts the UI timer.
								mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener () {
									@Override
									public void onPrepared(MediaPlayer mp) {
										synchronized (mpmutex) {
										displaySpinner(false);
										
										loaded = true;
										
										if (verb==Command.Verb.LOADPLAY) {
											mpStart();
										}
										
										// Turn the timer on.									
										scheduleTimerFire ();
										}
									}							
								});
								
								mp.prepareAsync();	 
							}
							catch(IllegalArgumentException e){
								Debug.error("Player loading exception: " + e);
								mp.reset();
								displaySpinner(false);
							}
							catch(IllegalStateException e){
								Debug.error("Player loading exception: " + e);
								mp.reset();
								displaySpinner(false);
							}
							catch (IOException e) {
								Debug.error("Player loading exception: " + e);
								mp.reset();
								displaySpinner(false);
							}
							finally{
								try{
									if(in != null) {in.close();}
								}
								catch (Exception e){}
							}					
							
							break; }
						case PAUSE:
							try{
								mpPause();
							}catch(IllegalStateException e){
								response.success = false;
							}
							break;
						case PLAY:
							try{
								mpStart();
							}catch(IllegalStateException e){
								response.success = false;
							}
							break;
						case TOGGLE_PLAY:
							try{
								if(mp.isPlaying()){
									mpPause();
								}else{
									mpStart();
								}
							}catch(IllegalStateException e){
								response.success = false;
							}
							break;
						case SEEK:{
							// SEEK needs an Integer cookie in milliseconds; the reply carries the
							// player's state after the seek.
							if(command.cookie == null) {
								response.success = false;
								break;
							}
							
							if(!(command.cookie instanceof Integer)){
								response.success = false;
								break;
							}
							
							int ms = ((Integer)command.cookie).intValue();
							
							try{
								mp.seekTo(ms);
							
								JSONObject local_cookie = new JSONObject();
								
								try{
									local_cookie.put("duration", mp.getDuration());
									local_cookie.put("playing", mp.isPlaying());
									local_cookie.put("position", mp.getCurrentPosition());
								}catch(JSONException e){}
								
								response.cookie = local_cookie;
							}catch(IllegalStateException e){
								response.success = false;
								break;
							}
							break;}
						// The reply cookie holds duration and position in milliseconds and the
						// playing flag; a failure while reading the player reports success false.
						case STATUS:
							try{
								JSONObject local_cookie = new JSONObject();
								
								try{
									local_cookie.put("duration", new Integer(mp.getDuration()));
									local_cookie.put("playing", new Boolean(mp.isPlaying()));
									local_cookie.put("position", new Integer(mp.getCurrentPosition()));
								}catch(JSONException e){}
								
								response.cookie = local_cookie;
							}catch(IllegalStateException e){
								response.success = false;
								break;
							}
							break;
						case STOP:
							try{
								mpStop();
							}catch(IllegalStateException e){
								response.success = false;
							}
							break;
						// Stops, resets and marks the player unloaded, so PLAY is ignored until a
						// new LOAD completes preparation.
						case FREE:
							try{
								mpStop();
								mp.reset();
								
								loaded = false;
								
								Debug.print("unloading audio", false);
							}catch(IllegalStateException e){
								response.success = false;
							}
							break;
						case REGISTER:
							jsListening = true;
							break;
						case UNREGISTER:
							jsListening = false;
							break;
					}
					
					// Send a response to the command source if a receiver was given
					if(response != null){
						if (command.receiver != null) {
							command.receiver.push(response);
						}
					}					
				}
				
				scheduleTimerFire();
			}			
		}
		
		// After the loop ends the player is released on this thread and mp set to null.
		synchronized (mpmutex) {
			// Release the media player on this thread
			try {
				mp.release();
			}catch(IllegalStateException e){}
			
			mp = null;
		}
	}
	
	/**
	 * Starting does nothing until preparation has set loaded, so PLAY or TOGGLE_PLAY sent during
	 * loading has no effect.
	 */
	private void mpStart(){
		if(loaded){
			resetControls = false;
			
			mp.start ();
			
			sendJSEvent("{'event':'start'}");
		}		
	}
	
	/**
	 * Only acts while playing: pauses and rewinds to 0, so stopping an already paused player
	 * leaves its position unchanged.
	 */
	private void mpStop(){
		if(mp.isPlaying()){
			mp.pause ();
			mp.seekTo (0);
			
			sendJSEvent("{'event':'stop'}");
		}
	} 
	
	private void mpPause(){
		if(mp.isPlaying()){
			mp.pause ();
			
			sendJSEvent("{'event':'pause'}");
		}
	}
	
	/**
	 * Events reach the page only after REGISTER; the JavaScript call is run on the activity's UI
	 * thread since this is called from the command and Handler threads.
	 */
	private void sendJSEvent(final String event){
		if(jsListening){
			AutourWebActivity.getActivityContext().runOnUiThread (new Runnable() {
		    	@Override
		    	public void run() {
		    		AutourWebActivity.getActivityContext().runOrQueueJavascript("window.__player_listener_internal(" + event + ");");
		    	}
		    });
		}		
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		resetControls = true;
		scheduleTimerFire(); 
		
		sendJSEvent("{'event':'stop'}");
	}
}
