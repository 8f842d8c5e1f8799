package com.brisalio.widget;

/**
 * Interface implemented by widgets that accept scroll listeners.
 * 
 */
public interface ScrollHost {
    public void addOnScrollListener(OnScrollListener l);
    /**
     * Callers pass the same listener instance they added.
     */
    public void removeOnScrollListener(OnScrollListener l);
}
