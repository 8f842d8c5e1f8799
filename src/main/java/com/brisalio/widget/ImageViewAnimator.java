package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

/**
 * Use this container with {@link ImageAnimationView} as its children
 * to get image animation behavior similar to {@link ViewAnimator}.
 *
 */
public class ImageViewAnimator extends ViewAnimator {
    
    private int m_width, m_height;
    
    public ImageViewAnimator(Context context) {
        super(context);
    }
    
    public ImageViewAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        m_width = w;
        m_height = h;
        // Every child is sized, on the first sizing from 0x0 and on each later one, so no child
        // keeps an earlier size.
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageAnimationView)getChildAt(i)).setSize(w, h);
        }
    }   
    
    @Override
    public void addView(View child, int index) {
        if (!(child instanceof ImageAnimationView)) {
            throw new IllegalArgumentException(
            "View must be of type AnimationView");
        }
        super.addView(child, index);
                
        // A child added before the first size change waits for onSizeChanged. A child added later
        // is sized at once.
        if (m_width != 0 && m_height != 0) {
            ((ImageAnimationView)child).setSize(m_width, m_height);
        }
    }
    
    @Override
    public void addView(View child) {
        if (!(child instanceof ImageAnimationView)) {
            throw new IllegalArgumentException(
            "View must be of type ImageAnimationView.");
        }
        super.addView(child);
                
        // Same sizing rule as addView(View, int).
        if (m_width != 0 && m_height != 0) {
            ((ImageAnimationView)child).setSize(m_width, m_height);
        }
    }
    
    /**
     * This container should always only hold one ImageView, which it will
     * size and align depending on the size of the screen and the size of
     * the dimensions of the drawable.
     *
     */
    public static class ImageAnimationView extends RelativeLayout {
        protected ImageView m_imageView;
        protected int m_horizontalMargin;
        protected int m_verticalMargin;
        
        private int m_padding;
        
        public ImageAnimationView(Context context, Bitmap image,
                int backgroundRes, int padding) {
            super(context);
            init(context, image, backgroundRes, padding);
        }
        
        private void init(Context context, Bitmap image, int backgroundRes,
                int padding) {
            m_imageView = new ImageView(context);
            
            m_imageView.setImageBitmap(image);
            m_imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            m_imageView.setBackgroundResource(backgroundRes);
            m_imageView.setId(1);
            
            addView(m_imageView);
            
            m_padding = padding;
        }
        
        /**
         * Set size of the layout.  The image within this view's container will
         * fill the entire container, maintaining aspect ratio.
         */
        protected void setSize(int width, int height) {
            // Needs an image drawable with a positive intrinsic size, because both ratios below
            // divide by it.
            int imgWidth = m_imageView.getDrawable().getIntrinsicWidth();
            int imgHeight = m_imageView.getDrawable().getIntrinsicHeight();
            int layoutWidth = imgWidth;
            int layoutHeight = imgHeight;
            
            float ratioPageToImageWidth = width / (float)imgWidth;
            float ratioPageToImageHeight = height / (float)imgHeight;
            
            /* scale maintaining aspect. */
            float scale = ratioPageToImageWidth <= ratioPageToImageHeight ?
                    ratioPageToImageWidth : ratioPageToImageHeight;
            /* never scale up beyond actual size. */
            if (scale < 1) {
                // Padding applies only when the image is shrunk. An image that already fits keeps
                // its intrinsic size and is only centered. Example: a 2000x1000 image in 1000x800
                // with padding 10 gives scale 0.5, then width 980 and height 980 / 2 = 490.
                layoutWidth = (int) (imgWidth * scale); 
                layoutHeight = (int) (imgHeight * scale);  
                float imageRatio = imgWidth / (float)imgHeight;
                
                if (ratioPageToImageWidth <= ratioPageToImageHeight) {
                    /* constrained by image width */
                    layoutWidth -= 2 * m_padding;
                    layoutHeight = (int) (layoutWidth / imageRatio);  
                } else {
                    /* constrained by image height, leave margins */
                    layoutHeight -= 2 * m_padding;
                    layoutWidth = (int) (layoutHeight * imageRatio);  
                }
            }

            // These margins center the image. With the example above they are 10 and 155.
            m_horizontalMargin = (width - layoutWidth) / 2;
            m_verticalMargin = (height - layoutHeight) / 2;

            LayoutParams lp = new LayoutParams(layoutWidth, layoutHeight);
            m_imageView.setLayoutParams(lp);

        }
        
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
                                        
            // This runs after RelativeLayout's own layout and replaces the image position. The
            // frame is widened by the ImageView's padding so the computed size is the area inside
            // that padding.
            m_imageView.layout(m_horizontalMargin - m_imageView.getPaddingLeft(),
                    m_verticalMargin - m_imageView.getPaddingTop(),
                    (r - l) - m_horizontalMargin + m_imageView.getPaddingRight(),
                    (b - t) - m_verticalMargin + m_imageView.getPaddingBottom());
        }
    }
}
