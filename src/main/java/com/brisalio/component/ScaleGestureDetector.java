package com.brisalio.component;

import android.content.Context;
import android.view.MotionEvent;

/**
 * The platform's scale detector whose onTouchEvent() tells whether a pinch is under way, so a
 * parent that intercepts touches leaves taps to its children.
 */
public class ScaleGestureDetector {
    public interface OnScaleGestureListener {
        boolean onScale(ScaleGestureDetector detector);

        boolean onScaleBegin(ScaleGestureDetector detector);

        void onScaleEnd(ScaleGestureDetector detector);
    }

    private final android.view.ScaleGestureDetector detector;

    public ScaleGestureDetector(Context context, final OnScaleGestureListener listener) {
        detector = new android.view.ScaleGestureDetector(context, new android.view.ScaleGestureDetector.OnScaleGestureListener() {
            public boolean onScale(android.view.ScaleGestureDetector d) {
                return listener.onScale(ScaleGestureDetector.this);
            }

            public boolean onScaleBegin(android.view.ScaleGestureDetector d) {
                return listener.onScaleBegin(ScaleGestureDetector.this);
            }

            public void onScaleEnd(android.view.ScaleGestureDetector d) {
                listener.onScaleEnd(ScaleGestureDetector.this);
            }
        });
    }

    /** Returns true while a scale gesture is in progress. */
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return detector.isInProgress();
    }

    public float getScaleFactor() {
        return detector.getScaleFactor();
    }

    public float getFocusX() {
        return detector.getFocusX();
    }

    public float getFocusY() {
        return detector.getFocusY();
    }
}
