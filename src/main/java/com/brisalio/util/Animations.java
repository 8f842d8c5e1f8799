/*
 * Builds fade, slide, scale and delay animations with default durations in milliseconds, and
 * offers start variants that run one on a view at once and wrap it in an AnimationResult.
 * AnimationResult installs its own listener on the animation, so handlers added through before,
 * afterwards and each fire from that animation's start, end and repeat callbacks. Calling sequence
 * on a result makes the next animation start on the same view when the current one ends, and
 * returns a result for that next animation, so calls can be chained. set and startSequence combine
 * several prepared animations, run together or one after another.
 */
package com.brisalio.util;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

/* 
 * Animations is a factory of support methods that create and run Android animation instances from simple, quickly-specified arguments.
 * 
 * There is also an Animation that causes a gap in a sequence, which is parameterized by duration.
 * Thus, we can fade out an animation of a view, pause, and then fade in a different view that performed the same animation.
 * 
 */
public abstract class Animations {
    
    /**
     * Default durations in milliseconds, used by the overloads that take no duration: fades run
     * 300, scales and slides 200.
     */
    private static final long DEFAULT_FADE_TIME  = 300, DEFAULT_SCALE_TIME = 200, DEFAULT_SLIDE_TIME = 200;
    
    /**
     * Callback handed the animation whose start, end or repeat triggered it; AnimationResult
     * stores these and fires them in the order they were added.
     */
    public static interface AnimationEvent {
        void fired(Animation animation);
    }
    
    /**
     * Pairs one animation with the view it runs on; every builder method returns a result so calls
     * can be chained, but sequence returns a result for the following animation instead of this
     * one.
     */
    public static class AnimationResult {
        private final Animation animation;
        private final AnimationResultListener listener;
        /**
         * View the animation runs on; sequence starts the next animation on it.
         */
        final View host;
        
        /**
         * setAnimationListener replaces any listener already on the animation, so callbacks
         * installed elsewhere, such as the links wired by startSequence, stop firing for this
         * animation once it is wrapped.
         */
        private AnimationResult(final View host, final Animation animation) {
            this.host = host;
            this.animation = animation;
            this.listener = new AnimationResultListener();
            this.animation.setAnimationListener(listener);
        }
        
        /**
         * Fans each Android callback out to the matching handler list in insertion order; the
         * lists start empty, so a callback with no handlers does nothing.
         */
        public static class AnimationResultListener implements Animation.AnimationListener {
            private final List<AnimationEvent> onStartTasks = Lists.newLinkedList(), onEndTasks = Lists.newLinkedList(), onRepeatTasks = Lists.newLinkedList();
            
            @Override
            public void onAnimationStart(final Animation animation) {
                for (AnimationEvent onStartTask : onStartTasks)
                    onStartTask.fired(animation);
            }
            
            @Override
            public void onAnimationEnd(final Animation animation) {
                for (AnimationEvent onEndTask : onEndTasks)
                    onEndTask.fired(animation);
            }
            
            @Override
            public void onAnimationRepeat(final Animation animation) {
                for (AnimationEvent onRepeatTask : onRepeatTasks)
                    onRepeatTask.fired(animation);
            }
        }
        
        public Animation lastAnimation() {
            return animation;
        }
        
        /**
         * Keeps the last frame's transformation after the animation ends; e.g. a fade-out leaves
         * the view transparent instead of snapping back to opaque.
         */
        public AnimationResult fillAfter() {
            lastAnimation().setFillAfter(true);
            return this;
        }
        
        /**
         * If the animation has already started, the handler runs at once on the calling thread, so
         * a late registration is not lost; otherwise it waits for onAnimationStart.
         */
        public AnimationResult before(final AnimationEvent startHandler) {
            if (lastAnimation().hasStarted())
                startHandler.fired(lastAnimation());
            else
                listener.onStartTasks.add(startHandler);
            
            return this;
        }
        
        /**
         * Same rule for the end: an already finished animation fires the handler immediately,
         * otherwise it is queued for onAnimationEnd.
         */
        public AnimationResult afterwards(final AnimationEvent endHandler) {
            if (lastAnimation().hasEnded())
                endHandler.fired(lastAnimation());
            else
                listener.onEndTasks.add(endHandler);
            
            return this;
        }
        
        /**
         * Repeat handlers are only queued, with no check of past repeats, so just the repeats
         * after this call reach the handler.
         */
        public AnimationResult each(final AnimationEvent repeatHandler) {
            listener.onRepeatTasks.add(repeatHandler);
            
            return this;
        }
        
