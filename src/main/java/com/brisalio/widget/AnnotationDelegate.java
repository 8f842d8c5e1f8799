package com.brisalio.widget;

import android.graphics.Point;
import android.view.View;

/**
 * Types run from 0 to getNumberOfAnnotationTypes()-1, and positions are content coordinates that
 * the layout multiplies by zoom.
 */
public interface AnnotationDelegate {
	/** The number of annotation types provided. */
	int getNumberOfAnnotationTypes();
	
	/** The number of annotations for the specified type identifier. */
	int getNumberOfAnnotations(int type);
	
	/** Returns the annotation view */
	View getAnnotationView(int type, int index);
	
	/** Gets an annotation position */
	Point getAnnotationPosition(int type, int index);
	
	/** Updates the annotation view. */
	void updateAnnotationView(int type, int index, View view);
	
	/** Called when the specified annotation is clicked. */
	void onAnnotationActivated(int type, int index, View view);
}
