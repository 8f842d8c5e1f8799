/*
 * Forwards every PanZoomDelegate call unchanged to the wrapped delegate, so a subclass can
 * override only the calls it needs to change and inherit the rest. Subclasses can read or replace
 * the wrapped instance through the protected field.
 */
package com.brisalio.widget;

import android.graphics.PointF;
import android.view.View;

/**
 * A wrapper for {@link PanZoomDelegate} useful for extending a concrete
 * implementation of this interface to meet intermediate needs.
 */
public class PanZoomDelegateWrapper implements PanZoomDelegate {
    protected PanZoomDelegate delegate;

    /**
     * The delegate is not checked here, so if it is null, the first forwarded call throws
     * NullPointerException.
     */
    public PanZoomDelegateWrapper(PanZoomDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View getView() {
        return delegate.getView();
    }

    @Override
    public PointF getScreenSizeForMinZoom(float viewW, float viewH) {
        return delegate.getScreenSizeForMinZoom(viewW, viewH);
    }

    @Override
    public PointF getScreenSizeForMaxZoom(float viewW, float viewH) {
        return delegate.getScreenSizeForMaxZoom(viewW, viewH);
    }

    @Override
    public PointF getContentSize() {
        return delegate.getContentSize();
    }

    @Override
    public int initialPadding() {
        return delegate.initialPadding();
    }

    @Override
    public int dynamicPadding() {
        return delegate.dynamicPadding();
    }

    @Override
    public void onPanZoom(PanZoomView view) {
        delegate.onPanZoom(view);
    }
}