        /**
         * Queues an end handler that starts nextAnimation on the same host; if this animation has
         * already ended, afterwards starts it right away. The returned result wraps nextAnimation,
         * so e.g. startFadeOut(v).sequence(delay(100)).sequence(fadeIn()) fades v out, waits 100
         * ms, then fades it back in.
         */
        public AnimationResult sequence(final Animation nextAnimation) {
            afterwards(
                new AnimationEvent() {
                    @Override
                    public void fired(final Animation doneAnimation) {
                        host.startAnimation(nextAnimation);
                    }
                }
            );
            
            return new AnimationResult(host, nextAnimation);
        }
    }
    
//Animations
    
    public static AnimationResult startFadeIn(final View toView) {
        // The result is created right after startAnimation; the view only begins the animation
        // when it is next drawn, so the listener attached by the AnimationResult constructor still
        // receives onAnimationStart.
        final AlphaAnimation animation = fadeIn();
        toView.startAnimation(animation);
        return new AnimationResult(toView, animation);
    }
    
    public static AnimationResult startFadeIn(final View toView, final long duration) {
        final AlphaAnimation animation = fadeIn(duration);
        toView.startAnimation(animation);
        return new AnimationResult(toView, animation);
    }
    
    public static AlphaAnimation fadeIn() {
        return fadeIn(DEFAULT_FADE_TIME);
    }
    
    /**
     * Opacity goes from fully transparent to fully opaque; the accelerating curve makes the view
     * appear slowly at first and faster near the end.
     */
    public static AlphaAnimation fadeIn(final long duration) {
        final AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(duration);
        
        return animation;
    }
    
    public static AnimationResult startFadeOut(final View fromView) {
        final AlphaAnimation animation = fadeOut();
        fromView.startAnimation(animation);
        return new AnimationResult(fromView, animation);
    }
    
    public static AnimationResult startFadeOut(final View fromView, final long duration) {
        final AlphaAnimation animation = fadeOut(duration);
        fromView.startAnimation(animation);
        return new AnimationResult(fromView, animation);
    }
    
    public static AlphaAnimation fadeOut() {
        return fadeOut(DEFAULT_FADE_TIME);
    }
    
    /**
     * Opacity goes from opaque to transparent, fast at first and slowing toward the end.
     */
    public static AlphaAnimation fadeOut(final long duration) {
        final AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(duration);
        
        return animation;
    }
    
    public static AnimationResult startSlideFrom(final View toView, final int xInPixels, final int yInPixels) {
        final TranslateAnimation animation = slideFrom(xInPixels, yInPixels);
        toView.startAnimation(animation);
        return new AnimationResult(toView, animation);
    }
    
    public static AnimationResult startSlideFrom(final View toView, final long duration, final int xInPixels, final int yInPixels) {
        final TranslateAnimation animation = slideFrom(duration, xInPixels, yInPixels);
        toView.startAnimation(animation);
        return new AnimationResult(toView, animation);
    }
    
    public static TranslateAnimation slideFrom(final int xInPixels, final int yInPixels) {
        return slideFrom(DEFAULT_SLIDE_TIME, xInPixels, yInPixels);
    }
    
    /**
     * Moves the view from an offset of (xInPixels, yInPixels) back to its laid-out position; e.g.
     * slideFrom(0, 100) brings it in from 100 pixels below, since positive y points down on
     * Android.
     */
    public static TranslateAnimation slideFrom(final long duration, final int xInPixels, final int yInPixels) {
        final TranslateAnimation animation = new TranslateAnimation(xInPixels, 0, yInPixels, 0);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(duration);
        
        return animation;
    }
    
    public static AnimationResult startSlideTo(final View fromView, final int xInPixels, final int yInPixels) {
        final TranslateAnimation animation = slideTo(xInPixels, yInPixels);
        fromView.startAnimation(animation);
        return new AnimationResult(fromView, animation);
    }
    
    public static AnimationResult startSlideTo(final View fromView, final long duration, final int xInPixels, final int yInPixels) {
        final TranslateAnimation animation = slideTo(duration, xInPixels, yInPixels);
        fromView.startAnimation(animation);
        return new AnimationResult(fromView, animation);
    }
    
    public static TranslateAnimation slideTo(final int xInPixels, final int yInPixels) {
        return slideTo(DEFAULT_SLIDE_TIME, xInPixels, yInPixels);
    }
    
    /**
     * Mirror of slideFrom: moves from the laid-out position to the given pixel offset,
     * decelerating; e.g. slideTo(-200, 0) carries the view 200 pixels to the left.
     */
    public static TranslateAnimation slideTo(final long duration, final int xInPixels, final int yInPixels) {
        final TranslateAnimation animation = new TranslateAnimation(0, xInPixels, 0, yInPixels);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(duration);
        
        return animation;
    }
    
    public static AnimationResult startScaleFrom(final View toView, final float fraction, final int anchorPointXInPixels, final int anchorPointYInPixels) {
        final ScaleAnimation animation = scaleFrom(fraction, anchorPointXInPixels, anchorPointYInPixels);
        toView.startAnimation(animation);
        return new AnimationResult(toView, animation);
    }
    
