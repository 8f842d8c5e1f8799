package com.brisalio.widget;

/**
 * A callback that is invoked when the scroll position changes
 */
public interface OnScrollListener {
    /**
     * Called when the scroll position has changed
     *
     * @param sender the {@link ScrollHost} whose scroll position changed
     */
    public void onScroll(ScrollHost sender);
}
