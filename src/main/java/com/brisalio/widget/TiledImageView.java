package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A viewer for a tiled image set.  The tiles are panned and zoomed in with "PanZoomView"
 */

// --------------------------------------------------------------------------------------------------------------------------------

/**
 * Tiles must have a standard name and the tiles are loaded asynchronously (on a separate thread):
 * <tile prefix>_2^<tile lod>_<tile X>_<tile Y>.<extension>
 */

public class TiledImageView extends View implements PanZoomDelegate
{
    private String assetPrefix = null;        // tile name prefix of files from asset
    private String assetExtension = "jpg";    //file extension
	private int width = 0;                    // actual image size
	private int height = 0;
	private int tileWidth = 0;                // size of the cells
    private int tileHeight = 0;               
    private int levelsOfDetail = 0;           // number of tile levels; a tile at lod n covers 2^n x 2^n cells
    private int tint = 0;
    
    private Bitmap bitmapBackground = null;    //background image to display under the tiles
    
    /**
     * One map per level of detail, indexed by lod, keyed by tile column and row at that level. The
     * list's own monitor guards it: the loader thread adds and recycles entries while onDraw reads
     * them.
     */
    private List<Map<Point, Bitmap>> pos_to_bitmap; //bitmap cache
    
    private LoadingThread loadingThread = null;
    /**
     * Replaced as a whole on every pan or zoom, never changed in place. The loader copies the
     * reference under this view's monitor.
     */
    private PanZoomState panZoomState = new PanZoomState(0, 0, 1.0f);

    // --------------------------------------------------------------------------------------------------------------------------------
    
    /**
     * Constructor from code - call setMap before use.
     */
    public TiledImageView (Context context)
    {
    	super(context);
    	
    	initView (context);
    }
    
    
    /**
     * Constructor from XML - call setMap before use.
     */
    public TiledImageView (Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    	
    	initView (context);
    }
    
    
    /**
     * Constructor helper function.
     */
    private void initView (Context context)
    {
    	// prepare a cache of bitmaps
        pos_to_bitmap = new ArrayList<Map<Point, Bitmap>>();

        // this means call onDraw instead of using the background attribute
		setWillNotDraw (false);
    }
    
    
    /**
     * Setup the tile source info.  Call this before use.
     */
    public void setMap(String assetPrefix, int width, int height, int tileWidth, int tileHeight, int levelsOfDetail)
{        
	    this.assetPrefix = assetPrefix;
	    this.width = width;
	    this.height = height;
	    this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.levelsOfDetail = levelsOfDetail;
        
		pos_to_bitmap.clear();
        // One empty map per level, so the list size equals levelsOfDetail. Every get(lod) below
        // relies on lod < levelsOfDetail.
        for (int level = 0; level < levelsOfDetail; level++)
            pos_to_bitmap.add(new HashMap<Point, Bitmap>());
    }
     
    
    /**
     * Set the background image.
     */
    public void setMapBackground(Bitmap bitmap)
    {
        this.bitmapBackground = bitmap;
    }
    
    
    /**
     * Set a color (0xAARRGGBB) drawn over the tiles; 0 means no tint.
     */
    public void setTint(int color)
    {
        this.tint = color;
    }
    
    // --------------------------------------------------------------------------------------------------------------------------------
    // View override
    // --------------------------------------------------------------------------------------------------------------------------------
    
    /**
     * Start the thread.
     */
    @Override
    protected void onAttachedToWindow()
    {
    	super.onAttachedToWindow();
    	
    	assert (loadingThread == null);
    	// The new thread starts with newDataAvailable set, so it runs one full pass for the
    	// current state without waiting for a pan or zoom.
    	loadingThread = new LoadingThread();
    	loadingThread.start();
    }
    
    
    /**
     * Stop the thread.
     */
    @Override
    protected void onDetachedFromWindow()
    {
		super.onDetachedFromWindow();
				
		// Blocks the UI thread until the loader ends its current pass. Cached bitmaps stay in
		// pos_to_bitmap.
		loadingThread.finish();
		loadingThread = null;
    }
    
