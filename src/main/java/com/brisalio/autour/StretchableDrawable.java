package com.brisalio.autour;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A Drawable that stretches a bitmap in nine parts, like a 9-patch.
 * The {@code bitmap} field of this class is just a raw, non-9-patch
 * bitmap; the stretchable area is set by
 * {@link #setContentStretch(float, float, float, float)}.
 */
public class StretchableDrawable extends Drawable
{
	/**
	 * Sets the bitmap to stretch.
	 */
	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}
	
	/**
	 * Sets the active area to stretch, as fractions of the bitmap size.
	 */
	public void setContentStretch(float x, float y, float w, float h)
	{
		stretchX = x;
		stretchY = y;
		
		stretchW = w;
		stretchH = h;
	}
	
	/**
	 * Sets the additional scale factor of the stretch.
	 * By default, it's {@code 1}. It's always relative
	 * to the non-resized images.
	 */
	public void setContentStretchScale(float stretchScale)
	{
		this.stretchScale = stretchScale;
	}

	@Override
	public void draw(Canvas canvas)
	{
		// With no bitmap, nothing is drawn and the bounds stay empty.
		if (bitmap == null) return;
		
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
		// Example: w=100, stretchX=0.25, stretchW=0.5 give source columns 25 and 75. The middle 50
		// pixels are the stretchable band.
		int swx0 = (int)(stretchX * w);
		int swx1 = (int)((stretchX + stretchW) * w);
		int swy0 = (int)(stretchY * h);
		int swy1 = (int)((stretchY + stretchH) * h);
		
		Rect b = getBounds();
		
		// Corners keep their source size times stretchScale, and only the band between them grows.
		// For the example, with bounds 0..300 and scale 2, dwx0=50 and dwx1=300-0.25*2*100=250.
		int dwx0 = (int)(b.left + stretchX * stretchScale * w);
		int dwx1 = (int)(b.right - (1 - stretchX - stretchW) * stretchScale * w);
		int dwy0 = (int)(b.top + stretchY * stretchScale * h);
		int dwy1 = (int)(b.bottom - (1 - stretchY - stretchH) * stretchScale * h);
		
		// draw the corners
		canvas.drawBitmap(bitmap, new Rect(0, 0, swx0, swy0), new Rect(b.left, b.top, dwx0, dwy0), null);
		canvas.drawBitmap(bitmap, new Rect(0, swy1, swx0, h), new Rect(b.left, dwy1, dwx0, b.bottom), null);
		canvas.drawBitmap(bitmap, new Rect(swx1, 0, w, swy0), new Rect(dwx1, b.top, b.right, dwy0), null);
		canvas.drawBitmap(bitmap, new Rect(swx1, swy1, w, h), new Rect(dwx1, dwy1, b.right, b.bottom), null);
		
		// draw the edges
		canvas.drawBitmap(bitmap, new Rect(swx0, 0, swx1, swy0), new Rect(dwx0, b.top, dwx1, dwy0), null);
		canvas.drawBitmap(bitmap, new Rect(swx0, swy1, swx1, h), new Rect(dwx0, dwy1, dwx1, b.bottom), null);
		canvas.drawBitmap(bitmap, new Rect(0, swy0, swx0, swy1), new Rect(b.left, dwy0, dwx0, dwy1), null);
		canvas.drawBitmap(bitmap, new Rect(swx1, swy0, w, swy1), new Rect(dwx1, dwy0, b.right, dwy1), null);
		
		// draw the center
		canvas.drawBitmap(bitmap, new Rect(swx0, swy0, swx1, swy1), new Rect(dwx0, dwy0, dwx1, dwy1), null);
	}

	/**
	 * Returns UNKNOWN because the bitmap's transparency is not inspected.
	 */
	@Override
	public int getOpacity()
	{
		return PixelFormat.UNKNOWN;
	}

	/**
	 * Alpha and color filters are ignored. draw always passes a null Paint.
	 */
	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}
	
	private Bitmap bitmap;
	/**
	 * The defaults 0,0,1,1 make the whole bitmap the center piece, so it is simply scaled to the
	 * bounds with empty corners and edges.
	 */
	private float stretchX = 0, stretchY = 0;
	private float stretchW = 1, stretchH = 1;
	private float stretchScale = 1;
}
