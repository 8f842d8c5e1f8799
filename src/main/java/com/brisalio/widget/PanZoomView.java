package com.brisalio.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brisalio.component.ScaleGestureDetector;

/**
 * Hosts the delegate's view as its first child and keeps a zoom scale plus a scroll point, the
 * content coordinate drawn at the view's top-left corner. Every change ends in onPanZoom(), which
 * tells the delegate to redraw; this view never transforms its child itself.
 */
public class PanZoomView extends ViewGroup implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {
    private View zoomedView = null;

    private OnRecalcListener recalcListener = null;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    private PanZoomDelegate delegate;

    /**
     * View pixels per content unit. Pinch and recalculation keep it within min and max;
     * zoomToContentPoint() does not.
     */
    private float zoomScale = 1f;
    private float minZoomScale = 1f;
    private float maxZoomScale = 1f;

    private float scrollPointContentX = 0f;
    private float scrollPointContentY = 0f;

    private float contentW = 0f;
    private float contentH = 0f;

    /**
     * When true, min zoom uses the larger ratio, so the content covers the min-zoom area and is
     * cropped on one axis; when false it fits inside.
     */
    private boolean coverScreen = false;

    /**
     * Last finger position; drag deltas are measured against it rather than the detector's
     * distances, and onScaleEnd() moves it to the pinch focus.
     */
    private float fingerX = 0f;
    private float fingerY = 0f;
    private boolean scaling = false;

    private GestureDetector.OnGestureListener gestureListener = null;
    private GestureDetector.OnDoubleTapListener doubleTapListener = null;

    public PanZoomView(Context context) {
        super(context);
        initView(context);
    }

    public PanZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PanZoomView(Context context, boolean coverScreen) {
        super(context);
        this.coverScreen = coverScreen;
        initView(context);
    }

