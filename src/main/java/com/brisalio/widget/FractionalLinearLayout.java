package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose measured width/height is a fraction of the
 * allowed width/height when MeasureSpec is AT_MOST. Use the styled
 * attributes or setWidthPct/setHeightPct to control.
 * 
 * If MeasureSpec is EXACTLY or UNSPECIFIED for the dimension,
 * no percentage is applied.
 */
public class FractionalLinearLayout extends LinearLayout {
	/**
	 * 1 means the full available size; the value is not range-checked.
	 */
	private float widthPct = 1f;
	private float heightPct = 1f;
	
	public FractionalLinearLayout(Context context) {
		this(context, null);
	}
	
	public FractionalLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FractionalLinearLayout);
			widthPct = ta.getFloat(R.styleable.FractionalLinearLayout_widthPct, 1f);
			heightPct = ta.getFloat(R.styleable.FractionalLinearLayout_heightPct, 1f);
			ta.recycle();
		}
	}
	
	public void setWidthPct(float widthPct) {
		this.widthPct = widthPct;
	}
	
	public void setHeightPct(float heightPct) {
		this.heightPct = heightPct;
	}
	
	/**
	 * Only an AT_MOST bound is scaled, and the result is forced to EXACTLY, so the layout takes
	 * the whole fraction whatever its content. Example: AT_MOST 1000 with pct 0.45 gives EXACTLY
	 * 450, truncated toward zero.
	 */
	private static int fixupSpec(int spec, float pct) {
		if (View.MeasureSpec.getMode(spec) == View.MeasureSpec.AT_MOST) {
			return View.MeasureSpec.makeMeasureSpec((int) (View.MeasureSpec.getSize(spec) * pct), 
					View.MeasureSpec.EXACTLY);
		} else {
			return spec;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		widthMeasureSpec = fixupSpec(widthMeasureSpec, widthPct);
		heightMeasureSpec = fixupSpec(heightMeasureSpec, heightPct);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
