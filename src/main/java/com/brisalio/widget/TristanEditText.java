package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.brisalio.component.AssetTypeface;
import com.brisalio.component.RichTextUtil;

/**
 * This EditText allows automatic setting of a custom typeface through a layout xml attribute.
 * You can also control all-caps font behavior.
 */
public class TristanEditText extends EditText {
	/**
	 * Read by setText. The super constructor can set XML text before this is assigned, so that
	 * text is not uppercased at first.
	 */
	private boolean isAllCaps = false;

	public TristanEditText(Context context) {
		super(context);
	}

	public TristanEditText(Context context, AttributeSet attrs){
		super(context, attrs);
		initFromXml(context, attrs);
	}

	public TristanEditText(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initFromXml(context, attrs);
	}

	private void initFromXml(Context context, AttributeSet attrs) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TristanEditText);

		// Typeface asset file name
		String typeface = ta.getString(R.styleable.TristanEditText_typeface_filename);
		if(typeface != null) {
			Typeface typefaceReal = AssetTypeface.getTypeface(context, typeface);
			if(typefaceReal != null) {
				setTypeface(typefaceReal);
			}
		}

		// All-caps flag
		isAllCaps = ta.getBoolean(R.styleable.TristanEditText_text_all_caps, false);
		ta.recycle();

		// The super constructor may already have set the XML text while isAllCaps was still false,
		// so route it through setText again to uppercase it.
		if(isAllCaps) {
			// If we use this font style, we need to convert the text
			setText(getText());
		}
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		try {
			// The conversion runs on every set, so getText returns the uppercased text and not the
			// caller's original.
			super.setText(this.isAllCaps ? RichTextUtil.toUppercase(text) : text, type);
		} catch(IndexOutOfBoundsException e) {
			// Retry with the text processed to work around a span layout bug.
			this.setText(RichTextUtil.workaroundSpanLayoutBug(getText()));
		}
	}
}