    // --------------------------------------------------------------------------------------------------------------------------------
    // PanZoomDelegate
    // --------------------------------------------------------------------------------------------------------------------------------
    
    /**
     * Views for PanZoomView should implement this interface.
     */
    public View getView()
    {
    	return this;
    }

    
    /**
     * Zoom to the min size when zoomed all the way out.
     */
    public PointF getScreenSizeForMinZoom(float screenWidth, float screenHeight)
    {
    	// zoom to fill the screen
    	return PanZoomView.screenSizeForZoomMinFill(this, screenWidth, screenHeight);
    }
    
    
    /**
     * Zoom all the way in to 1:1 native pixels.
     */
    public PointF getScreenSizeForMaxZoom(float screenWidth, float screenHeight)
    {
    	// Returning the full image size caps zoom at a scale of 1.0, one content pixel per view
    	// pixel.
    	return getContentSize();
    }
    

    /**
     * Size of the image.
     */
    public PointF getContentSize()
    {
    	return new PointF(width, height);
    }
    
    
    /**
     * When not zoomed, don't pad out the image
     */
    public int initialPadding()
    {
    	return 0;
    }
    
    
    /**
     * When zoomed, don't pad out the image
     */
    public int dynamicPadding()
    {
    	return 0;
    }

    
    /**
     * Use the new scroll offset and start thread loading the new tiles.
     */
    public void onPanZoom(PanZoomView panZoomView)
    {
    	PanZoomState panZoomStateNew = new PanZoomState(panZoomView.scrollPointContentX(), panZoomView.scrollPointContentY(), panZoomView.zoomScale());
        
        // Save the new view state 
        synchronized (this) {
            // The loader copies this reference under the same monitor. Because PanZoomState is
            // immutable, swapping the reference publishes x, y and scale together.
            panZoomState = panZoomStateNew;
        }
        
        // Null while detached: the view still redraws, but nothing loads until the next attach.
        if (loadingThread != null)
        	loadingThread.onPanZoom();
        
        invalidate();
    }
    
    // --------------------------------------------------------------------------------------------------------------------------------
    // Position 
    // --------------------------------------------------------------------------------------------------------------------------------
    
    /**
     * Determine what level of detail the tiles should be.
     * <p>
     * Level n uses tiles that cover 2^n x 2^n cells.  Level 0 is the smallest 1(2^0)x1(2^0).
     * <br>
     * Level = 0   2^lod = 1
     * <br>
     * Level = 1   2^lod = 2
     * <br>
     * Level = 2   2^lod = 4
     * <p>  
     */
    private int levelOfDetailFromZoomScale (PanZoomState panZoomState)
    {
        // invScale truncates 1/zoom, so zoom 0.3 gives 3 and any zoom above 1 gives 0. The result
        // is floor(log2(invScale)), capped at levelsOfDetail - 1. With 4 levels, zoom 0.3 gives
        // lod 1, and zoom 0.1 (invScale 10, at least 8) gives lod 3.
        int invScale = (int) (1.0f / panZoomState.zoomScale);

        int sz = 1 << (levelsOfDetail - 1);
        int lod = 0;

        if (invScale >= sz) {
            lod = levelsOfDetail - 1;
        } else if (invScale > 0) {

            // Only reached when invScale < 2^(levelsOfDetail-1), so the break always fires by i =
            // levelsOfDetail - 1.
            for (int i = 1; i <= levelsOfDetail; i++) {

                sz = 1 << i;

                if (invScale >= sz) {
                    lod += 1;
                } else {
                    break;
                }
            }
        }

        return lod;
    }
    
    // --------------------------------------------------------------------------------------------------------------------------------
    // Painting
    // --------------------------------------------------------------------------------------------------------------------------------
    