    public static AnimationResult startScaleFrom(final View toView, final long duration, final float fraction, final int anchorPointXInPixels, final int anchorPointYInPixels) {
        final ScaleAnimation animation = scaleFrom(duration, fraction, anchorPointXInPixels, anchorPointYInPixels);
        toView.startAnimation(animation);
        return new AnimationResult(toView, animation);
    }
    
    public static ScaleAnimation scaleFrom(final float fraction, final int anchorPointXInPixels, final int anchorPointYInPixels) {
        return scaleFrom(DEFAULT_SCALE_TIME, fraction, anchorPointXInPixels, anchorPointYInPixels);
    }
    
    /**
     * Both axes scale from fraction up to full size around the anchor, given in pixels from the
     * view's own top-left corner; e.g. fraction 0.5 with anchor (0, 0) grows the view from half
     * size out of its top-left corner.
     */
    public static ScaleAnimation scaleFrom(final long duration, final float fraction, final int anchorPointXInPixels, final int anchorPointYInPixels) {
        final ScaleAnimation animation = new ScaleAnimation(fraction, 1f, fraction, 1f, anchorPointXInPixels, anchorPointYInPixels);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(duration);
        
        return animation;
    }
    
    public static AnimationResult startScaleTo(final View fromView, final float fraction, final int anchorPointXInPixels, final int anchorPointYInPixels) {
        final ScaleAnimation animation = scaleTo(fraction, anchorPointXInPixels, anchorPointYInPixels);
        fromView.startAnimation(animation);
        return new AnimationResult(fromView, animation);
    }
    
    public static AnimationResult startScaleTo(final View fromView, final long duration, final float fraction, final int anchorPointXInPixels, final int anchorPointYInPixels) {
        final ScaleAnimation animation = scaleTo(duration, fraction, anchorPointXInPixels, anchorPointYInPixels);
        fromView.startAnimation(animation);
        return new AnimationResult(fromView, animation);
    }
    
    public static ScaleAnimation scaleTo(final float fraction, final int anchorPointXInPixels, final int anchorPointYInPixels) {
        return scaleTo(DEFAULT_SCALE_TIME, fraction, anchorPointXInPixels, anchorPointYInPixels);
    }
    
    /**
     * Scales both axes from full size to fraction around the anchor; fraction 0 collapses the view
     * into the anchor point.
     */
    public static ScaleAnimation scaleTo(final long duration, final float fraction, final int anchorPointXInPixels, final int anchorPointYInPixels) {
        final ScaleAnimation animation = new ScaleAnimation(1f, fraction, 1f, fraction, anchorPointXInPixels, anchorPointYInPixels);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(duration);
        
        return animation;
    }
    
//Compositions
    
    public static AnimationResult startSet(final View toView, final Animation...animations) {
        final AnimationSet animationSet = set(animations);
        toView.startAnimation(animationSet);
        return new AnimationResult(toView, animationSet);
    }
    
    /**
     * Passing true asks the set to share one interpolator across its children; the children play
     * at the same time, while startSequence is the way to play them in order.
     */
    public static AnimationSet set(final Animation...animations) {
        final AnimationSet animationSet = new AnimationSet(true);
        
        for (final Animation animation : animations)
            animationSet.addAnimation(animation);
        
        return animationSet;
    }
    
    /**
     * Plays the animations one after another on view: the first starts now, and each one gets a
     * listener that starts its successor when it ends. At least one animation is needed, since
     * with none i.next() throws NoSuchElementException; the returned result wraps the last
     * animation, so its afterwards handlers run when the whole chain is done.
     */
    public static AnimationResult startSequence(final View view, final Animation...animations) {
        // ImmutableList.copyOf throws NullPointerException on a null element before anything
        // starts.
        final Iterator<Animation> i = ImmutableList.copyOf(animations).iterator();
        
        Animation currentAnimation = i.next();
        view.startAnimation(currentAnimation);
        
        while (i.hasNext()) {
            final Animation nextAnimation = i.next();
            // The listener captures nextAnimation rather than currentAnimation, so each link
            // starts its own successor; any listener set earlier on that animation is replaced.
            currentAnimation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }
                    
                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        view.startAnimation(nextAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                        
                    }
                }
            );
            
            // Advance so the next pass wires a listener onto the animation just linked.
            currentAnimation = nextAnimation;
        }
        
        // The last animation gets no listener in the loop, so the AnimationResult constructor can
        // take it over without breaking the chain.
        return new AnimationResult(view, currentAnimation);
    }
    
    /**
     * An Animation that changes nothing yet lasts duration milliseconds, so inside startSequence
     * or sequence it holds the chain for that long before the next animation starts.
     */
    public static Animation delay(final long duration) {
        return
            new Animation() {
                {
                    setDuration(duration);
                }
            };
    }
    
}
