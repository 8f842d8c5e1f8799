/*
 * Blocks touch events on the given activity while an animation runs. Start turns blocking on, end
 * turns it off and repeat does nothing. With a null activity, every callback is a no-op.
 */
package com.brisalio.component;

import android.view.animation.Animation;

/**
 * An AnimationListener which blocks touch events on the given activity
 * while the animation runs.
 */
public class AnimationListenerBase implements Animation.AnimationListener {
	public interface ITouchBlockingActivity {
		public void setBlockTouchEvents(boolean isBlock);
		public boolean isBlockingTouchEvents();
	}

	private ITouchBlockingActivity activity;
	
	public AnimationListenerBase(ITouchBlockingActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
		if (activity != null) {
			activity.setBlockTouchEvents(true);
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		if (activity != null) {
			activity.setBlockTouchEvents(false);
		}
	}
	
}