    /**
     * Draw the image.  The background draws as a single image.
     */
    @Override 
    protected void onDraw(Canvas canvas)
    {       		
        // Content coordinates times zoomScale give view pixels. Subtracting the scroll offset puts
        // the pan origin at 0,0.
        float viewX = panZoomState.contentX * panZoomState.zoomScale;
        float viewY = panZoomState.contentY * panZoomState.zoomScale;
        float viewTileWidth = tileWidth * panZoomState.zoomScale;
        float viewTileHeight = tileHeight * panZoomState.zoomScale;
        int contentTileWidth = tileWidth;
        int contentTileHeight = tileHeight;
        
        // Draw the background
        if (bitmapBackground != null)
        {
            RectF backgroundRect = new RectF(-viewX, -viewY, 
                    width*panZoomState.zoomScale - viewX, 
                    height*panZoomState.zoomScale - viewY);
            canvas.drawBitmap(bitmapBackground, null, backgroundRect, null);
        }

        // Draw the tiles

        synchronized (pos_to_bitmap) {
            // The lock is held for the whole draw, so the loader cannot recycle a bitmap between
            // this read and the draw; destroyBitmap recycles under the same lock. Levels are
            // visited in lod order, finest first, so a coarser tile still cached is drawn over the
            // finer tiles it covers.
            for (Map<Point, Bitmap> point_to_bitmap: pos_to_bitmap) {
                for (Map.Entry<Point, Bitmap> point_bitmap : point_to_bitmap.entrySet()) {
                    Point point = point_bitmap.getKey();
                    float x = point.x * viewTileWidth - viewX;
                    float y = point.y * viewTileHeight - viewY;
                    float contentXTileEnd = (point.x + 1) * contentTileWidth;
                    float contentYTileEnd = (point.y + 1) * contentTileHeight;
                    float viewTileWidthCurrent = viewTileWidth;
                    float viewTileHeightCurrent = viewTileHeight;
                    // Edge tiles hold only the pixels left inside the image, so the rectangle is
                    // cut to match instead of stretching the bitmap to a full cell. With width
                    // 1000 and 256-pixel tiles at lod 0, column 3 ends at 1024 and is drawn 232
                    // content pixels wide.
                    if (contentXTileEnd  > width)
                        viewTileWidthCurrent = (contentTileWidth - (contentXTileEnd - width)) * panZoomState.zoomScale;
                    if (contentYTileEnd  > height)
                        viewTileHeightCurrent = (contentTileHeight - (contentYTileEnd - height)) * panZoomState.zoomScale;
                    RectF tileRect = new RectF(x, y, x + viewTileWidthCurrent, y + viewTileHeightCurrent);
                    canvas.drawBitmap(point_bitmap.getValue(), null, tileRect, null);
                }

                // Each level's tiles span twice the cells of the previous level in both
                // directions.
                viewTileWidth *= 2;
                viewTileHeight *= 2;
                contentTileWidth *= 2;
                contentTileHeight *= 2;
            }
        }

        // Drawn last, over background and tiles. drawColor blends using the tint's alpha, so an
        // opaque tint hides the image.
        if (tint != 0)
            canvas.drawColor(tint);
    }
    
    
    /**
     * Tell PanZoomView how big we want to be.
     */
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {    	
    	// take the full size offered by the parent
    	int viewWidth = MeasureSpec.getSize (widthMeasureSpec);
    	int viewHeight = MeasureSpec.getSize (heightMeasureSpec);
    	
        setMeasuredDimension(viewWidth, viewHeight);
    }
    
    // --------------------------------------------------------------------------------------------------------------------------------
    // LoadingThread
    // --------------------------------------------------------------------------------------------------------------------------------
    
