package com.brisalio.view;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * A VideoView that reports the end of playback with its end time in seconds, and the player it
 * had when the view goes away.
 */
public class VideoView extends android.widget.VideoView
{
	public static interface VideoOnCompletionListener
	{
		public void onComplete(MediaPlayer mp, float endTimeSeconds);
	}

	public static interface OnDestroyedListener
	{
		public void onDestroyed(MediaPlayer mp);
	}

	private MediaPlayer mediaPlayer;
	private OnDestroyedListener destroyedListener;

	public VideoView(Context context)
	{
		super(context);
	}

	@Override
	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener l)
	{
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				mediaPlayer = mp;
				if (l != null)
					l.onPrepared(mp);
			}
		});
	}

	public void setOnCompletionListener(final VideoOnCompletionListener l)
	{
		super.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				int position = mp != null ? mp.getCurrentPosition() : getCurrentPosition();
				l.onComplete(mp, position / 1000.0f);
			}
		});
	}

	public void setOnDestroyedListener(OnDestroyedListener l)
	{
		destroyedListener = l;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// The player is released with the surface, so the listener hears of it first.
		if (destroyedListener != null)
			destroyedListener.onDestroyed(mediaPlayer);
		super.onDetachedFromWindow();
	}
}
