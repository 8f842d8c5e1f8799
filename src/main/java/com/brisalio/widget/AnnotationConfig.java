package com.brisalio.widget;

import android.graphics.PointF;
import android.view.View;

/**
 * AnnotationConfig describes the overall appearance and behavior of annotations on a named annotation type.
 */
public class AnnotationConfig {
	/** The maximum scale of annotation views. If minScale differs, annotations will be linearly scaled between maxScale
	 * and minScale, based on zoom level. Default implementation returns 1.0f. */
	public float maxAnnotationScale(int type,int index) { return 1.0f; }
	/** The minimum scale of annotation views. If maxScale differs, annotations will be linearly scaled between maxScale
	 * and minScale, based on zoom level. Default implementation returns maxAnnotationScale. */
	public float minAnnotationScale(int type,int index) { return maxAnnotationScale(type,index); }
	
	/** Returns the content width of the annotation view. */
	public int annotationWidth(int type,int index,View view) {
		// This is the measured size, so the view must be measured first; the layout calls
		// measure(0,0) before it reads placement.
		return view.getMeasuredWidth();
	}
	
	/** Returns the content height of the annotation view. */
	public int annotationHeight(int type,int index,View view) {
		return view.getMeasuredHeight();
	}
	
	/** Returns the point relative to the upper-left hand corner of the annotation view that should be displayed at the specified coordinate's location.
	 * In other words, an annotation view with xCenter=0 and yCenter=0 will position the upper-left hand corner of the annotation at the coordinate,
	 * and an annotation view with a width and height of 32, a returned center of 16,16 will draw the center of the annotation over the coordinate.  
	 */
	public PointF annotationCenterPoint(int type,int index,View view) {
		// The default centers the view on its coordinate; a 32x24 view gives (16,12).
		return new PointF(annotationWidth(type,index,view)/2.0f,annotationHeight(type,index,view)/2.0f);
	}
	
	/** The placement data object, composed of width, height, xCenter, and yCenter. Height, width, xCenter, and yCenter
	 * are all measured in display pixels, independent of any scaling effects applied during rendering. xCenter and
	 * yCenter represent the offset from the upper-left hand corner of the rect at which the location coordinate will be
	 * centered. */
	static public class AnnotationPlacement {
		public final int width;
		public final int height;
		public final float xCenter;
		public final float yCenter;
		
		/**
		 * These values are unscaled pixels. The layout positions the rect from them, then scales
		 * the view around (xCenter,yCenter).
		 */
		public AnnotationPlacement(int width,int height,float xCenter,float yCenter) {
			this.width=width;
			this.height=height;
			this.xCenter=xCenter;
			this.yCenter=yCenter;
		}
	}
	
	/** Returns the annotation view's placement. The default implementation uses annotationWidth, annotationHeight
	 * and annotationCenterPoint. */
	public AnnotationPlacement annotationPlacement(int type,int index,View view) {
		PointF centerPoint=annotationCenterPoint(type,index,view);
		return new AnnotationPlacement(annotationWidth(type,index,view),annotationHeight(type,index,view),centerPoint.x,centerPoint.y);
	}
	
	/** Returns a new placement for an annotation that lies partly outside the layout bounds.
	 * @param view the annotation view
	 * @param placement the current placement data, such as that returned by annotationPlacement(). Return the placement data as-is, if an update is not needed.
	 * @param dxOffscreen left minus minimum x if left&lt;minimum x; right minus maximum x if right&gt;maximum x; 0 otherwise
	 * @param dyOffscreen top minus minimum y if top&lt;minimum y; bottom minus maximum y if bottom&gt;maximum y; 0 otherwise
	 * @return the placement to use
	 */
	public AnnotationPlacement annotationUpdateOffscreenPlacement(int type,int index,View view,AnnotationPlacement placement,int dxOffscreen,int dyOffscreen) {
		// The default keeps a partly offscreen annotation where it is.
		return placement;
	}
	
	/**
	 * The returned view gets the click listener; returning null leaves the annotation without one.
	 */
	public View annotationViewForClickListener(int type, int index, View view) {
		return view;
	}
}