    /**
     * This thread should load the tiles that are visible into bitmaps.  It should release the bitmaps that are no longer visible.
     * <p>
     * 
     * To reduce memory pressure, bitmaps from differing levels of detail are destroyed as soon as possible.
     * In particular, there are 2 phases: preload and postload.
     * <br>
     * <p>
     * In the preload phase, bitmaps not in the current panZoomState are destroyed.  If the desired Lod already covers the view,
     * all other Lod's are destroyed entirely.
     * <br>
     * <p>
     * 
     * This provides the maximum memory available for the desired Lod and ensures that (almost) all memory is available when loading the
     * desired Lod.
     * In the postload phase, all bitmaps in the wrong Lod should be destroyed.  This ensures that (almost) all memory is reclaimed.
     * <br>
     * <p>
     * 
     * If the newDataNotifier indicates changes in the panZoomState during these phases, proceed to the next cycle immediately with the new
     * panZoomState.  Thus, don't spend time doing more work than necessary.
     * <p> 
     */
    private class LoadingThread extends Thread
    {
    	/**
    	 * Guards newDataAvailable and stopped. onPanZoom and finish signal it, and waitForNewData
    	 * waits on it.
    	 */
    	private Object newDataNotifier;
    	private boolean newDataAvailable;
    	private boolean stopped;
    	
    	public LoadingThread()
    	{
            super ("TiledImageView loading thread");
    		
    		newDataNotifier = new Object();
			newDataAvailable = true;
			stopped = false;
    	}
    	
    	// --------------------------------------------------------------------------------------------------------------------------------
        // Memory
        // --------------------------------------------------------------------------------------------------------------------------------
        
