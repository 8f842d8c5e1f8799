package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.brisalio.component.AssetTypeface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Default UI representation of an audio player.
 * <p/>
 * An <code>AudioPlayer</code> can display a play/pause button which is linked with a SeekBar.
 * This is a composite UI element - call {@link #loadPlayer(File)} to begin an audio load.
 * <p/>
 * The following customizations exist with this class:
 * <p/>
 * <ul>
 * <li>playButton - The drawable to use as the play image</li>
 * <li>pauseButton - The drawable to use as the pause image</li>
 * <li>thumb - The drawable to use as the SeekBar thumb</li>
 * <li>progress - The drawable to use as the SeekBar progress</li>
 * <li>timeBubble - The drawable to use as the time bubble</li>
 * <li>timeBubbleFontSize - The font size to use for the time bubble</li>
 * <li>timeBubbleTypefaceFilename - The typeface to use for the time bubble</li>
 * <li>timeBubbleYOffset - The number of units to shift the time bubble up on the SeekBar</li>
 * </ul>
 */
public class AudioPlayer extends FrameLayout implements Runnable, View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	/**
	 * Both constructors run init, so the button and SeekBar fields are set however the view is
	 * built.
	 */
	public AudioPlayer(Context context) {
		super (context);
		init (context, null);
	}
	
	public AudioPlayer(Context context, AttributeSet attrs) {
		super (context, attrs);
		init (context, attrs);
	}
			
	private ImageButton m_playPauseButton;
	private Drawable m_playButtonDrawable;
	private Drawable m_pauseButtonDrawable;
	private SeekBar m_seekBar;
	
	private Drawable m_thumb;
	private Drawable m_progress;
	private int m_timeBubbleYOffset; 

	private Handler m_handler = new Handler();
	private AudioPlayerListener m_listener;
	
	private static final String TAG = null;
	
	private static final int MAX_PROGRESS = 100;
	
	private MediaPlayer m_player;	
	private boolean m_isLoaded = false;
		
	private Thread m_thread;
	
	private Bitmap m_timeBubble = null;
	private Paint m_paint;
	private int[] m_coords = new int[2];
	private long m_stopDragTimestamp;
	private boolean m_isDragging = false;
	
	private static final long DELAY = 250L;
	private static final int TIME_BUBBLE_DISMISS_TIMEOUT = 2000;
		
	private boolean m_isPlaying = false;
	
	private void init (Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes (attrs, R.styleable.AudioPlayer);

		m_playButtonDrawable = a.getDrawable (R.styleable.AudioPlayer_playButton);
		m_pauseButtonDrawable = a.getDrawable (R.styleable.AudioPlayer_pauseButton);
		m_thumb = a.getDrawable (R.styleable.AudioPlayer_thumb);
		m_progress = a.getDrawable (R.styleable.AudioPlayer_progress);
		int timeBubbleResId = a.getResourceId (R.styleable.AudioPlayer_timeBubble, 0);
		int timeBubbleFontSize = a.getDimensionPixelSize (R.styleable.AudioPlayer_timeBubbleFontSize, getResources().getDimensionPixelSize (R.dimen.audio_player_time_bubble_default_font_size));
		String timeBubbleTypefaceName = a.getString (R.styleable.AudioPlayer_timeBubbleTypefaceFilename);
		m_timeBubbleYOffset = a.getDimensionPixelSize (R.styleable.AudioPlayer_timeBubbleYOffset, 0);
		a.recycle ();
		
		View.inflate (context, R.layout.audio_player_layout, this);
		setWillNotDraw (false); // IMPORTANT: This allows us to draw the time bubble
		m_playPauseButton = (ImageButton) findViewById (R.id.play_pause_btn);
		m_playPauseButton.setOnClickListener (this);
		
        m_seekBar = (SeekBar) findViewById (R.id.seekbar);
        if (m_thumb != null) {
        	m_seekBar.setThumb (m_thumb);
        } // if
        if (m_progress != null) {
        	m_seekBar.setProgressDrawable (m_progress);
        } // if
        m_seekBar.setOnSeekBarChangeListener (this);
        
        // A resource id of 0 means timeBubble was not given; m_timeBubble then stays null and
        // dispatchDraw never draws the bubble.
        if (timeBubbleResId > 0) {
        	m_timeBubble = BitmapFactory.decodeResource (getResources(), timeBubbleResId);
        	
        	m_paint = new Paint();
        	m_paint.setTextAlign (Paint.Align.CENTER);
        	m_paint.setTextSize(timeBubbleFontSize);
        	m_paint.setColor (Color.BLACK);
        	Typeface typeface = AssetTypeface.getTypeface (context, timeBubbleTypefaceName);
        	if (typeface != null) {
        		m_paint.setTypeface(typeface);
        	} // if
        } else {
        	m_timeBubble = null;
        	m_paint = null;
        } // if
	           
        // Starts with the play image and progress 0, and disabled, until a player is configured.
        resetControls();
        enableControls (false);
	} // init
	
	/**
	 * Sets the listener for player events.
	 * @param listener The listener.
	 */
	public void setListener (AudioPlayerListener listener) {
		m_listener = listener;
	} // setListener

	/**
	 * Applies a MediaPlayer to this AudioPlayer view.
	 * <p/>
	 * The controls are set to reflect whether the player is already playing,
	 * and the SeekBar updater is started.
	 * 
	 * @param player The player to attach.
	 */
	public void loadPlayer (MediaPlayer player) {
		// Runs before taking the lock because cleanup joins the updater thread, which needs this
		// lock to see that the player is unloaded.
		unloadPlayer();
		
		synchronized (this) {
			m_player = player;
			m_isPlaying = m_player.isPlaying();
			configureLoadedPlayer();
			if (!m_isPlaying) {
				resetControls();
			} else {
				if (m_pauseButtonDrawable != null) {
			        m_playPauseButton.setImageDrawable (m_pauseButtonDrawable);
		        } // if
		        if (Build.VERSION.SDK_INT >= 11) {
		        	m_playPauseButton.setActivated (true);
		        } // if				
			} // if
			// Starts the SeekBar updater directly rather than waiting for a prepared callback from
			// the attached player.
			onPrepared (player);
		} // synchronized
	} // loadPlayer

	/**
	 * Creates and loads a media player from a <code>File</code>.
	 * <p/>
	 * If this method returns <code>true</code>, then the controls will be enabled.
	 * <p/>
	 * @param file The <code>File</code> representing the media
	 * @return <code>TRUE</code> if the file loaded successfully, <code>FALSE</code> otherwise.
	 */
	public boolean loadPlayer (File file) {
		unloadPlayer();

		synchronized (this) {
			FileInputStream fis = null;
			try {
				m_player = new MediaPlayer();
				fis = new FileInputStream (file);
				m_player.setDataSource (fis.getFD());
			} catch (IllegalStateException e) {
				Log.d (TAG, "IllegalStateException: " + e.getMessage());
				discardPlayer();
				return false;
			} catch (IllegalArgumentException e) {
				Log.d (TAG, "IllegalArgumentException: " + e.getMessage());
				discardPlayer();
				return false;
			} catch (SecurityException e) {
				Log.d (TAG, "SecurityException: " + e.getMessage());
				discardPlayer();
				return false;
			} catch (IOException e) {
				Log.d (TAG, "IOException: " + e.getMessage());
				discardPlayer();
				return false;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Log.d (TAG, "IOException: " + e.getMessage());
					} // try/catch
				} // if
			} // try/catch/finally

			// Registers this view as prepared and completion listener before prepare(); on this
			// path the updater thread is started only from onPrepared.
			configureLoadedPlayer();

			try {
				m_player.prepare();
			} catch (Exception e) {
				Log.d (TAG, "Exception: " + e.getMessage());
				discardPlayer();
				return false;
			} // try/catch
		} // synchronized
		resetControls();
		return true;
	} // loadPlayer

	/**
	 * Releases a player whose load failed and disables the controls.
	 */
	private void discardPlayer() {
		m_isLoaded = false;
		enableControls (false);
		m_player.release();
		m_player = null;
	} // discardPlayer
	
	/**
	 * Performs the actions necessary to enable the player.
	 */
	protected void configureLoadedPlayer() {
		if (m_player != null) {
			m_player.setOnPreparedListener (this);
			m_player.setOnCompletionListener (this);
								
			enableControls (true);
			// m_isLoaded gates the updater loop, cleanup, the formatted time and the time bubble.
			m_isLoaded = true;
		} // if		
	} // configureLoadedPlayer
	
	/**
	 * Resets the controls to the non-playing state.
	 * <ul>
	 * <li>Show the play button</li>
	 * <li>Reset the progress to 0</li>
	 * </ul>
	 */
	private void resetControls() {
		if (m_playButtonDrawable != null) {
	        m_playPauseButton.setImageDrawable (m_playButtonDrawable);
        } // if
        if (Build.VERSION.SDK_INT >= 11) {
        	m_playPauseButton.setActivated (false);
        } // if
        m_seekBar.setProgress (0);
	} // resetControls
	
	/**
	 * Enables/Disables all of the controls.
	 * 
	 * @param enable TRUE to enable the controls
	 */
	private void enableControls (final boolean enable) {
		m_playPauseButton.setEnabled (enable);
		// ImageView ignores setting the drawable it already holds, so it is cleared first to force
		// the same drawable to be applied again after the enabled state changes.
		Drawable playPauseDrawable = m_playPauseButton.getDrawable();
		m_playPauseButton.setImageDrawable (null);
		m_playPauseButton.setImageDrawable (playPauseDrawable);
		
        m_seekBar.setEnabled (enable);		
	} // enableControls
	
	/**
	 * Discards the current player and all associated data.
	 * After this method has been called, no more player events 
	 * will occur and the player will need to be reloaded 
	 * (set up a new player).
	 * <p/>
	 * The player will be released.
	 * <p/>
	 * The controls will be disabled.
	 */
	public void unloadPlayer() {
		cleanupPlayer (true);
	} // unloadPlayer
	
	/**
	 * Detaches the current player and all associated data.
	 * After this method has been called, no more player events 
	 * will occur and the player will need to be reloaded 
	 * (set up a new player).
	 * <p/>
	 * The player WILL <em>NOT</em> be released.
	 * <p/>
	 * The controls will be disabled.
	 */
	public MediaPlayer detachPlayer() {
		return (cleanupPlayer (false));
	} // detachPlayer
	
	/**
	 * Cleanup the player.
	 * <p/>
	 * Waits for the SeekBar updater thread to finish.
	 * @param stop boolean indicating if the <code>MediaPlayer</code> should be released.
	 * @return the detached <code>MediaPlayer</code> object, if any.
	 */
	private MediaPlayer cleanupPlayer (boolean stop) {
		MediaPlayer playerOld = null;
		Thread threadOld;
		
		synchronized (this) {
			// Calling this on a view with no loaded player does nothing and returns null.
			if (!m_isLoaded) {
				return (playerOld);
			}
			m_isLoaded = false;
			m_isPlaying = false;
			playerOld = m_player;
			threadOld = m_thread;
			m_player = null;
			m_thread = null;
			// Backdates the drag timestamp by the full timeout so the time bubble is hidden on the
			// next draw.
			m_stopDragTimestamp = System.currentTimeMillis() - TIME_BUBBLE_DISMISS_TIMEOUT;
		} // synchronized
		// Joined outside the lock; joining while holding it would block the updater, which must
		// take the lock to observe m_isLoaded == false. The wait can last up to one DELAY period.
		if (threadOld != null) {
			try {
				threadOld.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} // try/catch
		} // if
		
		// The prepared and completion listeners are cleared, so a detached player no longer
		// reports to this view.
		playerOld.setOnPreparedListener (null);
		playerOld.setOnCompletionListener (null);
		if (stop) {
			playerOld.release();
		} // if
		
		enableControls (false);
		return (playerOld);
	} // cleanupPlayer
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();		
		unloadPlayer();
	} // onDetachedFromWindow
	
	@Override
	public void onClick (View v) {
        if (v == m_playPauseButton) {
			// The button is enabled only while a player is loaded, so a click implies m_player is
			// set.
			if (!m_player.isPlaying()) { 				
				startPlayer();
			} else {
				pause();
			} // if
		} // if
	} // onClick
	
	@Override
	public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
		if (m_player != null) {
			// Only user drags seek; the updater's own setProgress calls arrive with fromUser false
			// and must not seek back.
			if (fromUser) {
				int duration = m_player.getDuration();
				// Maps progress 0..100 to milliseconds, e.g. 25 of a 200000 ms track seeks to
				// 50000. The int product stays in range only for durations up to 21474836 ms.
				m_player.seekTo (progress * duration / MAX_PROGRESS);				
			} // if
		} // if		
	} // onProgressChanged

	@Override
	public void onStartTrackingTouch (SeekBar seekBar) {
		m_isDragging = true;
	} // onStartTrackingTouch

	@Override
	public void onStopTrackingTouch (SeekBar seekBar) {
		m_isDragging = false;
		// The bubble stays visible for TIME_BUBBLE_DISMISS_TIMEOUT ms after the finger is lifted.
		m_stopDragTimestamp = System.currentTimeMillis();
	} // onStopTrackingTouch

	@Override
	public void onPrepared (MediaPlayer mediaPlayer) {
		// Each call starts a new updater thread; it runs until m_isLoaded turns false.
		m_thread = new Thread (this, "SeekBarUpdater");
		m_thread.start();				
	} // onPrepared

	@Override
	public void onCompletion (MediaPlayer mp) {
		// Rewinds to 0 and shows the play image; the player stays loaded, so the updater keeps
		// running.
		resetPlayer();
		if (m_listener != null) {
			m_listener.onPlayerEvent (Event.FINISHED);			
		} // if
	} // onCompletion

	/**
	 * Starts the player.
	 * <p/>
	 * Control will be returned to the caller after all listeners have been called.
	 */
	public synchronized void startPlayer() {
		if (m_player != null) {
			if (!m_isPlaying) {
				m_isPlaying = true;
				m_player.start();
				if (m_pauseButtonDrawable != null) {
					m_playPauseButton.setImageDrawable (m_pauseButtonDrawable);
				} // if
				if (Build.VERSION.SDK_INT >= 11) {
					m_playPauseButton.setActivated (true);
				} // if
	
				// Listeners are called on the caller's thread while this view's lock is held.
				if (m_listener != null) {
					m_listener.onPlayerEvent (Event.STARTED);
				} // if
				notifyAll();
			} // if
		} // if
	} // startPlayer
	
	/**
	 * Gets the current position from the player.
	 * <p>
	 * This value is not the order of the playback item on a list of playback items, 
	 * it is the millisecond time inside a single media track.
	 * <p>
	 * This method will return 0 if a player has not yet been loaded.
	 * 
	 * @return the current position
	 */
	public synchronized int getCurrentPosition() {
		return (m_player != null ? m_player.getCurrentPosition() : 0);
	} // getCurrentPosition
	
	/**
	 * Seeks to a specific position in the current playback session.
	 * <p/>
	 * Does nothing if no player is loaded.
	 *  
	 * @param msec The milliseconds into the playback session at which to continue playback
	 */
	public synchronized void seekTo (int msec) {
		if (m_player != null) {
			m_player.seekTo (msec);
		} // if
	} // seekTo
	
	/**
	 * Pauses the player.
	 * <p/>
	 * Control will be returned to the caller after all listeners have been called.
	 */
	public synchronized void pause() {
		if (m_player != null && m_isPlaying) { 
			m_isPlaying = false;
			m_player.pause();
			
			if (m_playButtonDrawable != null) {
		        m_playPauseButton.setImageDrawable (m_playButtonDrawable);
	        } // if
	        if (Build.VERSION.SDK_INT >= 11) {
	        	m_playPauseButton.setActivated (false);
	        } // if
	        
			if (m_listener != null) {
				m_listener.onPlayerEvent (Event.PAUSED);
			} // if
			notifyAll();
		} // if		
	} // pause
	
	/**
	 * Stops the player and shows the play button.
	 * <p/>
	 * Control will be returned to the caller after all listeners have been called.
	 */
	public synchronized void stop() {
		if (m_player != null && m_isPlaying) {
			m_isPlaying = false;
			m_player.stop();
			
			if (m_playButtonDrawable != null) {
		        m_playPauseButton.setImageDrawable (m_playButtonDrawable);
	        } // if
	        if (Build.VERSION.SDK_INT >= 11) {
	        	m_playPauseButton.setActivated (false);
	        } // if
	               
	        if (m_listener != null) {
	        	 m_listener.onPlayerEvent (Event.STOPPED);
	        } // if
	        notifyAll();
		} // if
	} // stop

	/**
	 * Stops playing, resets the controls and seeks back to the start.
	 */
	private synchronized void resetPlayer() {
		m_isPlaying = false;
		
		resetControls();
		// Reentrant on this lock, since resetPlayer is already synchronized.
		seekTo (0);
	} // resetPlayer
	
	/**
	 * Updates the SeekBar UI component with the current seek progress of the player
	 * and posts a position update to an <code>AudioPlayerPositionListener</code>, if set.
	 */
	private synchronized void updateSeekBar() {
		int progress = 0;
		int position = 0;
		int duration = 0;
		
		if (m_player != null) {
			position = m_player.getCurrentPosition();
			duration = m_player.getDuration();
			// Uses the same 0..100 range as MAX_PROGRESS, e.g. 30000 of 120000 ms gives 25. A
			// duration of 0 gives NaN, which rounds to 0, or infinity, which rounds to
			// Integer.MAX_VALUE and is clamped by setProgress.
			progress = Math.round ( (float) position / duration * MAX_PROGRESS);
		} // if
		m_seekBar.setProgress (progress);
		
		if (m_listener instanceof AudioPlayerPositionListener) {
			final int positionUpdate = position;
			final int durationUpdate = duration;
			
			// Called from the updater thread; posting moves the listener call onto the UI thread.
			post (new Runnable() {
				@Override
				public void run() {
					if (m_listener instanceof AudioPlayerPositionListener) {
						((AudioPlayerPositionListener)m_listener).onPlayerUpdate (positionUpdate, durationUpdate);
					} // if
				} // run
			});
			// IMPORTANT: Posts to message queue to provide non-synchronized access to client
		} // if
	} // updateSeekBar
	
	/**
	 * Formats the player position progress into a formatted time string.
	 * 
	 * @return The current position formatted as a string.
	 */
	private synchronized String getFormattedTime() {
		int seconds = 0;
		int minutes = 0;
		
		if (m_isLoaded) {
			// Milliseconds to m:ss, e.g. 125400 ms gives "2:05"; minutes are not wrapped into
			// hours, so 3725 s gives "62:05".
			int timeSeconds = m_player.getCurrentPosition() / 1000;
			seconds = timeSeconds % 60;
			minutes = timeSeconds / 60;
		} // if
		return (String.format ("%d:%02d", minutes, seconds));
	} // getFormattedTime
	
	@Override
	public void run() {
		while (true) {
			synchronized (this) {
				// The only exit from the loop; checked under the lock so it cannot interleave with
				// cleanupPlayer.
				if (!m_isLoaded) {
					return;
				} // if
				updateSeekBar();
			} // synchronized
			try {
				Thread.sleep(DELAY);
			} catch (InterruptedException e) {
				// An interrupt does not end the loop; only unloading does.
				e.printStackTrace();
			} // try/catch
		} // while
	} // run

	@Override
	protected void dispatchDraw (Canvas canvas) {
	    // This method is called either when the parent hierarchy validates
	    // or when we call invalidate(rect)
		super.dispatchDraw (canvas);
		
		// The bubble shows while dragging and for TIME_BUBBLE_DISMISS_TIMEOUT ms after release.
		// m_thumb is read here without a check, so a thumb is needed whenever time_bubble is set.
		if (m_timeBubble != null && m_isLoaded && (m_isDragging || System.currentTimeMillis() - m_stopDragTimestamp < TIME_BUBBLE_DISMISS_TIMEOUT)) {
			int seekBarWidth = m_seekBar.getWidth() - m_seekBar.getPaddingLeft() - m_seekBar.getPaddingRight();
			// Centres the bubble over the thumb: the button width plus the progress share of the
			// SeekBar's inner width, e.g. 50% of 400 px adds 200 px.
			int x = getPaddingLeft() + m_playPauseButton.getWidth() + Math.round ( (float) seekBarWidth * m_seekBar.getProgress() / MAX_PROGRESS) + m_thumb.getIntrinsicWidth() / 3 - m_timeBubble.getWidth() / 2;
			int y = getHeight() / 2 - (m_seekBar.getHeight() - m_seekBar.getPaddingBottom() - m_seekBar.getPaddingTop()) / 2 - m_timeBubbleYOffset;
			
			// Screen coordinates are used to invalidate the bubble rectangle on the root view,
			// since the bubble may extend past this view's bounds.
			getLocationOnScreen (m_coords);
	        canvas.drawBitmap (m_timeBubble, x, y - m_timeBubble.getHeight(), null);
	        // The paint is centre-aligned, so x is the bubble's horizontal centre; the baseline
	        // sits at the bubble's vertical middle.
	        canvas.drawText (getFormattedTime(), m_timeBubble.getWidth() / 2 + x, y - m_timeBubble.getHeight() / 2, m_paint);
	        int x0 = m_coords[0] + x;
	        int y0 = m_coords[1] + y - m_timeBubble.getHeight();
	        int x1 = x0 + m_timeBubble.getWidth();
	        int y1 = y0 + m_timeBubble.getHeight();
	        // Invalidating during draw redraws the bubble each frame while it is visible, which
	        // also removes it once the timeout passes.
	        getRootView().invalidate (x0, y0, x1, y1);
		} // if
	} // dispatchDraw
	
	/**
	 * Callback interface for AudioPlayer events.
	 */
	public interface AudioPlayerListener {
		
		/**
		 * Called whenever an event occurs on the media player.
		 * 
		 * @param event The type of event that occurred.
		 */
		public void onPlayerEvent (final Event event);
	} // AudioPlayerListener
	
	/**
	 * Interface to indicate that the <code>AudioPlayerListener</code>
	 * implementor wishes to be notified about player position updates.
	 */
	public interface AudioPlayerPositionListener extends AudioPlayerListener {

		/**
		 * Called whenever a new position update has been received from the player.
		 * @param position The new position update.
		 * @param duration The total duration of the current audio.
		 */
		public void onPlayerUpdate (final int position, final int duration);
	} // AudioPlayerPositionListener
	
	/**
	 * Different event states exhibited by an audio player.
	 * <p/>
	 * <ul>
	 * <li>STARTED</li>
	 * <li>PAUSED</li>
	 * <li>STOPPED</li>
	 * <li>FINISHED</li>
	 * </ul>
	 */
	public enum Event {
		STARTED,
		PAUSED,
		STOPPED,
		FINISHED;
	} // Event
} // AudioPlayer
