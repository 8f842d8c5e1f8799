package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class TristanImageView extends ImageView {

	/**
	 * Pct of available space to stretch horizontally or zero
	 */
	private float stretchHorizontalPct = 0;
	
	/**
	 * Pct of available space to strech vertically or zero
	 */
	private float stretchVerticalPct = 0;

	/**
	 * Max width
	 */
	private int maxWidth = Integer.MAX_VALUE;

	/**
	 * Max Height
	 */
	private int maxHeight = Integer.MAX_VALUE;
	
	/**
	 * Flag indicates if the view should dim on touch
	 */
	private boolean dimOnTouch;
	
	public TristanImageView(Context context) {
		super(context);
	}

	public TristanImageView(Context context, AttributeSet attrs){
		super(context,attrs);
		init(attrs);
	}
	
	public TristanImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.TristanImageView);
		int nAttrs = ta.getIndexCount();
		
		// When both stretch attributes are given, the one applied last wins, because each setter
		// clears the other axis.
		for (int i = 0; i < nAttrs; i++) {
			int attr = ta.getIndex(i);
			switch (attr) {
			case R.styleable.TristanImageView_aspectPreservingStretchHorizontalPct:
				setStretchHorizontalPct(ta.getFloat(attr, 0f));
				break;
			case R.styleable.TristanImageView_aspectPreservingStretchVerticalPct:
				setStretchVerticalPct(ta.getFloat(attr, 0f));
				break;
			case R.styleable.TristanImageView_dimOnTouch:
				setDimOnTouch(ta.getBoolean(attr, false));
				break;
			}
		}
		
		ta.recycle();
		// Read height and width attributes
		ta = getContext().obtainStyledAttributes(attrs, new int[] { android.R.attr.maxHeight, android.R.attr.maxWidth });
		if (ta.hasValue(0)) {
			setMaxHeight(ta.getDimensionPixelSize(0, Integer.MAX_VALUE));
		}
		if (ta.hasValue(1)) {
			setMaxWidth(ta.getDimensionPixelSize(1, Integer.MAX_VALUE));
		}
		ta.recycle();
	}
	
	/**
	 * The value is mirrored locally because onMeasure clamps the stretched size against it.
	 */
	@Override
	public void setMaxWidth(int maxPixels) {
		super.setMaxWidth(maxPixels);
		this.maxWidth = maxPixels;
	}
	
	@Override
	public void setMaxHeight(int maxPixels) {
		super.setMaxHeight(maxPixels);
		this.maxHeight = maxPixels;
	}
	
	public void setDimOnTouch(boolean dimOnTouch) {
		this.dimOnTouch = dimOnTouch;
	}
	
	/**
	 * Horizontal and vertical stretching exclude each other: a positive value clears the vertical
	 * one. Zero or a negative value only disables this axis and leaves the other as it was.
	 */
	public void setStretchHorizontalPct(float pctHoriz) {
		if(pctHoriz > 0) {
			stretchVerticalPct = 0;
		}
		stretchHorizontalPct = pctHoriz;
	}
	
	/**
	 * A positive value clears horizontal stretching, as in setStretchHorizontalPct.
	 */
	public void setStretchVerticalPct(float pctVert) {
		if(pctVert > 0) {
			stretchHorizontalPct = 0;
		}
		stretchVerticalPct = pctVert;
	}
	
	/**
	 * Given the layout size, measure spec, padding and scale, interpret that
	 * to a size in pixels.
	 * @param paramSize layout param size, used if positive
	 * @param measureSpec measure spec used otherwise
	 * @param paddingTotal padding to subtract
	 * @param scalePct scale to apply
	 * @return the scaled size in pixels
	 */
	private int getScaledSize(int paramSize, int measureSpec, int paddingTotal, float scalePct) {
		int size = 0;
		// A non-positive param size (MATCH_PARENT, WRAP_CONTENT) falls back to the spec size.
		// Example: spec 400, padding 20, scalePct 0.5 gives (400 - 20) * 0.5 = 190 px.
		if(paramSize > 0) {
			size = paramSize;
		} else {
			size = MeasureSpec.getSize(measureSpec);
		}
		size -= paddingTotal;
		int sizePx = (int) (size * scalePct);
		return sizePx;
	}
	
	/**
	 * Scales sizeOther by sizeNew / actualSize. A width of 300 for a 600x400 drawable gives a
	 * height of 400 * 0.5 = 200. Any zero input returns 0, which makes onMeasure fall back to the
	 * default measure.
	 */
	private int getAspectPreservingSize(double sizeNew, int sizeOther, double actualSize) {
		int result = 0;
		if(sizeNew != 0 && sizeOther != 0 && actualSize != 0) {
			double ratio = sizeNew / actualSize;
			result = (int) (sizeOther * ratio);
		}
		return result;
	}
	
	/**
	 * EXACTLY and AT_MOST specs raise the limit to at least the parent's size. UNSPECIFIED keeps
	 * the configured value, which is Integer.MAX_VALUE unless set.
	 */
	private static int maxSize(int configuredMax, int measureSpec) {
		if(MeasureSpec.getMode(measureSpec) != MeasureSpec.UNSPECIFIED) {
			// If the parent specifies a size, allow at least that much
			configuredMax = Math.max(configuredMax, MeasureSpec.getSize(measureSpec));
		}
		return configuredMax;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		
		boolean measured = false;
		
		// If stretching is configured, override the drawable's size
		if(stretchHorizontalPct > 0 || stretchVerticalPct > 0) {
			Drawable d = getDrawable();
			// The aspect ratio needs a positive intrinsic size. Drawables without one use the
			// default measure.
			if(d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
				int paddingHoriz = getPaddingLeft() + getPaddingRight();
				int paddingVert = getPaddingTop() + getPaddingBottom();
				int drawableHeight;
				int drawableWidth;
				
				if(stretchHorizontalPct > 0) {
					drawableWidth = getScaledSize(getLayoutParams().width, widthMeasureSpec, paddingHoriz, stretchHorizontalPct);
					drawableHeight = getAspectPreservingSize(drawableWidth, d.getIntrinsicHeight(), d.getIntrinsicWidth());
				} else {
					// Vertical stretching is configured
					drawableHeight = getScaledSize(getLayoutParams().height, heightMeasureSpec, paddingVert, stretchVerticalPct);
					drawableWidth = getAspectPreservingSize(drawableHeight, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				}
				
				// A zero or negative result, for example when padding exceeds the available size,
				// skips the custom measure.
				if (drawableWidth > 0 && drawableHeight > 0) {
					int sizeWithPaddingHoriz = drawableWidth + paddingHoriz;
					int sizeWithPaddingVert = drawableHeight + paddingVert;
					
					int actualMaxWidth = maxSize(maxWidth, widthMeasureSpec);
					int actualMaxHeight = maxSize(maxHeight, heightMeasureSpec);
					
					if (actualMaxWidth < sizeWithPaddingHoriz) {
						// Constrain by width, scale down height
						drawableWidth = actualMaxWidth - paddingHoriz;
						drawableHeight = getAspectPreservingSize(drawableWidth, d.getIntrinsicHeight(), d.getIntrinsicWidth());
						sizeWithPaddingHoriz = actualMaxWidth;
						sizeWithPaddingVert = drawableHeight + paddingVert;
					}
					
					// This check runs after the width clamp, using the recomputed height.
					// Shrinking here only lowers the width, so the result satisfies both limits.
					if (actualMaxHeight < sizeWithPaddingVert) {
						// Constrain by height, scale down width
						drawableHeight = actualMaxHeight - paddingVert;
						drawableWidth = getAspectPreservingSize(drawableHeight, d.getIntrinsicWidth(), d.getIntrinsicHeight());
						sizeWithPaddingVert = actualMaxHeight;
						sizeWithPaddingHoriz = drawableWidth + paddingHoriz;
					}
					
					// Set the view's dimensions using the drawable size and taking into account padding
					setMeasuredDimension(sizeWithPaddingHoriz, sizeWithPaddingVert);
					measured = true;
				}
			}
		}
		
		if(!measured) {
			// Otherwise let the super do its thing
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	}
	
	@Override
	public void setPressed (boolean pressed) {
		// The color filter is only touched when dimOnTouch is set. Releasing then replaces any
		// filter with a fully transparent one.
		if (dimOnTouch) {
			if (pressed) {
				// Slightly dim the image when pressed
				setColorFilter(0x33000000);
			} else {
				setColorFilter(0x0);
			}
		}
		super.setPressed(pressed);
	}

}