        /**
         * Grab a bitmap for pos into pos_to_bitmap table.  If its already loaded, use the existing bitmap.
         */
    	private void loadBitmap(Point pos, int lod)
        {
            boolean done = false;
            Bitmap bitmap = null;

            // check to see if the bitmap already exists in the cache
            synchronized (pos_to_bitmap)
            {
                // Only the lookup is locked. Decoding runs outside the lock so onDraw is not held
                // up while a tile loads. A cached tile is never decoded again.
                if (pos_to_bitmap.get(lod).containsKey(pos))
                    done = true;
            }

            // not in cache, load from asset 
            if (!done)
            {
                try
                {
                    // The name uses the tile span, not the lod: prefix map, lod 2, column 3, row 1
                    // gives map_4_3_1.jpg.
                    String tile = assetPrefix + "_" + (1 << lod) + "_" + pos.x + "_" + pos.y + "." + assetExtension;
                    
                    InputStream in = getContext().getAssets().open(tile);
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
                catch (IOException e) 
                {
                    Log.e("TiledImageView", "error opening tile:" + e);
                    // Nothing is cached on failure, so the same tile is tried again on every later
                    // pass that covers it.
                    done = true;
                }
            }

            if (!done)
            {
                // Save the image in the cache
                synchronized (pos_to_bitmap)
                {
                    Map<Point, Bitmap> point_to_bitmap = pos_to_bitmap.get(lod);
                    // The insertion and the removals below happen in one hold of the lock, so
                    // onDraw sees either none or all of them.
                    point_to_bitmap.put(pos, bitmap);

                    // the four finer tiles below this one are no longer needed
                    if (lod-1 >= 0) {
                        // The children of (x, y) one level finer are (2x, 2y) through (2x+1,
                        // 2y+1). For (3, 1) they are (6, 2), (7, 2), (6, 3) and (7, 3).
                        // destroyBitmap takes the same lock again, which Java monitors allow.
                        destroyBitmap(new Point(pos.x * 2, pos.y * 2), lod - 1);
                        destroyBitmap(new Point((pos.x * 2) + 1, pos.y * 2), lod - 1);
                        destroyBitmap(new Point(pos.x * 2, (pos.y * 2) + 1), lod - 1);
                        destroyBitmap(new Point((pos.x * 2) + 1, (pos.y * 2) + 1), lod - 1);
                    }

                    // once all four siblings are loaded, the coarser parent tile is no longer needed
                    if (lod+1 < pos_to_bitmap.size()) {
                        // Integer halving finds the parent: (5, 2) has parent (2, 1), whose
                        // children are (4, 2), (5, 2), (4, 3) and (5, 3). A parent on the right or
                        // bottom edge with fewer than four children inside the image is never
                        // removed here.
                        Point pos_parent = new Point(pos.x / 2, pos.y / 2);
                        Point pos_parent_top_left = new Point(pos_parent.x * 2, pos_parent.y * 2);
                        if (point_to_bitmap.containsKey(pos_parent_top_left) &&
                            point_to_bitmap.containsKey(new Point(pos_parent_top_left.x+1, pos_parent_top_left.y)) &&
                            point_to_bitmap.containsKey(new Point(pos_parent_top_left.x, pos_parent_top_left.y+1)) &&
                            point_to_bitmap.containsKey(new Point(pos_parent_top_left.x+1, pos_parent_top_left.y+1)))
                        {
                            destroyBitmap(pos_parent, lod + 1);
                        }
                    }
                }
            }
        }


        /**
         * Destroy the bitmap at pos.
         */
    	private void destroyBitmap(Point pos, int lod)
        {
            synchronized (pos_to_bitmap)
            {
                Map<Point, Bitmap> point_to_bitmap = pos_to_bitmap.get(lod);
                // Removed and recycled under one lock so onDraw never draws a recycled bitmap. A
                // missing key does nothing.
                Bitmap bitmap = point_to_bitmap.remove(pos);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
    	
    	
    	// --------------------------------------------------------------------------------------------------------------------------------
        // Loop control
        // --------------------------------------------------------------------------------------------------------------------------------
	        
        /**
         * Check to see if the panZoomState changed.
         */
        private boolean isPositionUpdated()
        {
        	boolean updated = false;
            
            synchronized (newDataNotifier)
            {
                // Read only. The flag is cleared solely in waitForNewData, so a change seen
                // mid-pass also makes the next pass start without waiting.
                updated = newDataAvailable;
            }

            return updated;
        }
        
        
        /**
         * New data has arrived.
         */
        public void onPanZoom()
        {
            synchronized (newDataNotifier)
            {
            	newDataAvailable = true;
                // Only the loader thread waits on this monitor, so notify is enough.
                newDataNotifier.notify();
            }
        }
        
        
        /**
         * Stop the thread.
         */
        public void finish()
        {
        	synchronized (newDataNotifier)
        	{
        	    // Set under the monitor so a loader about to wait sees it and does not block
        	    // forever.
        	    stopped = true;
        	    newDataNotifier.notify();

        	}
        	
        	try {
				// Waits for the current pass to finish. If interrupted, it returns while the
				// thread may still be running.
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        
        
        /**
         * Returns false if the thread should finish.
         */
        private boolean waitForNewData()
        {
        	boolean shouldContinue = false;
        	
        	synchronized (newDataNotifier)
        	{
        		// The loop covers spurious wakeups. Interrupts are ignored and waiting resumes.
        		while (!newDataAvailable && !stopped)
        		{
        			try {
						newDataNotifier.wait();
					} catch (InterruptedException e) {
					}
        		}
        		
        		// Cleared before the pass begins, so any pan or zoom during the pass sets it again
        		// and isPositionUpdated catches it.
        		newDataAvailable = false;
        		
        		// Stopping wins over pending data: no pass runs after finish.
        		shouldContinue = !stopped;
        	}
        	
        	return shouldContinue;
        }
        
        
        // --------------------------------------------------------------------------------------------------------------------------------
        // Loop steps
        // --------------------------------------------------------------------------------------------------------------------------------
        
        /**
         * Load the bitmaps onscreen.   If position changes along the way, abort immediately.
         */
        private void loadBitmaps(PanZoomState panZoomState)
        {
            int lod = levelOfDetailFromZoomScale(panZoomState);
            
            // Tiles at the lod chosen for this state, row by row. A changed position stops the
            // pass after the current tile.
            for (Point pos : new TileposIter (lod, panZoomState))
            {
                loadBitmap(pos, lod);
                
                // return early if the scroll position changed
                if (isPositionUpdated())
                	break;
            }
        }
        
        
        /**
         * Release bitmaps at this level of detail that are not in the current panZoomState.  Return true if every visible tile
         * at this level is already loaded.
         */
        private boolean destroyInvisibleBitmapsForLod(int lod)
        {
            boolean allVisibleLoaded = true;
            
            // create a set of all the visible tiles
            Set<Point> pointsVisible = new HashSet<Point>();
            // Uses the view's current state, which may already be newer than the snapshot taken in
            // run.
            for (Point pos : new TileposIter (lod, panZoomState))
                pointsVisible.add(pos);

            // get the list of tiles at that lod from the cache
            Iterable<Point> pointsLod;
            synchronized (pos_to_bitmap)
            {
                // Keys are copied under the lock so destroyBitmap can change the map during the
                // loop below.
                pointsLod = new ArrayList<Point>(pos_to_bitmap.get(lod).keySet());
            }

            // unload tiles at that lod that are invisible
            for (Point pos : pointsLod)
            {
                if (pointsVisible.contains(pos))
                    // this visible tile is already loaded
                    pointsVisible.remove(pos);
                else
                    destroyBitmap(pos, lod);

                // return early if data arrives
                if (isPositionUpdated())
                    break;
            }

            // An early break leaves unchecked tiles in the set and yields false. No visible tiles
            // at all yields true.
            if (pointsVisible.size() != 0)
                allVisibleLoaded = false;

            return allVisibleLoaded;
        }
        
        
        /**
         * Erase entire level of detail from memory.
         */
        private void destroyAllBitmapsForLod(int lod)
        {
            // get the list of tiles at that lod from the cache
            Iterable<Point> pointsLod;
            synchronized (pos_to_bitmap)
            {
                pointsLod = new ArrayList<Point>(pos_to_bitmap.get(lod).keySet());
            }

            for (Point pos : pointsLod)
                destroyBitmap(pos, lod);
        }
        

        /**
         * First cleanup.
         */
        private void destroyBitmapsPreLoad(int lodDesired)
        {
            // loop through each level of detail, destroying invisible tiles
            boolean destroyOtherLevels = destroyInvisibleBitmapsForLod(lodDesired);
            // The desired level is checked first. Whole other levels are dropped only when it
            // already covers the view. Otherwise they keep their visible tiles to draw until the
            // desired tiles arrive.
            for (int lod = 0; lod < levelsOfDetail; lod++)
            {
                if (lod != lodDesired)
                {
                    if (destroyOtherLevels)    // the desired level already covers the view, destroy all of the other level
                        destroyAllBitmapsForLod(lod);

                    else                    // otherwise only destroy the invisible tiles at the level
                        destroyInvisibleBitmapsForLod(lod);
                }
            }
        }
        
        
        /**
         * Second cleanup.
         */
        private void destroyBitmapsPostLoad(int lodDesired)
        {
            // Stops as soon as the position changes, leaving the other levels for the next pass to
            // reuse.
            for (int lod = 0; lod < levelsOfDetail && !isPositionUpdated(); lod++)
            {
                if (lod != lodDesired)
                    destroyAllBitmapsForLod(lod);
            }
        }
        
        
        /**
         * Thread main.
         */
        public void run()
        {
            // One pass per wake-up. Several pan or zoom events between passes merge into one pass
            // on the latest state.
            while(waitForNewData())
            {
                PanZoomState panZoomStateNew;

                // Get the view state - there could be several updates before the thread is woken up, so the latest must be used
                synchronized (TiledImageView.this)
                {
                    panZoomStateNew = panZoomState;
                }
                
                // Level of detail for this view state
                int lodDesired = levelOfDetailFromZoomScale(panZoomStateNew);

                // phase 1 - destroy unnecessary bitmaps
                destroyBitmapsPreLoad(lodDesired);

                // phase 2 - load bitmaps
                loadBitmaps(panZoomStateNew);

                // phase 3 - if the position hasn't changed, ensure that only the desired level is loaded
                destroyBitmapsPostLoad(lodDesired);

                // invalidate must run on the UI thread, hence post. When the position changed, the
                // next pass redraws instead.
                if (!isPositionUpdated())
                    post (new Runnable() { public void run() { invalidate(); } });
            }
        }
    }
        
    // --------------------------------------------------------------------------------------------------------------------------------
    // PanZoomState
    // --------------------------------------------------------------------------------------------------------------------------------
	   
    /**
     * Keeps the state of scroll and zoom in a simple immutable object.
     */
    private static class PanZoomState
    {
    	/**
    	 * Scroll origin in content pixels. View pixels = content pixels × zoomScale.
    	 */
    	private final int contentX;
    	private final int contentY;
        private final float zoomScale;
        
        public PanZoomState (int contentX, int contentY, float zoomScale)
        {
        	this.contentX = contentX;
        	this.contentY = contentY;
            this.zoomScale = zoomScale;
        }
    }

    
    /**
     * Both Iterable and Iterator, returning itself, so each instance is walked once and every loop
     * builds a new one. Yields tiles row by row over an inclusive column and row range.
     */
    private class TileposIter implements Iterable<Point>, Iterator<Point>
    {
    	int tileRowStart;
    	int tileColStart;
    	int tileRowEnd;
    	int tileColEnd;
    	int tileRow;
    	int tileCol;
    	
        public TileposIter(int lod, PanZoomState panZoomState)
        {
            if (panZoomState.zoomScale <= 0)
            {
                // There's no window to display to if the displayed size is 0
                tileRowStart = 0;
                tileColStart = 0;
                tileRowEnd = -1;
                tileColEnd = -1;
                // tileRowEnd -1 with tileRow 2 makes hasNext false at once, so nothing is visited.
                tileRow = 2;
                tileCol = 2;
            }
            else
            {
	            float viewWidth = getWidth();
	            float viewHeight = getHeight();
	            // A tile at this lod spans 2^lod cells. setMap must have set tileWidth and
	            // tileHeight above zero, or the integer division below throws.
	            int contentTileWidth = (1 << lod) * tileWidth;
	            int contentTileHeight = (1 << lod) * tileHeight;
	            tileColStart = panZoomState.contentX / contentTileWidth;
	            tileRowStart = panZoomState.contentY / contentTileHeight;
	            int contentXStart = tileColStart * contentTileWidth;
	            int contentYStart = tileRowStart * contentTileHeight;
	            float viewXStart = (contentXStart - panZoomState.contentX) * panZoomState.zoomScale;
	            float viewYStart = (contentYStart - panZoomState.contentY) * panZoomState.zoomScale;
                float viewTileWidth = contentTileWidth * panZoomState.zoomScale;
                float viewTileHeight = contentTileHeight * panZoomState.zoomScale;
	            // Example: tileWidth 256, lod 1 (512-pixel tiles), contentX 700, zoom 0.5, view
	            // 480 wide. That gives colStart 1, viewXStart -94, viewTileWidth 256, and colEnd 1
	            // + ceil(574/256) = 4. The end is inclusive.
	            tileColEnd = tileColStart + (int) Math.ceil((viewWidth - viewXStart) / viewTileWidth);
	            tileRowEnd = tileRowStart + (int) Math.ceil((viewHeight - viewYStart) / viewTileHeight);

	            // bound the pos X and Y between the dimensions of the image
	            if (tileColStart < 0)
	            	tileColStart = 0;
	            if (tileRowStart < 0)
	            	tileRowStart = 0;
	            // Cuts the range to the last tile inside the image: width 1000 with 512-pixel
	            // tiles gives ceil(1.95) - 1 = 1.
	            if ((tileColEnd * contentTileWidth) >= width)
		            tileColEnd = (int) Math.ceil ((float) width / contentTileWidth) - 1;
	            if ((tileRowEnd * contentTileHeight) >= height)
		            tileRowEnd = (int) Math.ceil((float) height / contentTileHeight) - 1;
	            tileCol = tileColStart;
	            tileRow = tileRowStart;
            }
        }
        
		public boolean hasNext() {
			return tileRow <= tileRowEnd;
		}

		public Point next() {
			Point value = new Point(tileCol, tileRow);
			
			tileCol++;
			// After the last column, wraps to the start column of the next row.
			if (tileCol > tileColEnd)
			{
				tileCol = tileColStart;
				tileRow++;
			}
			
			return value;
		}

		public void remove() {
		}

		public Iterator<Point> iterator() {
			return this;
		}
    }
	
}
