/*
 * Shows an annotation's title, text and optional disclosure icon inside a bubble whose stretchable
 * background is drawn from downloaded images. The constructor builds a fixed view tree: the
 * background image fills the frame, and a horizontal row holds a text column (title above a body
 * holding the text) and the disclosure icon. loadAnnotation fetches images through a per-bubble
 * cache, fills the texts and stores a link, and touching the bubble runs that link as JavaScript.
 * Measurement ignores the parent and sizes the bubble to the content row at nearly full screen
 * width.
 */
package com.brisalio.autour.web.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.autour.StretchableDrawable;
import com.brisalio.autour.db.Annotation;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.web.AutourWebActivity;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AnnotationBubble extends FrameLayout
{
	private final static boolean DEBUG = false;
	
	private MapView mapView;
	private ImageView background;
	/**
	 * The drawable shown by background; its bitmap and stretch area are set by the background
	 * setters.
	 */
	private StretchableDrawable backgroundDrawable;
	private LinearLayout content;
	private TextView title, text;
	private LinearLayout body;
	private ImageView disclosure;
	/**
	 * JavaScript run on touch; empty when the loaded annotation has no link, which also hides the
	 * disclosure icon.
	 */
	private String link;
	/**
	 * Kept so setBackgroundImageContentStretch can turn pixel values into fractions of this
	 * bitmap's size.
	 */
	private Bitmap backgroundImageNormal;
	private Bitmap backgroundImageHighlighted;
	private Bitmap disclosureImageNormal;
	private Bitmap disclosureImageHighlighted;
	/**
	 * Decoded bitmaps by image uid, created on first use; only successful decodes are stored.
	 */
	private Map<Long, Bitmap> annotationImageCache;
	
	public AnnotationBubble(Context context, MapView mapView)
	{
		super(context);
		
		this.mapView = mapView;
		
		background = new ImageView(context);
		background.setScaleType(ImageView.ScaleType.FIT_XY);
		backgroundDrawable = new StretchableDrawable();
		//don't try and scale the stretch bounds or bitmap if we're displaying on a high density screen
		if (AutourWebActivity.getActivityContext().getScale() < 1.f)
		{
			backgroundDrawable.setContentStretchScale(AutourWebActivity.getActivityContext().getScale());
		}
		background.setImageDrawable(backgroundDrawable);
		// Fills the frame so the background spans whatever size onMeasure gives the bubble.
		addView(background, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		LinearLayout textContent = new LinearLayout(context);
		textContent.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams textContentlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textContentlp.gravity = Gravity.CENTER;
		// Weight 1 lets the text column take the row's spare width, pushing the disclosure icon to
		// the right edge.
		textContentlp.weight = 1.0f;
		content.addView(textContent, textContentlp);
		
		title = new TextView(context);
		title.setSingleLine(false);
		title.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams titlelp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int titleMargin = Platform.diPixels(2, context);
		titlelp.setMargins(titleMargin, titleMargin, titleMargin, titleMargin);
		titlelp.gravity = Gravity.CENTER;
		titlelp.weight = 1.0f;
		textContent.addView(title, titlelp);
		
		body = new LinearLayout(context);
		textContent.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		text = new TextView(context);
		text.setSingleLine(false);
		text.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams textlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int textMargin = Platform.diPixels(2, context);
		textlp.setMargins(textMargin, textMargin, textMargin, textMargin);
		textlp.gravity = Gravity.CENTER;
		textlp.weight = 1.0f;
		body.addView(text, textlp);
		
		disclosure = new ImageView(context);
		LinearLayout.LayoutParams disclosurelp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin = Platform.diPixels(3, context);
		disclosurelp.setMargins(margin, margin, margin, margin);
		disclosurelp.gravity = Gravity.CENTER;
		content.addView(disclosure, disclosurelp);
	}
	
	/**
	 * The parent's measure specs are ignored; the bubble always takes the content row's measured
	 * size.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		resizeBubble();
	}
	
	private void resizeBubble()
	{
		// Width is forced to exactly screen width minus 20 pixels and height is left unbounded, so
		// long text wraps and the bubble grows taller instead of wider.
		content.measure(MeasureSpec.makeMeasureSpec(AutourWebActivity.getActivityContext().getScreenWidth() - 20, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(content.getMeasuredWidth(), content.getMeasuredHeight());
	}
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Both children get the full bubble area, so the background sits directly behind the
		// content row.
		background.layout(0, 0, right - left, bottom - top);
		content.layout(0, 0, right - left, bottom - top);
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only the press starts the link; every event is still consumed by returning true, even
		// when no link is set.
		if (event.getAction() == MotionEvent.ACTION_DOWN && link != null && link.length() > 0)
		{
			AutourWebActivity.getActivityContext().runOrQueueJavascript(link);
		}
		return true;
	}
	
	private Bitmap getAnnotationImage(long image_uid)
	{
		if (annotationImageCache == null)
		{
			annotationImageCache = new HashMap<Long, Bitmap>();
		}
		Bitmap bitmap = annotationImageCache.get(image_uid);
		// A cache miss loads the file from the Datastore; a missing record or failed decode
		// returns null without caching, so a later call tries again.
		if (bitmap == null)
		{
			FileVersion fileVersion = Datastore.get_file(image_uid);
			if (fileVersion == null)
			{				
				Debug.error("Annotation image " + image_uid + " missing or not downloaded.");			
			}
			else
			{
				InputStream in = null;
				try
				{
					in = Platform.openFileInput(fileVersion.get_path());
					bitmap = BitmapFactory.decodeStream(in);
					if(fileVersion.get_path().endsWith(".9.png")){
						bitmap.getNinePatchChunk();
					}
				}
				catch(Exception e){
					Debug.error("Exception loading annotation image.");
					// The finally block below still closes the stream before this null return.
					return null;
				}
				finally
				{
					if (in != null)
					{
						try { in.close(); } catch (Exception e) { }
					}
				}
				if (bitmap == null)
				{
					Debug.error("Annotation image " + image_uid + " missing or corrupt.");
				}
				else
				{
					annotationImageCache.put(image_uid, bitmap);
				}
			}
		}
		return bitmap;
	}
	
	public boolean loadAnnotation(Annotation annotation, String languageCode)
	{
		boolean success = false;

		// An image id of zero means no image; setters also ignore null bitmaps, so images from an
		// earlier annotation stay in place when these loads fail.
		if(annotation.backgroundNormal != 0){
			setBackgroundImageForStateNormal(getAnnotationImage(annotation.backgroundNormal));
		}
		if(annotation.backgroundHighlighted != 0){
			setBackgroundImageForStateHighlighted(getAnnotationImage(annotation.backgroundHighlighted));
		}
		if(annotation.disclosureNormal != 0){
			setDisclosureImageForStateNormal(getAnnotationImage(annotation.disclosureNormal));
		}
		if(annotation.disclosureHighlighted != 0){
			setDisclosureImageForStateHighlighted(getAnnotationImage(annotation.disclosureHighlighted));
		}
		String spotText = annotation.text.get(languageCode);
		String spotTitle = annotation.title.get(languageCode);
		if (spotText == null)
			spotText = "";
		if (spotTitle == null)
			spotTitle = "";
		// If both strings are empty the texts and link are left untouched and false is returned,
		// although any images above were already applied.
		if (spotText.length() != 0 || spotTitle.length() != 0)
		{
			title.setText(spotTitle);
			// An empty title is hidden entirely so it leaves no blank line above the text.
			title.setVisibility(spotTitle.length() > 0 ? View.VISIBLE : View.GONE);
			text.setText(spotText);
			Debug.print("annotation bubble loaded for \"" + spotTitle + "\" with text \"" + spotText + "\"", false);
			link = annotation.link;
			if (link == null)
				link = "";
			disclosure.setVisibility(link.length() > 0 ? View.VISIBLE : View.GONE);
			success = true;
			requestLayout();
			// Measures the content now so the bubble's size is current before the next layout
			// pass.
			resizeBubble();
		}
		
		return success;
	}
	
	/**
	 * The insets are the content row's padding, set through setBackgroundImageContentInsets.
	 */
	public int getBackgroundImageContentInsetBottom(){
		return content.getPaddingBottom();
	}
	public int getBackgroundImageContentInsetLeft(){
		return content.getPaddingLeft();
	}
	public int getBackgroundImageContentInsetRight(){
		return content.getPaddingRight();
	}
	public int getBackgroundImageContentInsetTop(){
		return content.getPaddingTop();
	}
	
	public void setTitleFontColor(int color)
	{
		// Forces full opacity: 0x336699 becomes 0xff336699, and any alpha bits passed in are
		// overwritten.
		title.setTextColor(0xff000000 | color);
		Debug.print("setting title color to " + Integer.toHexString(color));
	}
	
	public boolean setTitleFont(long font_id, int size)
	{
		boolean success = false;
		
		// Returns false and leaves the typeface and size unchanged when no file is stored for
		// font_id.
		FileVersion fileVersion = Datastore.get_file(font_id);
		if (fileVersion != null)
		{
			Typeface face = Typeface.createFromFile(Platform.getFile(fileVersion.get_path()));
			title.setTypeface(face);
			float textScale = AutourWebActivity.getActivityContext().getScale();
			// The size is multiplied by the activity scale, so size 14 at scale 0.75 becomes 10.5.
			title.setTextSize(size * textScale);
			success = true;
		}

		return success;
	}
	
	public void setTitleFont(String name, int size)
	{
		title.setTypeface(Typeface.create(name, Typeface.NORMAL));
		float textScale = AutourWebActivity.getActivityContext().getScale();
		title.setTextSize(size * textScale);
		Debug.print("setting title face to " + name + " and size to " + size, false);
	}
	
	public void setTitleNumberOfLines(int numLines)
	{
		title.setMaxLines(numLines);
		Debug.print("setting title number of lines to " + numLines, false);
	}
	
	public void setTextFontColor(int color)
	{
		text.setTextColor(0xff000000 | color);
		Debug.print("setting text color to " + Integer.toHexString(color));
	}
	
	public boolean setTextFont(long font_id, int size)
	{
		boolean success = false;
		
		// Same as setTitleFont: false when the font file is absent, otherwise the face is loaded
		// from that file and the size is scaled.
		FileVersion fileVersion = Datastore.get_file(font_id);
		if (fileVersion != null)
		{
			Typeface face = Typeface.createFromFile(Platform.getFile(fileVersion.get_path()));
			text.setTypeface(face);
			float textScale = AutourWebActivity.getActivityContext().getScale();
			text.setTextSize(size * textScale);
			success = true;
		}

		return success;
	}
	
	public void setTextFont(String name, int size)
	{
		text.setTypeface(Typeface.create(name, Typeface.NORMAL));
		float textScale = AutourWebActivity.getActivityContext().getScale();
		text.setTextSize(size * textScale);
		Debug.print("setting text face to " + name + " and size to " + size, false);		
	}
	
	public void setTextNumberOfLines(int numLines)
	{
		text.setMaxLines(numLines);
		Debug.print("setting text number of lines to " + numLines, false);
	}
	
	public void setDisclosureImageForStateNormal(Bitmap image)
	{
		if (image != null)
		{
			disclosureImageNormal = image;
			disclosure.setImageBitmap(image);
			float textScale = AutourWebActivity.getActivityContext().getScale();
			// Minimum size follows the image scaled like the text: a 40x30 image at scale 0.75
			// reserves 30x22, since casting truncates 22.5.
			disclosure.setMinimumWidth((int)(image.getWidth() * textScale));
			disclosure.setMinimumHeight((int)(image.getHeight() * textScale));
		}
	}
	
	public void setDisclosureImageForStateHighlighted(Bitmap image)
	{
	}
	
	public void setBackgroundImageForStateNormal(Bitmap image)
	{
		if (image != null)
		{
			backgroundImageNormal = image;
			backgroundDrawable.setBitmap(image);
			backgroundDrawable.invalidateSelf();
			// Only nine-patch bitmaps carry a chunk; its bytes supply the content insets, so plain
			// images keep the previous padding.
			byte[] chunk = image.getNinePatchChunk();
			if(chunk != null){
				setBackgroundImageContentInsets(chunk[20], chunk[12], chunk[24], chunk[16]);
			}
		}
	}
	
	public void setBackgroundImageForStateHighlighted(Bitmap image)
	{
	}
	
	public void setBackgroundImageContentInsets(float top, float left, float bottom, float right)
	{
		float textScale = AutourWebActivity.getActivityContext().getScale();
		// Insets become padding after scaling: left 12 at scale 0.75 gives 9 pixels.
		content.setPadding((int)(left * textScale), (int)(top * textScale), (int)(right * textScale), (int)(bottom * textScale));
		requestLayout();
	}
	
	public void setBackgroundImageContentOffset(float x, float y){
		
	}
	
	public void setBackgroundImageContentStretch(float x, float y, float w, float h){
		Debug.print("setting background image content stretch to " + x + " " + y + " " + w + " " + h, false);
		// Needs a normal background image set first, since values are divided by its size: x 20 on
		// an 80 pixel wide image gives 0.25.
		float xp = x / backgroundImageNormal.getWidth();
		float yp = y / backgroundImageNormal.getHeight();
		float wp = w / backgroundImageNormal.getWidth();
		float hp = h / backgroundImageNormal.getHeight();
		backgroundDrawable.setContentStretch(xp, yp, wp, hp);
	}
}
