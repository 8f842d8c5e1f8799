package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A generic image view that can be applied to a rotation animation.
 * Valid attributes are:
 * rotate_point_x :: The x coordinate of the origin
 * rotate_point_y :: The y coordinate of the origin
 * 
 */
public class RotatedImageView extends ImageView {
    /**
     * Rotation pivot in drawable pixels; stays at (0,0), the drawable's top-left, unless XML or
     * setCenter sets it.
     */
    PointF centerPoint = new PointF(0, 0); // rotation pivot, in drawable coordinates
    
    public RotatedImageView(Context context) {
        super(context);
        init();
    }
    
    public RotatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromXml(context, attrs);
    }
    
    public RotatedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromXml(context, attrs);
    }

    protected void initFromXml(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotatedImageView);
        // Dimension values are converted to pixels; a missing attribute leaves that coordinate at
        // 0.
        float x = a.getDimension(R.styleable.RotatedImageView_rotate_point_x, 0);
        float y = a.getDimension(R.styleable.RotatedImageView_rotate_point_y, 0);
        a.recycle();
        centerPoint.set(x, y);
        init();
    }
    
    protected void init() {
        // setImageMatrix in setRotation only takes effect with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    public void setCenter(PointF center) {
        // Only the coordinates are copied; the image matrix changes on the next setRotation call.
        centerPoint.set(center);
    }

    public PointF getViewCenterPoint() {
        float halfSize = (getViewSize() / 2f);
        return new PointF(halfSize, halfSize);
    }

    @Override
    public void setRotation(float degrees) {
        Matrix mat = new Matrix();
        // Rotating about the pivot keeps the pivot fixed, so the translate below puts it at the
        // view center for any angle.
        mat.setRotate(degrees, centerPoint.x, centerPoint.y);
        
        float halfSize = getViewSize() / 2f;
        // Ensure that the view is centered after the transform
        mat.postTranslate(halfSize - centerPoint.x, halfSize - centerPoint.y);
        
        setImageMatrix(mat);
    }

    public int getViewSize() {
        Drawable d = getDrawable();
        if (d == null) {
            return 0;
        }

        // Determine the minimum circle that the view must contain when rotating

        // First, find the max radius from the center in the two dimensions.
        float xdiffMax = Math.max(Math.abs(d.getIntrinsicWidth() - centerPoint.x), Math.abs(centerPoint.x));
        // Example: a 100x60 drawable with pivot (20,30) gives xdiffMax 80 and ydiffMax 30, so
        // halfDiagonal is about 85.4 and the size is 171.
        float ydiffMax = Math.max(Math.abs(d.getIntrinsicHeight() - centerPoint.y), Math.abs(centerPoint.y));

        // Now the sqrt of the sum of their squares is the radius of the circle required to contain
        // the image drawable in any rotation.
        double halfDiagonal = Math.sqrt((xdiffMax * xdiffMax) + (ydiffMax * ydiffMax));

        // Round up to get the necessary width and height of the view.
        return (int)Math.ceil(2.0 * halfDiagonal);
    }

    //
    // =============== Methods overridden from superclass ===============
    //
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured view size is the diagonal over which the 
        // image rests, considering that we are rotating and the image pivot is 
        // not necessarily centered on the view.
        int viewSize = getViewSize();
        // The measure specs are not consulted, so the view is always a square of getViewSize
        // pixels.
        setMeasuredDimension(viewSize, viewSize);
    }
}
