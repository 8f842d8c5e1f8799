/*
 * Animates the layout's move between old and new bounds. triggerExpand records the pinned edges
 * and requests layout, and the next onLayout calls startSlideFrom with the recorded-minus-current
 * edge offset. triggerRetract slides back to the recorded edges, then posts a runnable that sets
 * slidingIn, runs the callback and relayouts, so onLayout drops the held animation.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.brisalio.util.Animations;

public class SlideoutLayout extends FrameLayout {
    private boolean slidingOut, slidingIn;
    private int xOrig, yOrig;
    private int gravity;
    
    public SlideoutLayout(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        slidingOut = false;
        slidingIn = false;
        
        int gravity = Gravity.TOP;    // default gravity
        
        TypedArray xmlProps = context.obtainStyledAttributes(attrs, R.styleable.SlideoutLayout);
        
        // TOP is used when android:gravity is absent. setGravity
        // stores the value in the field, not in the local.
        gravity = xmlProps.getInt(R.styleable.SlideoutLayout_android_gravity, gravity);
        xmlProps.recycle();
        
        setGravity(gravity);
    }

    public SlideoutLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public SlideoutLayout(Context context) {
        this(context, null, 0);
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void triggerExpand() {
        xOrig = getPinnedX();
        yOrig = getPinnedY();
        slidingOut = true;
        requestLayout();
    }
    
    public void triggerRetract(final Runnable r) {
        // Offsets are the recorded edge minus the current edge: if the bottom was 100 at expand
        // and is now 300, the slide moves by -200 pixels; fillAfter holds that end position until
        // onLayout clears it.
        Animations.startSlideTo(this, xOrig - getPinnedX(), yOrig - getPinnedY())
        .afterwards(new Animations.AnimationEvent() {

            @Override
            public void fired(Animation animation) {
                post(new Runnable() {
                    public void run() {
                        slidingIn = true;
                        
                        r.run();
                        
                        requestLayout();
                    }
                });
            }    
            
        }).fillAfter();
    }
 
    protected int getPinnedX() {
        // The pinned edge is opposite the gravity side: LEFT gravity tracks getRight(), anything
        // else tracks getLeft(); with the default TOP gravity, x uses the left edge and y the
        // bottom edge.
        boolean pinRight = ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT);
        int xPinned = pinRight ? getRight() : getLeft();
        return xPinned;
    }

    protected int getPinnedY() {
        boolean pinBottom = ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP);
        int yPinned = pinBottom ? getBottom() : getTop();
        return yPinned;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Super runs first so getPinnedX and getPinnedY read the new bounds.
        super.onLayout(changed, l, t, r, b);
        
        if (slidingIn) {
            setAnimation(null);
        }
        if (slidingOut) {
            Animations.startSlideFrom(this, xOrig - getPinnedX(), yOrig - getPinnedY());
        }
        // Clearing both flags limits each trigger to one layout pass.
        slidingIn = slidingOut = false;
    }
    
}
