package com.brisalio.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;

import com.brisalio.util.Debug;
import com.brisalio.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotation layer. Annotations are defined as locations in the content coordinate system that are marked
 * with an annotation view (usually an marker image view). The annotations are shifted as the pan and zoom change.
 *
 * The annotation layer is divided into sublayers by type.
 * In other words, all annotations of type 0 will be drawn below all annotations of type 1, and all annotations of
 * type 1 will be drawn below all annotations of type 2, etc.
 */
public class AnnotationLayout extends ViewGroup {
	public interface ReloadListener {
		void onReloadFinished();
	}
	
	/**
	 * Each entry is the child index where a type's views start; children are kept grouped by type,
	 * lower types first.
	 */
	private ArrayList<Integer> typesViewIndex = new ArrayList<Integer>();
	/**
	 * The outer index is the type and the inner index is the annotation index. Lists only grow
	 * until a reload clears them.
	 */
	private List<List<Annotation>> annotations_by_type = new ArrayList<List<Annotation>>();
	private AnnotationDelegate delegate = null;
	private AnnotationConfig config = new AnnotationConfig();
	private ReloadListener m_listener;
	
	private int contentX = 0;
	private int contentY = 0;
	private float contentW = 0;
	private float contentH = 0;
	private float pctScale = 1.0f;
	private float zoomScale=1.0f;
	private boolean reload_needed=false;
	private boolean update_needed=false;
	/**
	 * There is one pending-layout flag per type, sized to the delegate's type count and null
	 * without a delegate. It is guarded by this.
	 */
	private boolean[] updateNeeded=null;

	private class Annotation implements View.OnClickListener {
		public AnnotationConfig.AnnotationPlacement placement;
		public View view;
		public float minScale;
		public float maxScale;
		public int type;
		public int index;
		
		public Annotation(View view,AnnotationConfig mapViewConfig,int type,int index) {
			this.view=view;
			this.type=type;
			this.index=index;
			updatePlacement(mapViewConfig);
		}

		public void updatePlacement(AnnotationConfig mapViewConfig) {
			placement=mapViewConfig.annotationPlacement(type,index,view);
			maxScale=mapViewConfig.maxAnnotationScale(type, index);
			minScale=mapViewConfig.minAnnotationScale(type, index);
		}

		public void onClick(View v) {
			if (delegate != null) {
				delegate.onAnnotationActivated(type, index, v);
			}
		}
	}
		
	public AnnotationLayout(Context context) {
		super(context);
		init();
	}
	
