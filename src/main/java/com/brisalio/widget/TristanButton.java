/*
 * Button whose text can use a typeface loaded from assets and can be forced to upper case, and
 * which keeps a checked flag shown in its drawable state. XML attributes are read after the Button
 * constructor has run, every later text change passes through the setText override, and setChecked
 * leads to onCreateDrawableState adding the checked state.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Checkable;

import com.brisalio.component.AssetTypeface;
import com.brisalio.component.RichTextUtil;

/**
 * Checkable button that can display a typeface from assets and optionally show its text in all caps.
 */
public class TristanButton extends Button implements Checkable {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean isAllCaps = false;
    private boolean mChecked = false;

	public TristanButton(Context context) {
		super(context);
	}

	public TristanButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// pull attributes out of XML
		initFromXml (context, attrs);
	}

	public TristanButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// pull attributes out of XML
		initFromXml (context, attrs);
	}
	
	
	private void initFromXml (Context context, AttributeSet attrs)
	{
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TristanButton);
		
		// typeface asset file name
		String typefaceAsset = a.getString(R.styleable.TristanButton_typeface_filename);
		if (typefaceAsset != null)
		{
			Typeface typeface = AssetTypeface.getTypeface(context, typefaceAsset);
			if (typeface != null)
				setTypeface(typeface);
		}
		
		// all caps flag
		isAllCaps = a.getBoolean (R.styleable.TristanButton_text_all_caps, false);
		a.recycle();
		// The Button constructor set the XML text before this flag was read, so the text is set
		// again to apply upper case.
		if (isAllCaps)
			setText (getText());
	}
		
	public void setText(CharSequence text, BufferType type) {
		try {
			if (isAllCaps)
				text = RichTextUtil.toUppercase(text);
			super.setText(text, type);
		} catch (IndexOutOfBoundsException e) {
			// span layout can fail with IOOBE - so re-do the spans
			text = RichTextUtil.workaroundSpanLayoutBug(getText());
			// The one-argument setText routes back into this override, so upper case is still
			// applied to the reworked text.
			this.setText(text);
		}
	}

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that state_checked fits when it is merged in below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public void toggle() {
        setChecked(!mChecked);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        // The drawable state is refreshed only on an actual change, and refreshDrawableState calls
        // back into onCreateDrawableState.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }
}
