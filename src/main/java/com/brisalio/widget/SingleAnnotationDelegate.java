/*
 * Adapts AnnotationDelegate to exactly one annotation: it reports one type holding one annotation
 * and forwards each indexed callback to a parameterless hook, ignoring the type and index
 * arguments. Subclasses must supply the view and position, while the activation and update hooks
 * default to doing nothing.
 */
package com.brisalio.widget;

import android.graphics.Point;
import android.view.View;

public abstract class SingleAnnotationDelegate implements AnnotationDelegate {
    @Override
    public int getNumberOfAnnotationTypes() {
        return 1;
    }

    @Override
    public int getNumberOfAnnotations(int annotationType) {
        return 1;
    }

    /**
     * Every index maps to the same view, whatever arguments callers pass.
     */
    @Override
    public View getAnnotationView(int annotationType, int annotationIndex) {
        return getAnnotationView();
    }

    @Override
    public Point getAnnotationPosition(int annotationType, int annotationIndex) {
        return getAnnotationPosition();
    }

    @Override
    public void onAnnotationActivated(int annotationType, int annotationIndex, View annotationView) {
        onAnnotationActivated();
    }
    
    @Override
    public void updateAnnotationView(int annotationType, int annotationIndex, View annotationView) {
        updateAnnotationView();
    }
    
    protected abstract Point getAnnotationPosition();
    protected abstract View getAnnotationView();
    protected void onAnnotationActivated() {}
    protected void updateAnnotationView() {}
}
