package com.brisalio.widget;

import android.graphics.PointF;
import android.view.View;

/**
 * Handles the information required by {@link PanZoomView} to calculate the min and max scales.
 *
 */
public interface PanZoomDelegate {
    /**
     * Called once per setDelegate(); the returned view becomes child 0 of the PanZoomView and is
     * measured and laid out to its full size. initialPadding() is subtracted from both sides of
     * the view size before the two screen-size methods are called.
     */
    public View getView();

    /**
     * Provides a size in view coordinates that can represent an area in which the content should be
     * scaled to fill.
     *
     * @param viewW Width of the view
     * @param viewH Height of the view
     * @return a PointF representing the size of a rectangle with the same aspect ratio of the
     *   content that the content should fill
     */
    public PointF getScreenSizeForMinZoom(float viewW, float viewH);

    /**
     * Provides a size in view coordinates that can represent an area in which the content should be
     * scaled to fill.
     *
     * @param viewW Width of the view
     * @param viewH Height of the view
     * @return a PointF representing the size of a rectangle with the same aspect ratio of the
     *   content that the content should fill
     */
    public PointF getScreenSizeForMaxZoom(float viewW, float viewH);

    /**
     * Provides a size to use for the content.
     * @return a PointF representing the size of the content in scaled pixel values
     */
    public PointF getContentSize();

    /**
     * Optional padding in the neutral stage, measured in view coordinates.
     * @return view padding
     */
    public int initialPadding();

    /**
     * Optional padding by which the content may be scrolled past its edges, measured in
     * content coordinates.
     *
     * @return view padding
     */
    public int dynamicPadding();

    /**
     * Called when the view state changes. This indicates to the view
     * implementation that it should properly move or scale the rendered
     * content.
     *
     * @param view information about the pan/zoom control to be used by the delegate
     */
    public void onPanZoom(PanZoomView view);
}