	public AnnotationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public AnnotationLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		
	}
	
	/** Registers an AnnotationDelegate with the receiver and reloads all data. */
	public void setDelegate(AnnotationDelegate delegate) {
		this.delegate = delegate;
		reloadData();
	}
	
	/** Sets an AnnotationConfig on the receiver and reloads all data. */
	public void setConfig(AnnotationConfig config) {
		assert config!=null;
		this.config=config;
		reloadData();
	}

	public void setReloadListener(ReloadListener listener){
		m_listener=listener;
	}

	/** Updates all annotations of the specified type */
	public void updateAnnotations(final int type) {
		ViewUtils.postWhenAttached(this,new Runnable() { public void run() {layoutAnnotationViews(type);}});
	}
	
	/** Returns the annotation view for the specified type and index */
	public View getAnnotationView(int type,int index) {
		// An out-of-range type or index throws IndexOutOfBoundsException.
		return annotations_by_type.get(type).get(index).view;
	}

	public Rect getAnnotationRect(int type,int index){
		Rect result=null;
		if(type<annotations_by_type.size() && index<annotations_by_type.get(type).size()){
			Point p=delegate.getAnnotationPosition(type,index);
			Annotation annotation=annotations_by_type.get(type).get(index);
			// Unlike annotationRect, this rect includes the scale; for example, min 0.5, max 1.5
			// and pctScale 0.5 give 1.0.
			double scale=(annotation.maxScale-annotation.minScale)*pctScale+annotation.minScale;
			double left=p.x*zoomScale-annotation.placement.xCenter*scale-contentX*zoomScale;
			double top=p.y*zoomScale-annotation.placement.yCenter*scale-contentY*zoomScale;
			double right=left+annotation.placement.width*scale;
			double bottom=top+annotation.placement.height*scale;
			result=new Rect((int)left,(int)top,(int)right,(int)bottom);
		}
		return result;
	}

	/** Requests that the receiver reload all annotation views and reapply all data.
	 * On the main thread (or in edit mode) the reload happens immediately; otherwise it
	 * is posted to run once the view is attached. */
	public void reloadData() {
		// Off the main thread, repeated requests coalesce into one posted reload.
		if(isInEditMode() || Thread.currentThread()==Looper.getMainLooper().getThread()){
			synchronized(this){
				reload_needed=false;
			}
			performReloadData();
		}
		else {
			synchronized (this) {
				if (!reload_needed) {
					reload_needed = true;
					ViewUtils.postWhenAttached(this, new Runnable() {
						@Override
						public void run() {
							synchronized (AnnotationLayout.this) {
								if(!reload_needed) return;
								reload_needed = false;
							}
							performReloadData();
						}
					});
				}
			}
		}
	}

	/** Requests that the receiver add annotation views for any new data.
	 * On the main thread the update happens immediately; otherwise it
	 * is posted to run once the view is attached. */
	public void updateData() {
		if(Looper.getMainLooper().getThread()==Thread.currentThread()){
			synchronized(this){
				update_needed=false;
			}
			performUpdateData();
		}
		else {
			synchronized (this) {
				if (!update_needed) {
					update_needed = true;
					ViewUtils.postWhenAttached(this, new Runnable() {
						@Override
						public void run() {
							synchronized (AnnotationLayout.this) {
								if(!update_needed) return;
								update_needed = false;
							}
							performUpdateData();
						}
					});
				}
			}
		}
	}

	private void performReloadData() {
		reload_needed=false;
		// Views, type starts and annotations are cleared together, so the update rebuilds every
		// type from child index 0.
		removeAllViews();
		typesViewIndex.clear();
		annotations_by_type.clear();
		performUpdateData();
	}

	private void performUpdateData() {
		update_needed=false;
		if (delegate != null) {
			int countTypes=delegate.getNumberOfAnnotationTypes();
			synchronized(this){
				updateNeeded = new boolean[countTypes];
			}
			for (int type=0;type<countTypes;++type) {
				int countAnnotations=delegate.getNumberOfAnnotations(type);
				List<Annotation> annotations;
				// Existing annotations are kept, and only indexes past the stored list get new
				// views; reloadData replaces them all.
				if (type<annotations_by_type.size()) {
					annotations=annotations_by_type.get(type);
				} else {
					annotations_by_type.add(annotations=new ArrayList<AnnotationLayout.Annotation>(countAnnotations));
				}
				for (int index=0;index<countAnnotations;++index) {
					if (index>=annotations.size()) {
						View view=delegate.getAnnotationView(type,index);

						// Insert the view at its type's child index and shift the start indices of later types.
						Integer typeViewIndex;
						// Types are visited in order, so a type with no entry has no views yet, and
						// its views start after all current children.
						while(typesViewIndex.size()<type) {
							typesViewIndex.add(getChildCount());
						}
						if(type==typesViewIndex.size()) {
							typesViewIndex.add(typeViewIndex = getChildCount());
						}
						else {
							typeViewIndex = typesViewIndex.get(type);
						}
						addView(view,typeViewIndex);
						// The new view sits at its type's start, so only later types shift; with
						// starts [0,3,5], adding to type 1 moves type 2 to 6.
						for(int t=0;t<typesViewIndex.size();t++){
							Integer typeViewIndex_ = typesViewIndex.get(t);
							if(t > type){
								typesViewIndex.set(t,typeViewIndex_+1);
							}
						}
						// A zero spec is UNSPECIFIED in both directions, so the view reports its
						// natural size before placement is read.
						view.measure(0,0);
						Annotation annotation=new Annotation(view,config,type,index);
						annotations.add(annotation);
						View clickableView = config.annotationViewForClickListener(type, index, annotation.view);
						if (clickableView != null) {
							clickableView.setOnClickListener(annotation);
						}
					}
				}
			}
		}
		else {
			synchronized(this){
				updateNeeded = null;
			}
		}
		// This fires after every update, not only reloads, and also when there is no delegate.
		if(m_listener!=null){
			m_listener.onReloadFinished();
		}
	}
	
	/** This method must be called when the pan or zoom changes within the containing pan zoom view.
	 * It may be called more regularly at intermediate zoom or pan values. */
	public void onPanZoom(PanZoomView panZoom) {
		contentX=panZoom.scrollPointContentX();
		contentY=panZoom.scrollPointContentY();
		pctScale=panZoom.pctScale();
		zoomScale=panZoom.zoomScale();
		contentW=panZoom.contentWidth();
		contentH=panZoom.contentHeight();
		requestLayout();
	}
	
	/** Sets the annotation views of the specified type as needing an update on the next run loop */
	public void setAnnotationViewNeedsUpdate(final int type) {
		synchronized(this){
			if(updateNeeded!=null){
				// Types beyond the current count are ignored, and the flag turns repeated requests
				// into one posted layout.
				if(type<updateNeeded.length && !updateNeeded[type]){
					updateNeeded[type]=true;
					ViewUtils.postWhenAttached(this,new Runnable() { public void run() {
						synchronized(AnnotationLayout.this) {
							if(updateNeeded==null) return;
							// The array may have been replaced by an update since posting, so the
							// type is checked again.
							if(type>=updateNeeded.length || !updateNeeded[type]) return;
							updateNeeded[type]=false;
						}
						layoutAnnotationViews(type);
					}});
				}
			}
		}
	}

	private Rect annotationRect(Annotation annotation,AnnotationConfig.AnnotationPlacement placement) {
		Point coordinate=delegate.getAnnotationPosition(annotation.type, annotation.index);
		// Only the coordinate is zoomed, since the offset is in unscaled view pixels; x 100, zoom
		// 2, contentX 40 and xCenter 16 give left 104.
		double left=coordinate.x*zoomScale-placement.xCenter-contentX*zoomScale;
		double top=coordinate.y*zoomScale-placement.yCenter-contentY*zoomScale;
		double right=left+placement.width;
		double bottom=top+placement.height;
		return new Rect((int)left,(int)top,(int)right,(int)bottom);
	}		

	private void layoutAnnotationViews(int type) {
		if(delegate!=null){
			int index=-1;
			for(Annotation annotation : annotations_by_type.get(type)) {
				index++;
				delegate.updateAnnotationView(type,index,annotation.view);
				// Gone views collapse to an empty rect and get no scale.
				if(annotation.view.getVisibility()==View.GONE) {
					annotation.view.layout(0,0,0,0);
					continue;
				}
				Rect rect = annotationRect(annotation,annotation.placement);
				// Bounds are the union of this view and the zoomed content extent, in layout
				// pixels.
				int minX = Math.min(0,(int)(-contentX*zoomScale));
				int maxX = Math.max(getWidth(), (int)((contentW-contentX)*zoomScale));
				int minY = Math.min(0,(int)(-contentY*zoomScale));
				int maxY = Math.max(getHeight(), (int)((contentH-contentY)*zoomScale));
				int dx = 0;
				// The sign convention matches annotationUpdateOffscreenPlacement: negative past
				// left or top, positive past right or bottom.
				if(rect.left < minX) {
					dx = rect.left-minX;
				}
				else if(rect.right > maxX) {
					dx = rect.right-maxX;
				}
				int dy = 0;
				if(rect.top < minY) {
					dy = rect.top-minY;
				}
				else if(rect.bottom > maxY) {
					dy = rect.bottom-maxY;
				}
				if(dx != 0 || dy != 0) {
					// The adjusted placement applies to this pass only; annotation.placement is
					// left unchanged.
					rect=annotationRect(annotation,config.annotationUpdateOffscreenPlacement(type, index, annotation.view, annotation.placement, dx, dy));
				}
				annotation.view.layout(rect.left,rect.top,rect.right,rect.bottom);
				// Now do the scaling around the placement's center point.
				float scale=(annotation.maxScale-annotation.minScale)*pctScale+annotation.minScale;
				// Fill-after keeps the scale on the view, while its layout bounds stay unscaled.
				ScaleAnimation animation=new ScaleAnimation(scale,scale,scale,scale,annotation.placement.xCenter,annotation.placement.yCenter);
				animation.setFillAfter(true);
				annotation.view.startAnimation(animation);
				if(annotation.index==0){
					Debug.print("ANNOTATION: scale="+scale);
				}
			}
		}
	}
	
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for(List<Annotation> annotations : annotations_by_type) {
			for(Annotation annotation : annotations) {
				if(annotation.view.getVisibility() != GONE){
					annotation.view.measure(0,0);
					// Placement is recomputed after each measure, so size changes reach the next
					// layout.
					annotation.updatePlacement(config);
				}
			}
		}
	}	

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// This picks up data that arrived while the view was detached.
		performUpdateData();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Each pass also calls updateAnnotationView for every annotation.
		for (int type=0; type < annotations_by_type.size(); ++type) {
			layoutAnnotationViews(type);
		}
	}

	@Override
	public void bringChildToFront(View child) {
		int index=indexOfChild(child);
		if(index>=0){
			// This finds the next type's start after the child; with starts [0,3,5], a child at 1
			// ends at index 2, the top of type 0 only.
			int superTypeIndex=getChildCount();
			for(Integer typeIndex : typesViewIndex){
				if(index<typeIndex && typeIndex<superTypeIndex) superTypeIndex=typeIndex;
			}
			removeViewAt(index);
			addViewInLayout(child,superTypeIndex-1,child.getLayoutParams(),true);
		}
	}
}
