/*
 * Abstract pager that registers itself as both data source and delegate of a ParallaxPagingView
 * once attach() is called, leaving subclasses to supply itemCount() and itemForPage(); it keeps
 * the target of the latest page change as the current item.
 */
package com.brisalio.widget;

import android.content.Context;

public abstract class ParallaxPager implements ParallaxPagingView.DataSource, ParallaxPagingView.Delegate {

    private final ParallaxPagingView parallaxPagingView;
    private ParallaxPagingView.Item currentItem;

    public ParallaxPager(ParallaxPagingView parallaxPagingView) {
        this.parallaxPagingView = parallaxPagingView;
    }

    public ParallaxPager attach() {
        // The delegate is set first because setDataSource immediately reports a change to page 0,
        // which fills currentItem.
        parallaxPagingView.setDelegate(this);
        parallaxPagingView.setDataSource(this);
        return this;
    }

    public ParallaxPagingView.Item currentItem() {
        return this.currentItem;
    }

    public ParallaxPagingView getParallaxPagingView() {
        return this.parallaxPagingView;
    }

    protected Context getContext() {
        return getParallaxPagingView().getContext();
    }

    @Override
    public void onPageScroll(ParallaxPagingView.Item currentItem) {
    }

    @Override
    public void onPageChange(ParallaxPagingView.Item fromItem, ParallaxPagingView.Item toItem) {
        this.currentItem = toItem;
    }
}