    private void initView(Context context) {
        gestureDetector = new GestureDetector(context, this);
        scaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    public ScrollZoomState getScrollZoomState() {
        // Center is the scroll point plus half the view size in content units, with half the width
        // from integer division. Example: width 1081, zoom 2, scroll x 100 gives 100 + 540/2 =
        // 370.
        return new ScrollZoomState(zoomScale, scrollPointContentX + (getWidth()/2)/zoomScale, scrollPointContentY + (getHeight()/2)/zoomScale);
    }

    /**
     * Sets the size of the content to match the size of the content represented in the delegate.
     * Sets the zoom scale to be as large as the current content size to fill the view. It is up
     * to the user to reset the center location.
     */
    public void recalculateScales() {
        // Example: view 1000x800, initial padding 10 (20 in total), content 2000x1000, delegate
        // returning the view size for min zoom: fitting gives min(980/2000, 780/1000) = 0.49,
        // coverScreen gives 0.78. Zero content size makes these ratios infinite or NaN, not an
        // exception.
        if (delegate != null) {

            PointF contentSize = delegate.getContentSize();
            contentW = contentSize.x;
            contentH = contentSize.y;

            int padding = delegate.initialPadding() * 2;
            PointF screenSizeMin = delegate.getScreenSizeForMinZoom(getWidth() - padding, getHeight() - padding);
            float minW = screenSizeMin.x;
            float minH = screenSizeMin.y;
            minZoomScale = coverScreen ? Math.max(minW/contentW, minH/contentH) : Math.min(minW/contentW, minH/contentH);

            PointF screenSizeMax = delegate.getScreenSizeForMaxZoom(getWidth() - padding, getHeight() - padding);
            float maxW = screenSizeMax.x;
            float maxH = screenSizeMax.y;
            maxZoomScale = Math.min(maxW/contentW, maxH/contentH);

            if (recalcListener != null) {
                // The listener runs after min and max are updated but before the current zoom is
                // clamped, so a zoom it sets is still forced into range.
                recalcListener.onRecalc(this);

                if (zoomScale < minZoomScale) {
                     zoomScale = minZoomScale;
                } else if (zoomScale > maxZoomScale) {
                     zoomScale = maxZoomScale;
                }
            } else {
                // Without a listener every recalculation, including each layout with changed
                // bounds, resets zoom to the minimum.
                zoomScale = minZoomScale;
            }
        } else {
            scrollPointContentX = 0f;
            scrollPointContentY = 0f;
            minZoomScale = 1f;
            maxZoomScale = 1f;
            zoomScale = 1f;
            contentW = 0f;
            contentH = 0f;
        }
        // constrainScroll() divides by zoomScale; zero, negative and NaN scales skip it, since NaN
        // compares false, but infinite ones do not.
        if (zoomScale > 0) {
            constrainScroll();
        }
        onPanZoom();
    }

    protected void onPanZoom() {
        if (delegate != null) {
            delegate.onPanZoom(this);
        }
    }

    /** Scroll contents by a certain number of device independant pixels.
     * Positive numbers move view to the right and down.
     *
     * @param dx x delta to scroll
     * @param dy y delta to scroll
     */
    private void scrollContent(float dx, float dy) {
        // View-pixel deltas become content units: at zoom 2 a 40 px drag moves the scroll point
        // 20.
        scrollPointContentX += dx/zoomScale;
        scrollPointContentY += dy/zoomScale;
        constrainScroll();
        onPanZoom();
    }

    /**
     * Change scale while fixing a point in viewspace so the content underneath does not move.
     *
     * @param viewX The x point in viewspace that should lock in position
     * @param viewY The y point in viewspace that should lock in position
     * @param newZoomScale The amount to scale
     */
    private void zoomToPoint(float viewX, float viewY, float newZoomScale) {
        //get point in content space
        PointF scrollPosContent = screenToContent(new PointF(viewX, viewY));

        //scale up
        zoomScale = newZoomScale;

        //calculate new x and y to keep point under finger
        scrollPointContentX = scrollPosContent.x - (viewX)/zoomScale;
        // Keeps the content point under (viewX, viewY) fixed: content point 300, viewX 200 and
        // zoom 4 give scroll 300 - 200/4 = 250, and 200/4 + 250 maps back to 300. Constraining may
        // still shift it.
        scrollPointContentY = scrollPosContent.y - (viewY)/zoomScale;
        constrainScroll();
        onPanZoom();
    }

    private void constrainScroll() {
        if (delegate != null) {
            // Lower bound first, upper bound last: when content is narrower than the view the
            // upper bound is negative and overrides the lower one.
            if (scrollPointContentX < -delegate.dynamicPadding()) scrollPointContentX = -delegate.dynamicPadding();
            if (scrollPointContentY < -delegate.dynamicPadding()) scrollPointContentY = -delegate.dynamicPadding();
            // Example with padding 0 and zoom 1: content 500 wide in a 1000 wide view gives max
            // 500 - 1000 = -500, halved to -250, so the content spans view x 250 to 750.
            float scrollPointContentXMax = contentW - (getWidth()/ zoomScale) + delegate.dynamicPadding();
            float scrollPointContentYMax = contentH - (getHeight()/ zoomScale) + delegate.dynamicPadding();

            //if content is smaller than view, keep it centered
            if (scrollPointContentXMax < 0) scrollPointContentXMax /= 2f;
            if (scrollPointContentYMax < 0) scrollPointContentYMax /= 2f;

            if (scrollPointContentX > scrollPointContentXMax) scrollPointContentX = scrollPointContentXMax;
            if (scrollPointContentY > scrollPointContentYMax) scrollPointContentY = scrollPointContentYMax;
        }
    }

    public void setDelegate(PanZoomDelegate delegate) {
        // A null delegate is ignored and the previous delegate and view stay. Scales are not
        // recalculated here, only on a layout with changed bounds or an explicit
        // recalculateScales().
        if (delegate != null) {
            if (zoomedView != null) {
                removeView(zoomedView);
            }
            this.delegate = delegate;
            zoomedView = delegate.getView();
            addView(zoomedView, 0);
        }
    }

    public void setOnRecalcListener(OnRecalcListener onRecalcListener) {
        recalcListener = onRecalcListener;
    }

    public void setGestureListener(GestureDetector.OnGestureListener listener) {
        gestureListener = listener;
    }

    public void setDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    public int scrollPointContentX() {
        // Truncated toward zero, so -250.7 reports -250.
        return (int) scrollPointContentX;
    }

    public int scrollPointContentY() {
        return (int) scrollPointContentY;
    }

    public float zoomScale() {
        return zoomScale;
    }

    public float pctScale() {
        // 0 at min zoom, 1 at max; equal bounds return 1 instead of dividing by zero. Example: min
        // 0.5, max 4.5, zoom 2.5 gives 0.5.
        return minZoomScale == maxZoomScale ? 1.0f : (zoomScale - minZoomScale) / (maxZoomScale - minZoomScale);
    }

    public float minZoomScale() {
        return minZoomScale;
    }

    public float maxZoomScale() {
        return maxZoomScale;
    }

    public float contentWidth() {
        return contentW;
    }

    public float contentHeight() {
        return contentH;
    }

    public PointF contentToScreen(PointF p) {
        return new PointF((p.x - scrollPointContentX) * zoomScale, (p.y - scrollPointContentY) * zoomScale);
    }

    public PointF screenToContent(PointF p) {
        return new PointF((p.x/zoomScale) + scrollPointContentX, (p.y/zoomScale) + scrollPointContentY);
    }

    public static PointF screenSizeForZoomMinCentered(PanZoomDelegate delegate, float viewW, float viewH) {
        // Min zoom then fits the whole content inside the padded view.
        return new PointF(viewW, viewH);
    }

    public static PointF screenSizeForZoomMinFill(PanZoomDelegate delegate, float viewW, float viewH) {
        PointF contentSize = delegate.getContentSize();
        float contentW = contentSize.x;
        float contentH = contentSize.y;
        // Scales the content to cover the view: 2000x1000 in 980x780 gives max(0.49, 0.78) = 0.78,
        // size 1560x780. Zero content width or height makes the ratio infinite.
        float maxRatio = Math.max(viewW/contentW, viewH/contentH);
        return new PointF(contentW * maxRatio, contentH * maxRatio);
    }

    public void maxZoomToContentPoint(int x, int y) {
        zoomScale = maxZoomScale;
        centerOnContentPoint(x, y);
    }

    public void zoomToContentPoint(float scale, int x, int y) {
        // The scale is stored as given, without clamping to min or max; zero makes the centering
        // below divide by zero.
        zoomScale = scale;
        centerOnContentPoint(x, y);
    }

    public void centerOnContentPoint(int x, int y) {
        // Half the view width is integer division before dividing by zoom.
        scrollPointContentX = x - (getWidth()/2)/zoomScale;
        scrollPointContentY = y - (getHeight()/2)/zoomScale;
        constrainScroll();
        onPanZoom();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        for (int n = 0; n < getChildCount(); n++) {
            View child = getChildAt(n);
            // Every child is forced to exactly this view's measured size.
            child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (zoomedView != null) {
            zoomedView.layout(0, 0, r - l, b - t);
        }

        // Scales are recomputed only when bounds changed, and each time the delegate gets
        // onPanZoom().
        if (changed) {
            recalculateScales();
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        float newZoomScale = zoomScale * scaleGestureDetector.getScaleFactor();
        newZoomScale = Math.max(Math.min(newZoomScale, maxZoomScale), minZoomScale);

        //if the scale isn't a valid number, we can't calculate the new scroll points
        if (Double.isNaN(newZoomScale) || Double.isInfinite(newZoomScale)) return true;

        zoomToPoint(scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY(), newZoomScale);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        scaling = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        scaling = false;
        //set these so when user scale's down to hit min_zoom they won't jump
        fingerX = scaleGestureDetector.getFocusX();
        fingerY = scaleGestureDetector.getFocusY();
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        fingerX = motionEvent.getX();
        fingerY = motionEvent.getY();

        if (gestureListener != null) gestureListener.onDown(motionEvent);

        // Returning false leaves ACTION_DOWN unclaimed, so onInterceptTouchEvent() does not take a
        // touch from children on its first event alone.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // No fling momentum; panning stops with the finger.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        if (gestureListener != null) gestureListener.onLongPress(motionEvent);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!scaling) {
            // Delta is previous minus current position, so dragging right lowers the scroll point
            // and the content follows the finger. Ignored while a pinch is in progress.
            scrollContent(fingerX - e2.getX(), fingerY - e2.getY());
            fingerX = e2.getX();
            fingerY = e2.getY();
        }
        // Returning true makes onInterceptTouchEvent() take the drag from children.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
        if (gestureListener != null) gestureListener.onShowPress(motionEvent);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        if (gestureListener != null) gestureListener.onSingleTapUp(motionEvent);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN is skipped because it always passes through onInterceptTouchEvent() first,
        // which already fed it to both detectors. Returning true keeps the rest of the gesture
        // coming here.
        if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN) {
            gestureDetector.onTouchEvent(event);
            scaleGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean pinched = scaleGestureDetector.onTouchEvent(event);
        boolean dragged = gestureDetector.onTouchEvent(event);
        // Both detectors see every event before children do; once either reports handling, the
        // gesture is taken from the child.
        return pinched | dragged;

    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        float newZoomScale;
        // Double tap toggles: at or below the midpoint it goes to max, above it to min. Example:
        // min 1, max 5, zoom 3 goes to 5.
        if (zoomScale <= (maxZoomScale + minZoomScale)/2.0f)
            newZoomScale = maxZoomScale;
        else
            newZoomScale = minZoomScale;

        zoomToPoint(event.getX(), event.getY(), newZoomScale);

        if (doubleTapListener != null) doubleTapListener.onDoubleTap(event);

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        if (doubleTapListener != null) doubleTapListener.onDoubleTapEvent(event);
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (doubleTapListener != null) doubleTapListener.onSingleTapConfirmed(event);
        return false;
    }

    /**
     * Called from recalculateScales() after min and max are updated and before the current zoom is
     * clamped; setting a listener also keeps the zoom instead of resetting it to min.
     */
    public static interface OnRecalcListener {
        public void onRecalc(PanZoomView view);
    }

    /**
     * An immutable data structure representing the state of the control as far
     * as pan/zoom is concerned. This holds a zoom scale and a point that is
     * currently in the center of the view.
     */
    public static class ScrollZoomState {
        /** The scale of the content */
        public float zoomScale;

        /** The x-coordinate of the current center of the view in content coordinates */
        public float centerX;

        /** The y-coordinate of the current center of the view in content coordinates */
        public float centerY;

        /**
         * Constructs a scroll zoom state.
         *
         * @param zoomScale the zoom scale of the content
         * @param centerX the x-coordinate of the current center of the view in content coordinates
         * @param centerY the y-coordinate of the current center of the view in content coordinates
         */
        public ScrollZoomState(float zoomScale, float centerX, float centerY) {
            this.zoomScale = zoomScale;
            this.centerX = centerX;
            this.centerY = centerY;
        }
    }
}
