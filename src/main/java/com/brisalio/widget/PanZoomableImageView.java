/*
 * Shows its drawable as zoomable content for PanZoomView. It reports the drawable's intrinsic
 * size, a min-zoom area equal to the view, a max-zoom area m_zoomFactor times the fill size, and
 * the same padding for both margins. Each onPanZoom callback rebuilds the image matrix from the
 * scroll point and scale.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class PanZoomableImageView extends ImageView implements PanZoomDelegate {
    private static final float DEFAULT_ZOOM_FACTOR = 5f;

    private Matrix m_matrix = new Matrix();

    private float m_zoomFactor = DEFAULT_ZOOM_FACTOR;
    private int m_padding;    //padding around the image drawn on zoom out

    public PanZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public PanZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // MATRIX scale type is required, because other scale types ignore the matrix set in
        // onPanZoom.
        setScaleType(ScaleType.MATRIX);
        m_zoomFactor = DEFAULT_ZOOM_FACTOR;
    }

    public void setZoomFactor(float f) { m_zoomFactor = f; }

    public void setPadding(int padding) { m_padding = padding; }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public PointF getScreenSizeForMinZoom(float viewW, float viewH) {
        return PanZoomView.screenSizeForZoomMinCentered(this, viewW, viewH);
    }

    @Override
    public PointF getScreenSizeForMaxZoom(float viewW, float viewH) {
        // For example, a 1000x500 area and a 200x200 drawable fill at max(5, 2.5)=5, giving
        // 1000x1000. A factor of 5 then gives 5000x5000, a max scale of 25.
        PointF minSize = PanZoomView.screenSizeForZoomMinFill(this, viewW, viewH);
        return new PointF(minSize.x * m_zoomFactor, minSize.y * m_zoomFactor);
    }

    @Override
    public PointF getContentSize() {
        Drawable d = getDrawable();
        return d != null ? new PointF(d.getIntrinsicWidth(), d.getIntrinsicHeight()) : new PointF(0, 0);
    }

    @Override
    public int initialPadding() {
        return m_padding;
    }

    @Override
    public int dynamicPadding() {
        return m_padding;
    }

    @Override
    public void onPanZoom(PanZoomView view) {
        m_matrix.reset();
        // Translating before scaling gives screen = (content - scroll) * zoom, which matches
        // PanZoomView.contentToScreen. The scroll values arrive truncated to int.
        m_matrix.postTranslate(-view.scrollPointContentX(), -view.scrollPointContentY());
        m_matrix.postScale(view.zoomScale(), view.zoomScale());

        setImageMatrix(m_matrix);

    }
}
